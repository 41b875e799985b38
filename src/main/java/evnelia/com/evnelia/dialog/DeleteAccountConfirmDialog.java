/*
 * Asks for the account password and deletes the customer's account on a background thread while a
 * progress dialog is shown. Clicking the delete button clears any earlier error and rejects an
 * empty password. Otherwise deleteCustomer sends the password and customer id and maps the
 * returned status to a result. A 204 shows a toast, notifies the DeleteAccountListener singleton,
 * and closes both the fragment tagged "delete_account" and this dialog. A 422 shows the "unable to
 * delete" message, and any other result shows "Response Error".
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.android.material.textfield.TextInputLayout;
import com.ordertiger.R;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.DeleteAccountListener;

public class DeleteAccountConfirmDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private ProgressDialog mProgressBar;

    private FrameLayout frTitle;
    private ImageView imgBack;
    private TextView tvTitle;
    private TextView tvDelete;
    private TextInputLayout tilCofirmPass;
    private EditText edtCofirmPass;

    /**
     * Null when the framework rebuilds the dialog through the no-arg constructor; the background
     * getId() call then throws, is caught, and ends in the "Response Error" toast.
     */
    private Customer customer;

    public DeleteAccountConfirmDialog(){}
    public DeleteAccountConfirmDialog(Customer customer){
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it runs in
        // onCreate rather than later.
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
        if (getDialog() != null)
        {
            getDialog().getWindow().setWindowAnimations
                    (R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host is MainActivity, otherwise the cast throws; deleteCustomer reuses this
        // reference for the progress dialog, toasts and fragment manager.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_delete_account_confirm,container, false);
        init(view);
        return view;
    }

    private void init(View view){
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDelete = view.findViewById(R.id.btn_delete_account);
        tilCofirmPass = view.findViewById(R.id.text_input_confirm_pass);
        edtCofirmPass = view.findViewById(R.id.edt_confirm_pass);

        imgBack.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        if(view == imgBack){
            dismiss();
        }else if(view == tvDelete){
            // Clearing first makes an error left by an earlier empty attempt disappear once text
            // is entered; only exactly empty text is refused, so a password of spaces is sent.
            tilCofirmPass.setErrorEnabled(false);
            if(edtCofirmPass.getText().toString().equals("")){
                tilCofirmPass.setErrorEnabled(true);
                tilCofirmPass.setError(getString(R.string.password_required));
            }else{
                deleteCustomer();
            }
        }
    }

    private void deleteCustomer(){
        // Not cancelable, so the user cannot close it by touch or back; onPostExecute cancels it
        // while the dialog is still added.
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    // Yields the HTTP status as an Integer; any exception, including a null
                    // customer, turns into null, which onPostExecute reports as "Response Error".
                    return customerService.deleteCustomer(edtCofirmPass.getText().toString(),customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Integer success) {
                // A dialog that has left its activity (the screen was turned) is not touched, but
                // a deleted account still logs every live screen out.
                if (!isAdded()) {
                    if (success != null && success == 204) DeleteAccountListener.getIntance().deleteAcount();
                    return;
                }
                if (success != null) {
                    mProgressBar.cancel();
                    // Only 204 counts as success; 422 has its own message and every other code
                    // falls through to the generic error.
                    if(success == 204){
                        Toast.makeText(activity,getResources().getString(R.string.deleted_account),Toast.LENGTH_LONG).show();
                        DeleteAccountListener.getIntance().deleteAcount();

                        // Closes the screen registered under the "delete_account" tag in the
                        // activity's manager as well as this one, so no step of the flow stays on
                        // screen after the account is gone.
                        Fragment dialogFrg = activity.getSupportFragmentManager().findFragmentByTag("delete_account");
                        if (dialogFrg != null) {
                            ((DialogFragment)dialogFrg).dismiss();
                        }
                        dismiss();
                    }else if(success == 422){
                        Toast.makeText(activity,getResources().getString(R.string.unable_delete_account),Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(activity, "Response Error", Toast.LENGTH_LONG).show();
                    }

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_LONG).show();
                }
            }

        }.execute();
    }
}
