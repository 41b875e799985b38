/*
 * Logs a customer in for the host activity's company. A login tap clears old field errors,
 * validates the form and checks connectivity, then runs two background requests in order:
 * authenticateCustomer sends the whitespace-stripped email and the password, and on success
 * findBranchByID loads that customer's branch. Only when both succeed are the customer and branch
 * saved to default shared preferences, the dialog dismissed and the activity's navigation updated,
 * with checkout opened if the dialog was created for checkout. One non-cancelable progress dialog
 * covers both requests and is cancelled by whichever outcome ends the chain.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

public class LoginDialog extends DialogFragment implements View.OnClickListener {

    private EditText edtUserName;
    private EditText edtPassword;

    private Button btnLogin;
    private Button btnCreateAccount;
    private ImageView imgBack;
    private TextView tvForgotPass;
    private ProgressDialog mProgressBar;

    private CheckBox ckRemember;
    /**
     * Package-private and read by LoginChatClickListener. Set in onCreateView and kept after
     * dismiss, which lets the login callbacks still reach the activity.
     */
    MainActivity activity;

    private CheckConnectInternet checkConnectInternet;

    private TextInputLayout tilEmail, tilPassword;
    private Customer customer;

    /**
     * True when login was opened from checkout. The fade animation is then skipped, the flag is
     * passed on to CreateAccountDialog, and a successful login opens checkout.
     */
    private boolean isCheckout = false;

    public LoginDialog() {
    }

    @SuppressLint("ValidFragment")
    public LoginDialog(boolean isCheckout) {
        this.isCheckout = isCheckout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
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
        if (getDialog() != null && !isCheckout) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        edtUserName = (EditText) view.findViewById(R.id.edt_username);
        edtPassword = (EditText) view.findViewById(R.id.edt_password);
        ckRemember = (CheckBox) view.findViewById(R.id.activity_login_chk_remember_login);
        btnLogin = (Button) view.findViewById(R.id.btn_login);
        btnCreateAccount = (Button) view.findViewById(R.id.btn_create_account);
        tvForgotPass = (TextView) view.findViewById(R.id.tv_forgot_pass);
        imgBack = (ImageView) view.findViewById(R.id.img_back);

        tilEmail = (TextInputLayout) view.findViewById(R.id.text_input_email);
        tilPassword = (TextInputLayout) view.findViewById(R.id.text_input_password);

        btnLogin.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);
        tvForgotPass.setOnClickListener(this);

        // Pre-fills from values the activity holds in memory, which saveSharedPreferences sets or
        // clears after each successful login.
        if (activity.isRemember) {
            edtUserName.setText(activity.userNameRemember);
            edtPassword.setText(activity.passwordRemember);
            ckRemember.setChecked(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnLogin) {
            // Errors are cleared first, so a field fixed since the last tap no longer shows its
            // old message.
            resetTextInputLayout();
            if (checkValidate()) {
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    authenticateCustomer();

                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }

        } else if (view == btnCreateAccount) {
            CreateAccountDialog createAccountDialog = new CreateAccountDialog(activity.company, this.isCheckout);
            createAccountDialog.show(getChildFragmentManager(), "");

        } else if (view == tvForgotPass) {
            ForgotLoginDialog forgotLoginDialog = new ForgotLoginDialog();
            forgotLoginDialog.show(getChildFragmentManager(), "");

        } else if (view == imgBack) {
            this.dismiss();
        }
    }

    private void authenticateCustomer() {
        String email = edtUserName.getText().toString().replaceAll("\\s", "");
        String password = edtPassword.getText().toString();
        customer = null;
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_login));
        mProgressBar.show();
        CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        // Runs the call off the main thread. Any exception is printed and turned into null, so a
        // thrown error and a null result both end in the wrong email or password toast.
        new AsyncTask<Void, Void, Customer>() {

            @Override
            protected Customer doInBackground(Void... params) {
                Customer responseCus;
                try {
                    responseCus = customerService.authenticateCustomer(email, password, activity.company.getId());
                    return responseCus;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Customer response) {
                // A dialog that has left its activity (the screen was turned) is not touched.
                if (!isAdded()) return;
                if (response != null) {
                    // The progress dialog stays showing here; findBranchByID cancels it when the
                    // branch request ends.
                    findBranchByID(response);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.wrong_email_pass), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void findBranchByID(final Customer customer) {
        BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Branch>() {

            @Override
            protected Branch doInBackground(Void... params) {
                Branch responseCus;
                try {
                    responseCus = branchService.findBranchByID(false, customer.getBranchId());
                    return responseCus;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Branch response) {
                // Skips UI work if the fragment left its activity while the request ran; its
                // progress dialog went with that activity's windows.
                if (!isAdded()) {
                    return;
                }
                if (response != null) {
                    // Preferences are written before dismiss, and the activity is updated after
                    // it. Activity is the field captured in onCreateView, so it stays usable once
                    // the dialog is gone.
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), getResources().getString(R.string.login_success), Toast.LENGTH_LONG).show();
                    saveSharedPreferences(response, customer);
                    dismiss();
                    activity.updateNavigationViewIsLogin(response, customer);
                    if (isCheckout) {
                        activity.openCheckout();
                    }

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Stores the customer and branch as Gson JSON under "customer" and "branchCustomer" and sets
     * "isLogin". Commit writes synchronously, so the values are stored before this method returns.
     */
    private void saveSharedPreferences(Branch branch, Customer customer) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(customer);
        String branchJson = gson.toJson(branch);

        editor.putString("customer", json);
        editor.putString("branchCustomer", branchJson);
        editor.putBoolean("isLogin", true);
        editor.commit();

        // Remember-me state lives on the activity, not in preferences. The username is kept as
        // typed, without the whitespace stripping used for login.
        if (ckRemember.isChecked()) {
            activity.isRemember = true;
            activity.userNameRemember = edtUserName.getText().toString();
            activity.passwordRemember = edtPassword.getText().toString();
        } else {
            activity.isRemember = false;
            activity.userNameRemember = "";
            activity.passwordRemember = "";
        }
    }

    private void resetTextInputLayout() {
        tilEmail.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);
    }

    public boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: both fields empty puts one
     * combined message on the email field, then empty email, then empty password, then email
     * format on the stripped text. A password of only spaces counts as filled.
     */
    private boolean checkValidate() {
        Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
        if (edtUserName.getText().toString().equals("") && edtPassword.getText().toString().equals("")) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailandpassword_required));
            return false;
        } else if (edtUserName.getText().toString().equals("")) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.email2_required));
            return false;
        } else if (edtPassword.getText().toString().equals("")) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError(getString(R.string.password_required));
            return false;
        }
        else if(!isValidEmailAddress(edtUserName.getText().toString().replaceAll("\\s", ""))){
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
            return false;
        }
        return true;
    }
}
