/*
 * Saves a new card for the current customer through a chain of asynchronous steps. The user types
 * card details, and the app's backend opens a Stripe SetupIntent. The Stripe SDK then creates a
 * payment method and confirms the intent, with 3-D Secure if needed. Finally the backend looks up
 * the customer's Stripe customer id and attaches the new payment method to it. Each step starts
 * the next from its success callback, so the steps run strictly in order, and fields set in one
 * step (stripe, stripePaymentMethodId, mProgressBar) are read in later ones. A non-cancelable
 * progress dialog covers the whole chain; each error result cancels it and shows a toast, while
 * success notifies AddCardListener and dismisses.
 */
package evnelia.com.evnelia.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PaymentMethodIntegrationParam;
import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerPaymentMethodRequest;
import com.selnenix.core.service.api.v1.StripeService;
import com.selnenix.core.service.api.v1.StripeUserService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ordertiger.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.SetupIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardMultilineWidget;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddCardListener;

/**
 * A DialogFragment, so it can be shown over MainActivity and receive the Stripe SDK's activity
 * result in onActivityResult. It is its own click listener, so one onClick handles both the back
 * icon and the action button.
 */
public class AddCardStripeDialog extends DialogFragment implements View.OnClickListener {

    private FrameLayout frTitle;
    private TextView tvTitle;
    private ImageView imgBack;
    private CheckBox ckbSaveCard;
    private CardMultilineWidget mCardMultilineWidget;
    private Button btnPay;
    /**
     * Host activity, cast in onCreateView, so a host that is not MainActivity fails there with
     * ClassCastException. It supplies the keyboard service, the context for the Stripe
     * configuration and client, and the context for every toast.
     */
    private MainActivity activity;
    /**
     * Created anew on each button press in loadData and shown until the chain ends. It is not
     * cancelable by the user, so only the cancel() calls in the callbacks below remove it.
     */
    private ProgressDialog mProgressBar;
    /**
     * Built in initStripe and kept as a field because onActivityResult must decode the setup
     * result with the same instance that started the confirmation.
     */
    private Stripe stripe;
    /**
     * Id of the Stripe payment method returned by createPaymentMethod. It is written in that
     * success callback and read again in onActivityResult, which passes it on to the backend link
     * call.
     */
    private String stripePaymentMethodId;
    private String stripeToken = "";
    private List<PaymentMethod> stripePaymentMethods;
    private PaymentMethod stripePaymentMethod;
    private Branch branch;
    private Customer customer;
    /**
     * The app's own payment-method model, written fully qualified because the Stripe PaymentMethod
     * type is imported under the same simple name. Its id opens the setup intent and goes into the
     * link request, and its integration params hold the publishable key.
     */
    private com.selnenix.core.model.PaymentMethod paymentMethod;

    /**
     * Public no-argument constructor, which the framework uses when it re-creates a fragment. The
     * add-card flow reads customer and paymentMethod, so callers that start the flow use the
     * five-argument constructor.
     */
    public AddCardStripeDialog() {

    }

