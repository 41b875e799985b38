/*
 * Lets the given customer change their password in a dialog fragment. onCreateView inflates the
 * layout, and init wires the back and save buttons. On save, onClick clears earlier field errors
 * and checks the new password locally. Only when that passes does updateCustomerPassword send the
 * current and new passwords with the customer's id on a background thread. The returned status
 * code decides between closing with a success toast and showing an incorrect-password toast. The
 * entered values are kept in fields so the background task can read them.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener{
    private Branch branch;
    private Customer customer;
    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private Button btnSave;
    private EditText edtCurrentPass;
    private EditText edtNewPass;
    private EditText edtCofirmPass;
    private TextInputLayout tilCurrentPass;
    private TextInputLayout tilNewPass;
    private TextInputLayout tilCofirmPass;
    private String currentPass;
    private String newPass;
    private String confirmPass;
    private CheckConnectInternet checkConnectInternet;
    private ProgressDialog mProgressBar;
    public ChangePasswordDialog() {
    }

    /**
     * The customer's id is read inside the background task, so a null customer raises an exception
     * there, which is caught and reported as a response error.
     */
    public ChangePasswordDialog(Branch b, Customer c) {
         this.branch = b;
         this.customer = c;
    }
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
        // getDialog is null when the fragment is shown embedded rather than as a dialog, so the
        // fade animation is set only when a dialog exists.
        if(getDialog() != null){
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle){
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = layoutInflater.inflate(R.layout.dialog_change_password, viewGroup, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnSave = (Button) view.findViewById(R.id.btn_save);
        edtCurrentPass = (EditText) view.findViewById(R.id.edt_current_pass);
        edtNewPass = (EditText) view.findViewById(R.id.edt_new_pass);
        edtCofirmPass = (EditText) view.findViewById(R.id.edt_confirm_pass);

        tilCurrentPass = (TextInputLayout) view.findViewById(R.id.text_input_current_pass);
        tilNewPass = (TextInputLayout) view.findViewById(R.id.text_input_new_pass);
        tilCofirmPass = (TextInputLayout) view.findViewById(R.id.text_input_confirm_pass);

        imgBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // With GONE the chat button takes no space and cannot be tapped, so its handler does not
        // fire from this layout.
        fab.setVisibility(View.GONE);
        // Setting Click Event
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ichat = new Intent(activity, ZopimChatActivity.class);
                startActivity(ichat);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v==imgBack){
            dismiss();
        }else if(v==btnSave){
            // Errors from an earlier attempt are cleared first, so only the current failure is
            // shown.
            tilCurrentPass.setErrorEnabled(false);
            tilNewPass.setErrorEnabled(false);
            tilCofirmPass.setErrorEnabled(false);
            currentPass = edtCurrentPass.getText().toString();
            newPass = edtNewPass.getText().toString();
            confirmPass = edtCofirmPass.getText().toString();
            // The checks run in order and stop at the first failure: empty, then fewer than 6
            // characters, then a mismatch with the confirmation. For example, "abc12" fails the
            // length check even when retyped identically. The current password is not checked
            // here; the server decides.
            if(newPass.equals("")){
                tilNewPass.setErrorEnabled(true);
                tilNewPass.setError(getString(R.string.newpassword_required));
            }else if(newPass.length()<6) {
                tilNewPass.setErrorEnabled(true);
                tilNewPass.setError(getString(R.string.password_limitcharacters));
            }else if(!newPass.equals(confirmPass)){
                tilCofirmPass.setErrorEnabled(true);
                tilCofirmPass.setError(getString(R.string.newpassword_retypedpassword_invalid));
            }else{
                updateCustomerPassword();
            }
        }
    }

    /**
     * update new password of customer
     */
    private void updateCustomerPassword() {
        // The user cannot cancel it; it is cancelled only in onPostExecute once the request
        // finishes and the dialog is still attached.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.updating));
        mProgressBar.show();
        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    // Any exception, including a failed request, makes this return null instead of
                    // a status code.
                    return customerService
                            .updateCustomerPassword(currentPass, newPass, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Integer statusCode) {
                // A dialog that has left its activity (the screen was turned or closed) is not
                // touched; its spinner went with that activity's windows.
                if (!isAdded()) return;
                mProgressBar.cancel();
                if (statusCode != null) {
                    // Both 200 and 204 count as success; any other code is reported as an
                    // incorrect current password, and null as a response error.
                    if (statusCode==200 || statusCode==204) {
                        dismiss();
                        Toast.makeText(getActivity(), getString(R.string.updatepassword_submit_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
