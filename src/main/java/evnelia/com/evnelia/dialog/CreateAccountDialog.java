/*
 * Collects a new member's details, validates them, then runs a chain of background tasks: find the
 * first branch of the configured company, look up an existing member with the same email, create
 * the customer, and on success send a registration email. Each step starts the next from its
 * onPostExecute, so the order is fixed, and the branch, customer and progress dialog fields carry
 * state between steps. Every step's onPostExecute returns early if the fragment is no longer
 * added, and each ending path in the chain cancels the progress dialog. When opened from checkout,
 * success also closes the dialog tagged "login" and opens checkout in the host.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.service.BranchService;
import com.selnenix.core.service.EmailSenderService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.selnenix.core.util.DateUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;
import com.selnenix.evnelia.util.Constants;

public class CreateAccountDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private Company company;
    /**
     * When true, a successful registration continues straight into checkout.
     */
    private boolean isCheckout = false;
    private CheckConnectInternet checkConnectInternet;
    private ProgressDialog mProgressBar;
    /**
     * Set by checkEmailAlready and read later by the no-argument createCustomer and by
     * sendRegisterToMail, so it holds the submitted data, not the server's reply.
     */
    private Customer customer;
    /**
     * Reset to null at the start of every lookup so a match from an earlier submit cannot block a
     * new one.
     */
    private Customer existingCustomer;
    /**
     * Set from the branch found in createAccount; used for the registration date, navigation
     * update and email.
     */
    private Branch branch;
    /**
     * Null means the email falls back to the company locale.
     */
    private Locale localeSendMail = null;

    private FrameLayout frTitle;
    private ImageView imgBack;
    private Button btnSubmit;
    private EditText edtEmail, edtPassword, edtFirstName, edtLastName, edtPhone;
    private SwitchCompat swEmail, swSMS;
    private TextInputLayout tilEmail, tilPassword, tilFirstName, tilLastName, tilPhone;
    private TextView tvTermsConditions, tvPrivacyPolicy, tvCookiesPolicy;

    public CreateAccountDialog() {
    }

    /**
     * The lint suppression allows this argument constructor; on recreation through the no-argument
     * one, company is null and isCheckout is false.
     */
    @SuppressLint("ValidFragment")
    public CreateAccountDialog(Company company, boolean isCheckOut) {
        this.company = company;
        this.isCheckout = isCheckOut;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The connectivity helper needs the host activity, so it is built here after the cast.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);

        View view = inflater.inflate(R.layout.dialog_create_account, container, false);
        init(view);
        return view;
    }

    private void init(View v) {

        frTitle = v.findViewById(R.id.fr_title);
        imgBack = v.findViewById(R.id.img_back);
        btnSubmit = v.findViewById(R.id.btn_submit);

        edtEmail = v.findViewById(R.id.edt_email);
        edtPassword = v.findViewById(R.id.edt_password);
        edtFirstName = v.findViewById(R.id.edt_first_name);
        edtLastName = v.findViewById(R.id.edt_last_name);
        edtPhone = v.findViewById(R.id.edt_phone);

        swEmail = v.findViewById(R.id.sw_email);
        swSMS = v.findViewById(R.id.sw_sms);

        tilEmail = v.findViewById(R.id.text_input_email);
        tilPassword = v.findViewById(R.id.text_input_password);
        tilFirstName = v.findViewById(R.id.text_input_first_name);
        tilLastName = v.findViewById(R.id.text_input_last_name);
        tilPhone = v.findViewById(R.id.text_input_phone);

        tvTermsConditions = v.findViewById(R.id.tv_terms_conditions);
        tvPrivacyPolicy = v.findViewById(R.id.tv_privacy_policy);
        tvCookiesPolicy = v.findViewById(R.id.tv_cookies_policy);

        // Only the terms part is coloured through Html.fromHtml, yet the whole TextView is
        // clickable.
        tvTermsConditions.setText(Html.fromHtml(activity.getResources().getString(R.string.by_continuing) + " <font color='#6faffa'>" +
                activity.getResources().getString(R.string.terms_conditions) + "</font>."));

        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        tvTermsConditions.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);
        tvCookiesPolicy.setOnClickListener(this);

        // The chat button is hidden, so its listener fires only if visibility is changed.
        FloatingActionButton fab = v.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnSubmit) {
            // Clears old errors first so a field fixed since the last submit stops showing its
            // message.
            resetTextInputLayout();
            if (checkValidate()) {
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    createAccount();
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        } else if (v == tvTermsConditions) {
            // The number picks the document: 1 for terms, 2 for privacy, 3 for cookies.
            new PrivacyTermsDetailDialog(1).show(getFragmentManager(), "");
        } else if (v == tvPrivacyPolicy) {
            new PrivacyTermsDetailDialog(2).show(getFragmentManager(), "");
        } else if (v == tvCookiesPolicy) {
            new PrivacyTermsDetailDialog(3).show(getFragmentManager(), "");
        }
    }

    private void createAccount() {
        // Not cancellable, so the user waits until one of the ending paths in the chain calls
        // cancel.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_create_account));
        mProgressBar.show();

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                // Any exception becomes a null result, which onPostExecute reports as an error.
                try {
                    // The same company id is used in createCustomer and the email lookup.
                    return branchService.findFirstBranchByCompanyId(Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Branch branch) {
                // After the fragment is detached getActivity is null, so UI work is skipped.
                if (!isAdded())
                    return;

                if (branch != null) {
                    createCustomer(branch);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void createCustomer(Branch branch) {
        this.branch = branch;

        // This local shadows the field; checkEmailAlready stores it there.
        Customer customer = new Customer();
        customer.setFirstName(edtFirstName.getText().toString());
        customer.setLastName(edtLastName.getText().toString());
        customer.setEmail(edtEmail.getText().toString().replaceAll("\\s", ""));
        customer.setPassword(edtPassword.getText().toString());
        customer.setSalt("");
        customer.setPhone(edtPhone.getText().toString());
        customer.setPromotionSms(swSMS.isChecked());
        customer.setPromotionEmail(swEmail.isChecked());
        // May be null when no non-loopback address is found.
        customer.setIpAddress(getLocalIpAddress());
        // The date is computed in the branch's time zone.
        customer.setRegistrationDate(DateUtil.getCurrentDate(branch.getTimeZone()));
        customer.setCompanyId(Constants.COMPANY_ID);
        customer.setBranchId(branch.getId());
        customer.setCustomerType("MEMBER");

        // With a saved language choice, the company locale whose "language_country" key matches it
        // is used, e.g. language en and country GB give "en_GB"; otherwise the locale flagged as
        // default. With no match, country and language stay unset.
        if (!activity.languageCountry.equals("") && company != null && company.getLanguageLocales() != null) {
            for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                // The position in toArray decides which match wins, so the collection's iteration
                // order matters.
                LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                if ((languageLocale.getLanguage() + "_" + languageLocale.getCountry()).equals(activity.languageCountry)) {
                    customer.setCountry(languageLocale.getCountry());
                    customer.setLanguage(languageLocale.getLanguage());
                    break;
                }
            }
        } else {
            if (company != null && company.getLanguageLocales() != null) {
                for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                    if (languageLocale.getIsDefault()) {
                        customer.setCountry(languageLocale.getCountry());
                        customer.setLanguage(languageLocale.getLanguage());
                        break;
                    }
                }
            }
        }

        checkEmailAlready(customer);

    }

    private void checkEmailAlready(Customer customer) {
        this.customer = customer;
        existingCustomer = null;

        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Customer>>() {
            @Override
            protected Collection<Customer> doInBackground(Void... voids) {
                try {
                    // Searches by the stripped email, type MEMBER and the company id; only whether
                    // any customer comes back is used.
                    return customerService.findCustomers(false, 0, 1, customer.getEmail(), "MEMBER", Constants.COMPANY_ID, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Customer> customers) {
                if (!isAdded())
                    return;

                // Null means the request failed; an empty collection means the email is free.
                if (customers != null) {
                    if (customers.size() > 0) {
                        existingCustomer = (Customer) customers.iterator().next();
                    }
                    if (existingCustomer != null) {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), activity.getResources().getString(R.string.alert_email_exists), Toast.LENGTH_LONG).show();
                    } else {
                        // The no-argument overload sends the customer stored in the field above.
                        createCustomer();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void createCustomer() {
        CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... voids) {
                try {
                    return customerService.createCustomer(customer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Customer customer) {
                if (!isAdded())
                    return;
                if (customer != null) {
                    // The dialog is dismissed before the email task starts; that task reads the
                    // field values, not this reply.
                    dismiss();
                    sendRegisterToMail();
                    Toast.makeText(getActivity(), activity.getResources().getString(R.string.create_account_success), Toast.LENGTH_LONG).show();
                    activity.updateNavigationViewIsLogin(branch, customer);

                    if (isCheckout) {
                        // Closes the login dialog that opened this one, so checkout is not left
                        // underneath it.
                        Fragment frLogin = activity.getSupportFragmentManager().findFragmentByTag("login");
                        if (frLogin != null) {
                            DialogFragment dialogFragment = (DialogFragment) frLogin;
                            dialogFragment.dismiss();
                        }
                        activity.openCheckout();
                    }
                } else {
                    Toast.makeText(getActivity(), activity.getResources().getString(R.string.create_account_fail), Toast.LENGTH_LONG).show();
                }
                // Runs on success and failure alike, ending the progress dialog shown in
                // createAccount.
                mProgressBar.cancel();
            }
        }.execute();

    }

    private void sendRegisterToMail() {
        // A locale is built only when both language and country are non-empty; otherwise the
        // company locale is used.
        if (customer.getCountry() != null && customer.getLanguage() != null && !customer.getCountry().equals("") && !customer.getLanguage().equals("")) {
            localeSendMail = new Locale(customer.getLanguage(), customer.getCountry());
        } else {
            localeSendMail = null;
        }

        EmailSenderService emailSenderService;
        emailSenderService = new EmailSenderService();
        emailSenderService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Failures are only logged; registration has already succeeded and the user is
                    // not told.
                    emailSenderService.sendRegisterDetailsToCustomer(customer, company, branch, localeSendMail != null
                            ? localeSendMail
                            : Util.getCompanyLocale(company));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    /**
     * Returns the first non-loopback address across all interfaces in enumeration order, which may
     * be IPv6; null when none exists or on SocketException.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress();
                        Log.i(getClass().getSimpleName(), "***** IP=" + ipAddress);
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
        return null;
    }

    private void resetTextInputLayout() {
        tilEmail.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);
        tilFirstName.setErrorEnabled(false);
        tilLastName.setErrorEnabled(false);
        tilPhone.setErrorEnabled(false);
    }

    public boolean isValidEmailAddress(String email) {
        return Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$").matcher(email).matches();
    }

    /**
     * Checks run in order and stop at the first failure, so one error shows at a time. The empty
     * test uses the raw text, but the pattern test uses the stripped text, so "   " passes the
     * first test and fails the pattern with the validity message.
     */
    private boolean checkValidate() {

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        if (edtEmail.getText().toString().length() == 0) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.email_required));
            return false;
        } else if (!isValidEmailAddress(edtEmail.getText().toString().replaceAll("\\s", ""))) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
            return false;
        } else if (edtPassword.getText().toString().length() == 0) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError(getString(R.string.password_required));
            return false;
        } else if (edtFirstName.getText().length() < 1) {
            tilFirstName.setErrorEnabled(true);
            tilFirstName.setError(getString(R.string.firstname_required));
            return false;
        } else if (edtLastName.getText().length() < 1) {
            tilLastName.setErrorEnabled(true);
            tilLastName.setError(getString(R.string.lastname_required));
            return false;
        } else if (edtPhone.getText().length() == 0) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError(getString(R.string.phone_required));
            return false;
        }
        return true;
    }
}