    /**
     * Keeps the given references as they are, without copying them. Of these, paymentMethod
     * supplies the setup-intent id and the Stripe key, and customer supplies the id for the Stripe
     * customer lookup.
     */
    public AddCardStripeDialog(List<PaymentMethod> stripePaymentMethods, PaymentMethod stripePaymentMethod, Branch branch, Customer customer, com.selnenix.core.model.PaymentMethod paymentMethod) {
        this.stripePaymentMethods = stripePaymentMethods;
        this.stripePaymentMethod = stripePaymentMethod;
        this.branch = branch;
        this.customer = customer;
        this.paymentMethod = paymentMethod;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which is why it sits in onCreate.
        // STYLE_NORMAL keeps the standard dialog frame, and R.style.DialogStyle supplies the
        // theme.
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
        Dialog dialog = getDialog();

        if (dialog != null) {
            // getDialog() is null when the fragment is used as a plain embedded view rather than
            // shown as a dialog. The fade window animation is therefore set only when a dialog
            // window exists.
            dialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // activity is assigned before init and before any click can happen, so every later use in
        // onClick and in the callbacks finds it set.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_pay_by_stripe, container, false);

        init(view);

        return view;
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        tvTitle = view.findViewById(R.id.tv_title);
        imgBack = view.findViewById(R.id.img_back);
        ckbSaveCard = view.findViewById(R.id.ckb_save_card);
        // The save-card choice is hidden because this dialog always stores the card it creates.
        // For the same reason, both the title and the button label are set to the add-card string
        // below, whatever the layout itself says.
        ckbSaveCard.setVisibility(View.GONE);
        mCardMultilineWidget = view.findViewById(R.id.card_multiline_widget);
        btnPay = view.findViewById(R.id.btn_pay_now);

        tvTitle.setText(getResources().getString(R.string.add_card));
        btnPay.setText(getResources().getString(R.string.add_card));

        // Both views share this fragment as listener, and onClick tells them apart by comparing
        // references.
        imgBack.setOnClickListener(this);
        btnPay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back icon only closes the dialog. A background task that is already running keeps
        // going, and the isAdded() checks in the onPostExecute methods below cover that case.
        if (v == imgBack) {
            dismiss();
        } else if (v == btnPay) {
            // Hides the soft keyboard before work starts, so it does not cover the progress dialog
            // or the toasts. The card widget's window token names the window that owns the input.
            InputMethodManager inputMethod = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.hideSoftInputFromWindow(mCardMultilineWidget.getWindowToken(), 0);
            loadData();
        }

    }

    private void loadData() {
        // getCard() gives null when the widget's fields do not form a valid card. In that case no
        // progress dialog appears and no request is sent, so the user can correct the fields and
        // press again.
        if (mCardMultilineWidget.getCard() == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_LONG).show();
            return;
        }

        // Each attempt replaces the reference left by any earlier attempt. That earlier dialog has
        // already been cancelled, because every finished chain ends in cancel() or dismissal.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        // Everything after this call runs from callbacks. loadData returns at once while the
        // progress dialog stays on screen.
        createSetupIntent();
    }

