/*
 * Shows the first delete-account screen, with a back button that dismisses it and a delete button
 * that opens DeleteAccountConfirmDialog for the same customer. The password check and the request
 * itself happen only in that confirm dialog.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Customer;
import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;

public class DeleteAccountDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;

    private FrameLayout frTitle;
    private ImageView imgBack;
    private TextView tvTitle;
    private TextView tvDelete;

    /**
     * Handed unchanged to the confirm dialog; it is null if the framework recreated this dialog
     * through the no-arg constructor.
     */
    private Customer customer;

    public DeleteAccountDialog(){}
    public DeleteAccountDialog(Customer customer){
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        if (getDialog() != null)
        {
            getDialog().getWindow().setWindowAnimations
                    (R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_delete_account,container, false);
        init(view);
        return view;
    }

    private void init(View view){
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDelete = view.findViewById(R.id.btn_delete_account);

        imgBack.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        if(view == imgBack){
            dismiss();
        }else if(view == tvDelete){
            // Shown through getFragmentManager with an empty tag while this dialog stays open
            // underneath; after a successful delete the confirm dialog closes only the fragment
            // tagged "delete_account", so this one disappears then only if it was shown under that
            // tag.
            DeleteAccountConfirmDialog deleteAccountDialog = new DeleteAccountConfirmDialog(customer);
            deleteAccountDialog.show(getFragmentManager(),"");
        }
    }
}
