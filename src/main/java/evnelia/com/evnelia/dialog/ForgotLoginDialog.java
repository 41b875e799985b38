/*
 * Takes an e-mail address, checks it and starts a password reset for the matching member customer
 * of the configured company. The reset button validates the text, shows a blocking progress dialog
 * and calls findByEmail. Its result handler passes the first customer found to
 * createCustomerPasswordResetToken, whose handler closes the progress dialog and reports the
 * outcome. findBranchByID, findCompanyByID and sendCustomerResetPassword form a second chain that
 * loads the customer's branch, then its company, then sends the reset mail in the customer's
 * locale. Each step runs its own AsyncTask and relies on shared fields such as mProgressBar and
 * activity.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerPasswordResetToken;
import com.selnenix.core.service.EmailSenderService;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.CompanyService;
import com.selnenix.core.service.api.v1.CustomerPasswordResetTokenService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import com.selnenix.evnelia.util.Constants;

public class ForgotLoginDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreateView; it is also the context for toasts and for the
     * device-locale lookup.
     */
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    private ImageView imgBack;
    private Button btnResetPass;
    private EditText edtEmail;
    private FrameLayout frTitle;
    /**
     * The typed address with whitespace removed, set before findByEmail starts and read by that
     * method's background task.
     */
    private String email;
    /**
     * Created for each reset attempt and not cancelable by the user, so every branch at the end of
     * a chain must cancel it.
     */
    private ProgressDialog mProgressBar;
    /**
     * Cleared at the start of each findByEmail so that a match from an earlier search cannot be
     * used for a later one.
     */
    private Customer customer;
    private Locale localeSendMail = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View v = inflater.inflate(R.layout.dialog_forgot_login, container, false);
        init(v);
        return v;
    }

    private void init(View v) {
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        btnResetPass = (Button) v.findViewById(R.id.btn_reset_password);
        edtEmail = (EditText)v.findViewById(R.id.edt_email);

        imgBack.setOnClickListener(this);
        btnResetPass.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        // The chat button is hidden when the view is built; its listener opens the chat screen
        // only if the button is shown.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, ZopimChatActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v == imgBack){
            dismiss();
        }else if(v == btnResetPass){
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            // Whitespace anywhere in the text is stripped before the empty and format checks, so
            // an address pasted with stray spaces still passes.
            email = edtEmail.getText().toString().replaceAll("\\s","");
            if(email.equals("")){
                Toast.makeText(getActivity(),getString(R.string.email2_required), Toast.LENGTH_LONG).show();
            }
            else if(!pattern.matcher(email).matches()){
                Toast.makeText(getActivity(),getString(R.string.email_invalid), Toast.LENGTH_LONG).show();
            }
            else if(checkConnectInternet.checkMobileInternetConnect()){
                mProgressBar = new ProgressDialog(getActivity());
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(getResources().getString(R.string.sending_password));
                mProgressBar.show();
                findByEmail();
            }
            else{
                Toast.makeText(activity,getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void findByEmail() {
        customer = null;
        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<Customer>> task = new AsyncTask<Void, Void, Collection<Customer>>() {
            @Override
            protected Collection<Customer> doInBackground(Void... voids) {
                Collection<Customer> customers = null;
                try {
                    // Searches the member customers of the configured company by this e-mail; only
                    // the first customer returned is used afterwards.
                    customers = customerService.findCustomers(false,0,1,email,"MEMBER",Constants.COMPANY_ID, null);
                }
                catch (Exception e){
                    e.printStackTrace();

                }
                return customers;
            }

            @Override
            protected void onPostExecute(Collection<Customer> customers) {
                // A dialog that has left its activity (the screen was turned) is not touched.
                if (!isAdded()) return;
                // A null result means the call threw and the exception was caught in the
                // background, while an empty collection means no customer has that e-mail; the two
                // cases get different messages.
                if(customers != null){
                    if(customers.size() >0){
                        customer = customers.iterator().next();
                    }
                    if(customer != null){
                        createCustomerPasswordResetToken(customer);
                    }
                    else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, getResources().getString(R.string.email_not_exist), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    mProgressBar.cancel();
                    Toast.makeText(activity,"RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    private void createCustomerPasswordResetToken(final Customer customer) {
        final CustomerPasswordResetTokenService resetTokenService = new CustomerPasswordResetTokenService();
        resetTokenService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, CustomerPasswordResetToken> task = new AsyncTask<Void, Void, CustomerPasswordResetToken>() {
            @Override
            protected CustomerPasswordResetToken doInBackground(Void... voids) {
                CustomerPasswordResetToken customerPasswordResetToken = null;
                try {
                    // The token is requested for the customer's id. Any exception is swallowed, so
                    // the null result becomes the response-error toast.
                    customerPasswordResetToken = resetTokenService.createCustomerPasswordResetToken(customer.getId());

                }
                catch (Exception e){

                }
                return customerPasswordResetToken;
            }

            @Override
            protected void onPostExecute(CustomerPasswordResetToken customerPasswordResetToken) {
                if (!isAdded()) return;
                if(customerPasswordResetToken != null){
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.sent_to_email),Toast.LENGTH_SHORT).show();
                }
                else {
                    mProgressBar.cancel();
                    Toast.makeText(activity,"RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    /**
     * First step of the mail chain: it loads the customer's branch with the "all" argument and, on
     * success, continues to findCompanyByID with it. If no branch comes back, it ends the chain by
     * cancelling the progress dialog.
     */
    private void findBranchByID(final Customer customer) {
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Branch> task = new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                Branch branch = null;
                try {
                     branch = branchService.findBranchByID(customer.getBranchId(),"all");
                }
                catch (Exception e){

                }
                return branch;
            }

            @Override
            protected void onPostExecute(Branch branch) {
                if(branch != null){
                    findCompanyByID(customer, branch);

                }
                else {
                    mProgressBar.cancel();
                    Toast.makeText(activity,"RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Second step: it loads the customer's company and passes customer, company and branch on to
     * sendCustomerResetPassword; a null company ends the chain with a response error.
     */
    private void findCompanyByID(final Customer customer,final Branch branch) {
        final CompanyService companyService = new CompanyService();
        companyService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Company> task = new AsyncTask<Void, Void, Company>() {
            @Override
            protected Company doInBackground(Void... voids) {
                Company company = null;
                try {
                    company = companyService.findCompanyByID(customer.getCompanyId(),"all");
                }
                catch (Exception e){

                }
                return company;
            }

            @Override
            protected void onPostExecute(Company company) {
                if(company != null){
                    sendCustomerResetPassword(customer, company, branch);

                }
                else {
                    mProgressBar.cancel();
                    Toast.makeText(activity,"RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Chooses the mail locale and then sends the reset mail in the background. The progress dialog
     * is cancelled only in this method's result handler, so this method must end the chain.
     */
    private void sendCustomerResetPassword(final Customer customer, final Company company, final Branch branch) {
        Locale currLocale = getCurrentLocale();
        final Locale locale;
        // Both language and country must be set. If either is missing, the current device locale
        // is used instead of a partly filled locale.
        if(customer.getLanguage() != null && customer.getCountry() != null){
            locale = new Locale(customer.getLanguage(), customer.getCountry());
        }
        else {
            locale = currLocale;
        }
        final EmailSenderService emailSenderService = new EmailSenderService();
        emailSenderService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    emailSenderService.sendCustomerResetPassword(customer,company,branch,null,locale);

                }
                catch (Exception e){
                    e.printStackTrace();

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mProgressBar.cancel();
                Toast.makeText(activity, getResources().getString(R.string.sent_to_email),Toast.LENGTH_SHORT).show();
            }
        };
        task.execute();
    }

    private Locale getCurrentLocale(){
        Locale locale;
        // From Android N the configuration holds a list of locales, and the first entry is the
        // primary one. Older versions offer only the single locale field, which later became
        // deprecated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = activity.getResources().getConfiguration().locale;
        }
        return locale;
    }
}