    private void createSetupIntent() {
        // Each attempt builds its own service with a fresh RestTemplate. The request itself runs
        // in doInBackground, off the main thread.
        StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, LinkedHashMap> asyncTask = new AsyncTask<Void, Void, LinkedHashMap>() {
            @Override
            protected LinkedHashMap doInBackground(Void... params) {
                try {
                    // Sends the app payment method's id to open a SetupIntent. Any exception,
                    // whether from the network or the server, is printed and turned into null,
                    // which onPostExecute treats like an error reply.
                    return stripeService.createSetupIntent(paymentMethod.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(LinkedHashMap result) {
                // AsyncTask delivers onPostExecute after the dialog may already be gone. Returning
                // when it has left its activity avoids touching resources and the progress dialog
                // for a fragment without a host.
                if (!isAdded()) return;
                if (result != null) {
                    // The backend answers with a raw map. An errorCode or message key marks an
                    // error body, and any other reply is taken as a success that must carry
                    // client_secret for initStripe. Example: {"message": "..."} shows the generic
                    // add-card error, while {"client_secret": "..."} goes on to the SDK steps with
                    // the progress dialog still shown.
                    if (result.get("errorCode") != null || result.get("message") != null) {
                        mProgressBar.cancel();
                        Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                    } else {
                        initStripe(result);
                    }
                } else {
                    // A null result comes from a caught exception in doInBackground. It ends the
                    // chain the same way as an error body.
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    private void initStripe(LinkedHashMap stripeIntent) {
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
        String stripeKey = null;
        // Searches the integration's params for the first entry whose key is public_api_key. If
        // the integration, its param list or that entry is absent, stripeKey stays null and is
        // handed on as it is.
        if (paymentMethodIntegration != null && paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam param : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                if (param.getKey().equals("public_api_key")) {
                    stripeKey = param.getValue();
                    break;
                }
            }
        }
        // PaymentConfiguration stores the publishable key for the app process. The Stripe client
        // is then built from the stored key rather than from the local variable, so the client
        // always uses what the configuration holds.
        PaymentConfiguration.init(activity, stripeKey);
        stripe = new Stripe(activity, PaymentConfiguration.getInstance(activity).getPublishableKey());

        // Turns the widget's card into create params, with null for the second argument, so no
        // billing details are sent. These same params are used twice: once to create a payment
        // method, and once inside confirmParams to confirm the setup intent.
        PaymentMethodCreateParams params = PaymentMethodCreateParams.create(mCardMultilineWidget.getCard().toPaymentMethodParamsCard(), null);
        // The client_secret from the backend reply ties this confirmation to the SetupIntent just
        // opened. The third argument is the return URL the SDK uses after a redirect-based
        // authentication.
        final ConfirmSetupIntentParams confirmParams = ConfirmSetupIntentParams.create(params, stripeIntent.get("client_secret").toString(), "yourapp://post-authentication-return-url");

        // An empty builder keeps the SDK's default look for the 3-D Secure 2 screens.
        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                .build();
        // PaymentAuthConfig.init is a global SDK setting, so it applies to every Stripe
        // authentication in the process, not only to this dialog. It is set here, before
        // confirmSetupIntent, because that confirmation is where a 3-D Secure 2 challenge may
        // appear.
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(uiCustomization)
                        .build())
                .build());

        // createPaymentMethod runs asynchronously and answers through this callback. Only on
        // success is the setup intent confirmed, so a card the API rejects never reaches
        // confirmation.
        stripe.createPaymentMethod(params, new ApiResultCallback<PaymentMethod>() {
            @Override
            public void onSuccess(@NonNull PaymentMethod result) {
                // Saved for the link step. confirmParams carries the card params themselves, not
                // this id.
                stripePaymentMethodId = result.id;
                // Passing this fragment as the host makes the SDK start any authentication screen
                // from it. The outcome therefore arrives in this fragment's onActivityResult,
                // where the chain continues.
                stripe.confirmSetupIntent(AddCardStripeDialog.this, confirmParams);
            }

            @Override
            public void onError(@NonNull Exception e) {
                // A failure to create the payment method ends the chain here, before any
                // confirmation, and leaves the dialog open for another try.
                mProgressBar.cancel();
                Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result reaching this fragment is handed to stripe.onSetupResult together
        // with its request code and intent. The Stripe instance must be the one made in
        // initStripe.
        stripe.onSetupResult(requestCode, data, new ApiResultCallback<SetupIntentResult>() {
            @Override
            public void onSuccess(@NonNull SetupIntentResult result) {
                StripeIntent.Status status = result.getIntent().getStatus();
                // Only Succeeded continues the chain; any other status, such as a cancelled
                // 3-D Secure check, reports failure.
                if (status == StripeIntent.Status.Succeeded) {
                    // Passes on the id saved in createPaymentMethod's callback. The next steps are
                    // the backend lookup of the Stripe customer and then the link call.
                    findStripeUserByCustomerID(stripePaymentMethodId);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                // Cancels the progress dialog first, because every branch below ends the flow with
                // a toast.
                mProgressBar.cancel();
                // Serialises the exception with Gson and reads it back as a JsonObject, so
                // cause.code can be reached without knowing the exception's class. Example: an
                // exception whose cause serialises to {"code":"expired_card", ...} ends up showing
                // R.string.expired_card.
                Gson gson = new Gson();
                String jsonString = gson.toJson(e);
                JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
                JsonObject cause = jsonObject.getAsJsonObject("cause");
                // Each branch compares the unquoted code with one Stripe error code and shows the
                // string resource of the same name. The first match wins, and a code not listed
                // falls through to the generic add-card error.
                if (cause != null && cause.has("code")) {
                    // cause.get("code").toString() yields the JSON literal including its quotes,
                    // so the quotes are stripped before comparing. For example,
                    // "\"card_declined\"" becomes card_declined.
                    if (cause.get("code").toString().replace("\"", "").equals("account_already_exists")) {
                        Toast.makeText(activity, getResources().getString(R.string.account_already_exists), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("account_country_invalid_address")) {
                        Toast.makeText(activity, getResources().getString(R.string.account_country_invalid_address), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("account_invalid")) {
                        Toast.makeText(activity, getResources().getString(R.string.account_invalid), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("account_number_invalid")) {
                        Toast.makeText(activity, getResources().getString(R.string.account_number_invalid), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("alipay_upgrade_required")) {
                        Toast.makeText(activity, getResources().getString(R.string.alipay_upgrade_required), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("amount_too_large")) {
                        Toast.makeText(activity, getResources().getString(R.string.amount_too_large), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("amount_too_small")) {
                        Toast.makeText(activity, getResources().getString(R.string.amount_too_small), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("api_key_expired")) {
                        Toast.makeText(activity, getResources().getString(R.string.api_key_expired), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("authentication_required")) {
                        Toast.makeText(activity, getResources().getString(R.string.authentication_required), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("balance_insufficient")) {
                        Toast.makeText(activity, getResources().getString(R.string.balance_insufficient), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_declined")) {
                        Toast.makeText(activity, getResources().getString(R.string.bank_account_declined), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_exists")) {
                        Toast.makeText(activity, getResources().getString(R.string.bank_account_exists), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_unusable")) {
                        Toast.makeText(activity, getResources().getString(R.string.bank_account_unusable), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_unverified")) {
                        Toast.makeText(activity, getResources().getString(R.string.bank_account_unverified), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_verification_failed")) {
                        Toast.makeText(activity, getResources().getString(R.string.bank_account_verification_failed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("bitcoin_upgrade_required")) {
                        Toast.makeText(activity, getResources().getString(R.string.bitcoin_upgrade_required), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("card_declined")) {
                        Toast.makeText(activity, getResources().getString(R.string.card_declined), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_already_captured")) {
                        Toast.makeText(activity, getResources().getString(R.string.charge_already_captured), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_already_refunded")) {
                        Toast.makeText(activity, getResources().getString(R.string.charge_already_refunded), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_disputed")) {
                        Toast.makeText(activity, getResources().getString(R.string.charge_disputed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_exceeds_source_limit")) {
                        Toast.makeText(activity, getResources().getString(R.string.charge_exceeds_source_limit), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_expired_for_capture")) {
                        Toast.makeText(activity, getResources().getString(R.string.charge_expired_for_capture), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_invalid_parameter")) {
                        Toast.makeText(activity, getResources().getString(R.string.charge_invalid_parameter), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("country_unsupported")) {
                        Toast.makeText(activity, getResources().getString(R.string.country_unsupported), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("coupon_expired")) {
                        Toast.makeText(activity, getResources().getString(R.string.coupon_expired), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("customer_max_subscriptions")) {
                        Toast.makeText(activity, getResources().getString(R.string.customer_max_subscriptions), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("email_invalid")) {
                        // This is the one branch whose resource name differs from the code:
                        // email_invalid maps to stripe_email_invalid.
                        Toast.makeText(activity, getResources().getString(R.string.stripe_email_invalid), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("expired_card")) {
                        Toast.makeText(activity, getResources().getString(R.string.expired_card), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("idempotency_key_in_use")) {
                        Toast.makeText(activity, getResources().getString(R.string.idempotency_key_in_use), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("incorrect_address")) {
                        Toast.makeText(activity, getResources().getString(R.string.incorrect_address), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("incorrect_cvc")) {
                        Toast.makeText(activity, getResources().getString(R.string.incorrect_cvc), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("incorrect_number")) {
                        Toast.makeText(activity, getResources().getString(R.string.incorrect_number), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("incorrect_zip")) {
                        Toast.makeText(activity, getResources().getString(R.string.incorrect_zip), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("instant_payouts_unsupported")) {
                        Toast.makeText(activity, getResources().getString(R.string.instant_payouts_unsupported), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_card_type")) {
                        Toast.makeText(activity, getResources().getString(R.string.invalid_card_type), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_charge_amount")) {
                        Toast.makeText(activity, getResources().getString(R.string.invalid_charge_amount), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_cvc")) {
                        Toast.makeText(activity, getResources().getString(R.string.invalid_cvc), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_expiry_month")) {
                        Toast.makeText(activity, getResources().getString(R.string.invalid_expiry_month), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_expiry_year")) {
                        Toast.makeText(activity, getResources().getString(R.string.invalid_expiry_year), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_number")) {
                        Toast.makeText(activity, getResources().getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_source_usage")) {
                        Toast.makeText(activity, getResources().getString(R.string.invalid_source_usage), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_no_customer_line_items")) {
                        Toast.makeText(activity, getResources().getString(R.string.invoice_no_customer_line_items), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_no_subscription_line_items")) {
                        Toast.makeText(activity, getResources().getString(R.string.invoice_no_subscription_line_items), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_not_editable")) {
                        Toast.makeText(activity, getResources().getString(R.string.invoice_not_editable), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_payment_intent_requires_action")) {
                        Toast.makeText(activity, getResources().getString(R.string.invoice_payment_intent_requires_action), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_upcoming_none")) {
                        Toast.makeText(activity, getResources().getString(R.string.invoice_upcoming_none), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("livemode_mismatch")) {
                        Toast.makeText(activity, getResources().getString(R.string.livemode_mismatch), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("lock_timeout")) {
                        Toast.makeText(activity, getResources().getString(R.string.lock_timeout), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("missing")) {
                        Toast.makeText(activity, getResources().getString(R.string.missing), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("not_allowed_on_standard_account")) {
                        Toast.makeText(activity, getResources().getString(R.string.not_allowed_on_standard_account), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("order_creation_failed")) {
                        Toast.makeText(activity, getResources().getString(R.string.order_creation_failed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("order_required_settings")) {
                        Toast.makeText(activity, getResources().getString(R.string.order_required_settings), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("order_status_invalid")) {
                        Toast.makeText(activity, getResources().getString(R.string.order_status_invalid), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("order_upstream_timeout")) {
                        Toast.makeText(activity, getResources().getString(R.string.order_upstream_timeout), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("out_of_inventory")) {
                        Toast.makeText(activity, getResources().getString(R.string.out_of_inventory), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_invalid_empty")) {
                        Toast.makeText(activity, getResources().getString(R.string.parameter_invalid_empty), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_invalid_integer")) {
                        Toast.makeText(activity, getResources().getString(R.string.parameter_invalid_integer), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_invalid_string_blank")) {
                        Toast.makeText(activity, getResources().getString(R.string.parameter_invalid_string_blank), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_invalid_string_empty")) {
                        Toast.makeText(activity, getResources().getString(R.string.parameter_invalid_string_empty), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_missing")) {
                        Toast.makeText(activity, getResources().getString(R.string.parameter_missing), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_unknown")) {
                        Toast.makeText(activity, getResources().getString(R.string.parameter_unknown), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameters_exclusive")) {
                        Toast.makeText(activity, getResources().getString(R.string.parameters_exclusive), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_authentication_failure")) {
                        Toast.makeText(activity, getResources().getString(R.string.payment_intent_authentication_failure), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_incompatible_payment_method")) {
                        Toast.makeText(activity, getResources().getString(R.string.payment_intent_incompatible_payment_method), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_invalid_parameter")) {
                        Toast.makeText(activity, getResources().getString(R.string.payment_intent_invalid_parameter), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_payment_attempt_failed")) {
                        Toast.makeText(activity, getResources().getString(R.string.payment_intent_payment_attempt_failed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_unexpected_state")) {
                        Toast.makeText(activity, getResources().getString(R.string.payment_intent_unexpected_state), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_method_unactivated")) {
                        Toast.makeText(activity, getResources().getString(R.string.payment_method_unactivated), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_method_unexpected_state")) {
                        Toast.makeText(activity, getResources().getString(R.string.payment_method_unexpected_state), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("payouts_not_allowed")) {
                        Toast.makeText(activity, getResources().getString(R.string.payouts_not_allowed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("platform_api_key_expired")) {
                        Toast.makeText(activity, getResources().getString(R.string.platform_api_key_expired), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("postal_code_invalid")) {
                        Toast.makeText(activity, getResources().getString(R.string.postal_code_invalid), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("processing_error")) {
                        Toast.makeText(activity, getResources().getString(R.string.processing_error), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("product_inactive")) {
                        Toast.makeText(activity, getResources().getString(R.string.product_inactive), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("rate_limit")) {
                        Toast.makeText(activity, getResources().getString(R.string.rate_limit), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("resource_already_exists")) {
                        Toast.makeText(activity, getResources().getString(R.string.resource_already_exists), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("resource_missing")) {
                        Toast.makeText(activity, getResources().getString(R.string.resource_missing), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("routing_number_invalid")) {
                        Toast.makeText(activity, getResources().getString(R.string.routing_number_invalid), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("secret_key_required")) {
                        Toast.makeText(activity, getResources().getString(R.string.secret_key_required), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("sepa_unsupported_account")) {
                        Toast.makeText(activity, getResources().getString(R.string.sepa_unsupported_account), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("setup_attempt_failed")) {
                        Toast.makeText(activity, getResources().getString(R.string.setup_attempt_failed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("setup_intent_authentication_failure")) {
                        Toast.makeText(activity, getResources().getString(R.string.setup_intent_authentication_failure), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("setup_intent_unexpected_state")) {
                        Toast.makeText(activity, getResources().getString(R.string.setup_intent_unexpected_state), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("shipping_calculation_failed")) {
                        Toast.makeText(activity, getResources().getString(R.string.shipping_calculation_failed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("sku_inactive")) {
                        Toast.makeText(activity, getResources().getString(R.string.sku_inactive), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("state_unsupported")) {
                        Toast.makeText(activity, getResources().getString(R.string.state_unsupported), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("tax_id_invalid")) {
                        Toast.makeText(activity, getResources().getString(R.string.tax_id_invalid), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("taxes_calculation_failed")) {
                        Toast.makeText(activity, getResources().getString(R.string.taxes_calculation_failed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("testmode_charges_only")) {
                        Toast.makeText(activity, getResources().getString(R.string.testmode_charges_only), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("tls_version_unsupported")) {
                        Toast.makeText(activity, getResources().getString(R.string.tls_version_unsupported), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("token_already_used")) {
                        Toast.makeText(activity, getResources().getString(R.string.token_already_used), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("token_in_use")) {
                        Toast.makeText(activity, getResources().getString(R.string.token_in_use), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("transfers_not_allowed")) {
                        Toast.makeText(activity, getResources().getString(R.string.transfers_not_allowed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("upstream_order_creation_failed")) {
                        Toast.makeText(activity, getResources().getString(R.string.upstream_order_creation_failed), Toast.LENGTH_LONG).show();
                    } else if (cause.get("code").toString().replace("\"", "").equals("url_invalid")) {
                        Toast.makeText(activity, getResources().getString(R.string.url_invalid), Toast.LENGTH_LONG).show();
                    } else {
                        // Reached when cause has a code that none of the branches above lists.
                        Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // With no cause, or no code in it, only the generic error can be shown.
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Called from onActivityResult after a succeeded setup. It looks up, off the main thread, the
     * backend's StripeUser record for the app customer. The parameter only rides along to the next
     * step, since the lookup itself uses customer.getId().
     */
    public void findStripeUserByCustomerID(final String stripePaymentMethodId) {
        StripeUserService stripeUserService = new StripeUserService();
        stripeUserService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, StripeUser> asyncTask = new AsyncTask<Void, Void, StripeUser>() {
            @Override
            protected StripeUser doInBackground(Void... params) {
                try {
                    // Any exception is printed and becomes null, so a failed request shows the
                    // same generic error as a null reply.
                    return stripeUserService.findStripeUserByCustomerID(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeUser result) {
                // Stops without touching the UI if the fragment has left its activity during the
                // lookup.
                if (!isAdded()) return;
                if (result != null) {
                    // Joins the two ids the link needs: the Stripe payment method id from the SDK
                    // and the Stripe customer id from the backend record.
                    createStripeCustomerPaymentMethod(stripePaymentMethodId, result.getStripeCustomerId());
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Asks the backend to attach the new Stripe payment method to the customer's Stripe customer.
     * Success here is the only path in this class that notifies AddCardListener and closes the
     * dialog.
     */
    private void createStripeCustomerPaymentMethod(final String paymentMethodId, final String stripeCustomerId) {
        StripeCustomerPaymentMethodRequest stripeCustomerPaymentMethodRequest = new StripeCustomerPaymentMethodRequest();
        // The two ids in the request come from different places and are easy to swap.
        // PaymentMethodID takes the app model's id, while StripePaymentMethodID takes the SDK id
        // passed in. stripeCustomerId is sent as a separate argument.
        stripeCustomerPaymentMethodRequest.setPaymentMethodID(paymentMethod.getId());
        stripeCustomerPaymentMethodRequest.setStripePaymentMethodID(paymentMethodId);
        StripeService stripeService = new StripeService();
        stripeService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, PaymentMethod> asyncTask = new AsyncTask<Void, Void, PaymentMethod>() {
            @Override
            protected PaymentMethod doInBackground(Void... params) {
                try {
                    // Returns the Stripe PaymentMethod as the backend reports it, or null when any
                    // exception is caught.
                    return stripeService.createStripeCustomerPaymentMethod(stripeCustomerId, stripeCustomerPaymentMethodRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(PaymentMethod result) {
                // Skips both the listener call and the toasts if the fragment is no longer
                // attached when the reply arrives.
                if (!isAdded()) return;
                if (result != null) {
                    // On success the steps run in order: the progress dialog is cancelled, the
                    // AddCardListener singleton receives the new card while the fragment is still
                    // attached, and then this dialog is dismissed.
                    mProgressBar.cancel();
                    AddCardListener.getIntance().addedCard(result);
                    dismiss();
                    Toast.makeText(activity, getResources().getString(R.string.added_card), Toast.LENGTH_LONG).show();
                } else {
                    // A null reply keeps the dialog open with the entered card, so the user can
                    // press the button again, which restarts the chain with a new setup intent.
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

}
