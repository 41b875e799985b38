/*
 * Lets the user edit a customer's first name, last name, email and phone in a dialog and send the
 * changes to the server. The fields are filled from the Customer passed to the constructor.
 * Tapping save clears old errors, validates the fields, checks for a mobile connection, and then
 * runs the update on a background task behind a progress dialog. When the server returns a
 * customer, it is written as JSON to the default shared preferences and the host MainActivity is
 * asked to refresh its user details.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.regex.Pattern;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

public class UserInfoDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private EditText edtFirstName, edtLastName, edtEmail, edtPhone;
    private TextInputLayout tilFirstName, tilLastName, tilEmail, tilPhone;
    private Button btnSave;
    private Customer customer;
    /**
     * Copies of the field texts, taken on save only after validation passes, and read by
     * updateUser.
     */
    private String firstName, lastName, email, phone;
    private CheckConnectInternet checkConnectInternet;
    private ProgressDialog mProgressBar;

    public UserInfoDialog(Customer customer) {
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's dialog theme; setStyle has to run here, before the dialog is built, to
        // take effect.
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
            // Set on every start, so the fade also applies when the dialog is shown again; skipped
            // when the fragment runs without a dialog.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast fails with ClassCastException if the host is any other activity. The reference
        // is kept for toasts, preferences and the refresh after a save.
        this.activity = (MainActivity) getActivity();

        checkConnectInternet = new CheckConnectInternet(activity);

        View view = inflater.inflate(R.layout.dialog_user_info, container, false);

        init(view);

        return view;
    }

    private void init(View v) {
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        btnSave = (Button) v.findViewById(R.id.btn_save);
        edtFirstName = (EditText) v.findViewById(R.id.edt_first_name);
        edtLastName = (EditText) v.findViewById(R.id.edt_last_name);
        edtEmail = (EditText) v.findViewById(R.id.edt_email);
        edtPhone = (EditText) v.findViewById(R.id.edt_phone);
        tilEmail = (TextInputLayout) v.findViewById(R.id.text_input_email);
        tilFirstName = (TextInputLayout) v.findViewById(R.id.text_input_first_name);
        tilLastName = (TextInputLayout) v.findViewById(R.id.text_input_last_name);
        tilPhone = (TextInputLayout) v.findViewById(R.id.text_input_phone);

        imgBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        // Runs after the text fields are looked up, since it writes into them.
        setUserInfo();

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent chatIntent = new Intent(activity, ZopimChatActivity.class);
                startActivity(chatIntent);
            }
        });
    }

    private void setUserInfo() {
        // A field the customer has not stored yet (null) shows as empty.
        edtFirstName.setText(customer.getFirstName());
        edtLastName.setText(customer.getLastName());
        edtEmail.setText(customer.getEmail());
        edtPhone.setText(customer.getPhone());
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, because this fragment is the listener for both the back
        // image and the save button.
        if (v == imgBack) {
            this.dismiss();
        } else if (v == btnSave) {
            // Errors from an earlier tap are cleared first, so only the field that fails now shows
            // a message.
            resetTextInputLayout();
            if (checkValidate()) {
                firstName = edtFirstName.getText().toString();
                lastName = edtLastName.getText().toString();
                email = edtEmail.getText().toString();
                phone = edtPhone.getText().toString();
                // With no connection nothing is sent, and the dialog stays open with the typed
                // values.
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    updateUser();
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void resetTextInputLayout() {
        tilEmail.setErrorEnabled(false);
        tilFirstName.setErrorEnabled(false);
        tilLastName.setErrorEnabled(false);
        tilPhone.setErrorEnabled(false);
    }

    private boolean checkValidate() {
        final Pattern EMAIL_ADDRESS
                = Patterns.EMAIL_ADDRESS;
        // Checks run top to bottom and stop at the first failure, so at most one field shows an
        // error. For example, an empty last name and a bad email show only the last-name error.
        // Length counts any character, so a single space passes.
        if (edtFirstName.length() < 1) {
            tilFirstName.setErrorEnabled(true);
            tilFirstName.setError(getString(R.string.firstname_required));
            return false;
        }

        if (edtLastName.length() < 1) {
            tilLastName.setErrorEnabled(true);
            tilLastName.setError(getString(R.string.lastname_required));
            return false;
        }

        if (edtEmail.getText().toString().length() == 0) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.email2_required));
            return false;
        } else if (!EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches()) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
            return false;
        }
        // Phone is only checked for being non-empty; its format is not checked.
        if (edtPhone.length() == 0) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError(getString(R.string.phone_required));
            return false;
        }
        return true;
    }

    private void updateUser() {
        // The constructor's Customer is changed in place and sent as the request, so the caller's
        // object holds the typed values even if the update then fails.
        customer.setFirstName(firstName);
        customer.setLastName(lastName);
        customer.setEmail(email);
        customer.setPhone(phone);
        mProgressBar = new ProgressDialog(getActivity());
        // The progress dialog cannot be cancelled, so the user cannot send a second save while one
        // is in flight; it is closed in both branches of onPostExecute, or goes with the windows of
        // an activity that has gone.
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.updating));
        mProgressBar.show();
        final CustomerService customerService = new CustomerService();
        // A fresh service and RestTemplate are built for each save.
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... voids) {
                Customer dbCusomter = null;
                try {
                    // Any exception is printed and becomes a null result, which onPostExecute
                    // treats as a failed update.
                    dbCusomter = customerService.updateCustomerProfile(customer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return dbCusomter;
            }

            @Override
            protected void onPostExecute(Customer c) {
                // A dialog that has left its activity (the screen was turned) is not touched, but
                // the saved details still reach the screen that took its place.
                if (!isAdded()) {
                    if (c != null) {
                        saveSharedPreferences(c);
                        for (MainActivity main : MainActivity.getInstances()) {
                            main.setUserDetail();
                        }
                    }
                    return;
                }
                // On success the customer is stored, the progress dialog closed and this dialog
                // dismissed before the activity is told to refresh. On a null result only the
                // progress dialog closes, so the user can correct the values and retry.
                if (c != null) {
                    saveSharedPreferences(c);
                    mProgressBar.cancel();
                    dismiss();
                    activity.setUserDetail();
                    Toast.makeText(getActivity(), getString(R.string.myaccount_submit_success), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), getResources().getString(R.string.update_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

    private void saveSharedPreferences(Customer c) {
        // Uses the activity kept from onCreateView, so this also works from the detached branch of
        // onPostExecute. The whole customer is stored as Gson JSON under the "customer" key,
        // replacing any earlier value. Commit writes synchronously, here on the main thread.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        String jsonAccount = new Gson().toJson(c);
        editor.putString("customer", jsonAccount);
        editor.commit();
    }
}
