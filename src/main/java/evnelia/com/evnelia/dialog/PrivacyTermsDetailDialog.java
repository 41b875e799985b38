/*
 * Shows one legal document in a WebView inside a dialog, chosen by the type passed to the
 * constructor. onCreateView fills the four address fields through setData and then calls init,
 * which sets the title and loads the matching address. The nested WebViewClient keeps link
 * navigation inside the same view and hides the loading spinner when a page finishes.
 */
package evnelia.com.evnelia.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;

public class PrivacyTermsDetailDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private TextView tvTitle;
    /**
     * 1 is terms and conditions, 2 privacy policy, 3 cookies policy and 4 EULA. The no-argument
     * constructor leaves it at 0, and 0 or any other value loads nothing and sets no title.
     */
    private int type;
    private WebView webView;
    private ProgressBar pbar;
    /**
     * These stay empty until setData runs.
     */
    private String TERMS_CONDITIONS = "", PRIVACY_POLICY = "", COOKIES_POLICY = "", EULA = "";

    public PrivacyTermsDetailDialog() {
    }

    public PrivacyTermsDetailDialog(int type) {
        this.type = type;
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
        if (getDialog() == null)
            return;
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_terms_conditions, container, false);

        // setData must come first, because init reads these fields when it calls loadUrl.
        setData();
        init(view);
        return view;
    }

    private void setData(){
        TERMS_CONDITIONS = "https://online.shop.example/termsandconditions?companyId=206";
        PRIVACY_POLICY = "https://online.shop.example/privacypolicy?companyId=206";
        COOKIES_POLICY = "https://online.shop.example/cookiepolicy?companyId=206";
        EULA = "https://online.shop.example/eula?companyId=206";
    }

    private void init(View v) {
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        webView = (WebView) v.findViewById(R.id.webview);
        pbar = (ProgressBar) v.findViewById(R.id.progressBar1);

        imgBack.setOnClickListener(this);


        final WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on before any page loads, so they apply to every
        // document shown here.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        // Each case sets the title, installs the nested client and loads one address. The spinner
        // stays visible until onPageFinished.
        if (type == 1) {
            tvTitle.setText(getResources().getString(R.string.terms_conditions));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(TERMS_CONDITIONS);
        } else if (type == 2) {
            tvTitle.setText(getResources().getString(R.string.privacy_policy));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(PRIVACY_POLICY);
        } else if(type == 3) {
            tvTitle.setText(getResources().getString(R.string.cookies_policy));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(COOKIES_POLICY);
        } else if(type == 4) {
            tvTitle.setText(getResources().getString(R.string.eula));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(EULA);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack)
            dismiss();
    }
    /**
     * Keeps navigation inside this dialog and hides pbar after each page finishes.
     */
    public class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps it in this WebView instead of handing
            // it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Nothing here shows the spinner again, so later page loads run without it.
            pbar.setVisibility(View.GONE);
        }
    }
}
