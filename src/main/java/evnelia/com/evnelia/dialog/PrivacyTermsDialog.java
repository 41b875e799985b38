/*
 * Menu dialog that lists four legal documents. Tapping a row opens PrivacyTermsDetailDialog with
 * that document's type code, and the back arrow closes the menu.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;

public class PrivacyTermsDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;
    /**
     * Each of the four rows opens one document, with one type code per row.
     */
    private LinearLayout lnTermsConditions, lnPrivacyPolicy, lnCookiesPolicy, lnEULA;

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
        if (getDialog() == null)
            return;
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or the cast throws.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_privacy_terms, container, false);

        init(view);
        return view;
    }

    /**
     * Binds the back arrow and the four rows, and routes all of their clicks to onClick in this
     * class.
     */
    private void init(View v) {
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        lnTermsConditions = (LinearLayout) v.findViewById(R.id.ln_terms_conditions);
        lnPrivacyPolicy = (LinearLayout) v.findViewById(R.id.ln_privacy_policy);
        lnCookiesPolicy = (LinearLayout) v.findViewById(R.id.ln_cookies_policy);
        lnEULA = (LinearLayout) v.findViewById(R.id.ln_eula);

        imgBack.setOnClickListener(this);
        lnTermsConditions.setOnClickListener(this);
        lnPrivacyPolicy.setOnClickListener(this);
        lnCookiesPolicy.setOnClickListener(this);
        lnEULA.setOnClickListener(this);
    }

    /**
     * Codes 1 to 4 must match the cases in PrivacyTermsDetailDialog.init, because any other code
     * shows an empty page. Each detail dialog is shown through getFragmentManager with an empty
     * tag, and this menu is not dismissed, so it stays open beneath.
     */
    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if(view == lnTermsConditions) {
            new PrivacyTermsDetailDialog(1).show(getFragmentManager(), "");
        } else if(view == lnPrivacyPolicy) {
            new PrivacyTermsDetailDialog(2).show(getFragmentManager(), "");
        } else if(view == lnCookiesPolicy) {
            new PrivacyTermsDetailDialog(3).show(getFragmentManager(), "");
        } else if(view == lnEULA) {
            new PrivacyTermsDetailDialog(4).show(getFragmentManager(), "");
        }
    }

}
