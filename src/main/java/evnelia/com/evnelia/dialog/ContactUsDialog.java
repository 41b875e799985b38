/*
 * Shows a support contact screen as a dialog: the back arrow closes it, the email row opens a
 * chooser for a mailto intent, and the call row hands off to the host MainActivity's
 * checkPerCallSuport. onCreateView stores the host activity before init wires the click listeners,
 * and onClick and emailSupport depend on that field. The live chat row is hidden in init.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import evnelia.com.evnelia.activity.MainActivity;

public class ContactUsDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private Branch branch;

    private FrameLayout frTitle;
    private ImageView imgBack;
    private LinearLayout lnLiveChat;
    private LinearLayout lnCallSupport;
    private LinearLayout lnEmailSupport;

    public ContactUsDialog() {
    }

    /**
     * The lint suppression allows this argument constructor; when Android recreates the fragment
     * it uses the no-argument constructor, so branch is then null.
     */
    @SuppressLint("ValidFragment")
    public ContactUsDialog(Branch branch) {
        this.branch = branch;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has effect only before the dialog is created, which is why it runs in onCreate.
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
        // getDialog is null when the fragment is shown embedded rather than as a dialog, so the
        // window animation is applied only in dialog mode.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host is any other activity.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_contact_us, container, false);
        init(view);
        return view;
    }

    private void init(View view) {

        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        lnLiveChat = view.findViewById(R.id.ln_live_chat);
        lnCallSupport = view.findViewById(R.id.ln_call_support);
        lnEmailSupport = view.findViewById(R.id.ln_email_support);

        // Live chat is hidden, so its branch in onClick runs only if this visibility is changed.
        lnLiveChat.setVisibility(View.GONE);
        lnCallSupport.setVisibility(View.VISIBLE);

        imgBack.setOnClickListener(this);
        lnLiveChat.setOnClickListener(this);
        lnEmailSupport.setOnClickListener(this);
        lnCallSupport.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields filled in init.
        if (v == imgBack) {
            dismiss();
        } else if (v == lnLiveChat) {
            startActivity(new Intent(activity, ZopimChatActivity.class));
        } else if (v == lnEmailSupport) {
            emailSupport();
        } else if (v == lnCallSupport) {
            // The call itself, including any permission check, is left to the activity; null is
            // passed as its argument.
            activity.checkPerCallSuport(null);
        }
    }

    private void callSupport() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + "01234567890"));
        startActivity(callIntent);
    }

    private void emailSupport() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; if none
        // exist, the catch shows a toast instead of crashing.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + "support@shop.example";

        Uri uri = Uri.parse(uriText);

        intent.setData(uri);

        try {
            startActivity(Intent.createChooser(intent, "Send email using..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
