/*
 * Takes card details in a full-screen dialog and charges the order's subtotal through Stripe.
 * Pressing pay checks the card, shows a blocking progress dialog and asks the server for a payment
 * intent. The Stripe SDK then creates a card payment method and confirms that intent with its
 * client secret, and the outcome returns through onActivityResult. A successful payment opens the
 * order detail and closes the checkout dialogs found by tag; a failed payment shows an error panel
 * whose text comes from the server message or from the error's code. When the save-card box is
 * checked, background server calls then link the card to a Stripe customer, creating the customer
 * and its stored record when none exists. The fields activity, stripe, mProgressBar and
 * stripePaymentMethodId are set by earlier steps and read by later ones, so onCreateView and
 * loadData must run before the rest.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PaymentMethodIntegrationParam;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerPaymentMethodRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripePaymentIntentRequest;
import com.selnenix.core.service.api.v1.StripeService;
import com.selnenix.core.service.api.v1.StripeUserService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ordertiger.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Each press of the pay button starts one payment attempt. On failure the dialog stays open so the
 * error panel can be read. It closes itself on success, through the back image, or through the
 * error panel's button.
 */
public class PayByStripeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreateView; a host that is not a MainActivity fails that cast. It
     * supplies the company used for currency formatting, the fragment manager used to find and
     * close the other checkout dialogs, and the context for Stripe setup and for the progress
     * dialog's system services.
     */
    private MainActivity activity;

    private FrameLayout frTitle;
    private ImageView imgBack;

    private WebView htmlWebView;
    private TextView tvContent;

    /**
     * Card entry widget. getCard() is read in loadData to check the input and read again in
     * confirmPayment to build the payment method parameters; the modal progress dialog shown in
     * between keeps the form from being edited.
     */
    private CardMultilineWidget mCardMultilineWidget;
    private Button btnPay;

    /**
     * Error panel made visible by refreshGetApiFailed; no code in this class sets it back to
     * hidden, so after a first failure it stays on screen for later attempts too.
     */
    private LinearLayout lnErrorMessage;
    private TextView tvErrorMessage;
    /**
     * The error panel's single button; both its label and what onClick does with it depend on
     * blBackToHome.
     */
    private Button tvTryAgain;
    private int timesRefresh = 0;
    /**
     * Set only by refreshGetApiFailed. False means the error button returns to checkout by closing
     * this dialog and the order summary; true means it closes every dialog of the ordering flow
     * found by tag.
     */
    private boolean blBackToHome = false;

    private LinearLayout lnDuplicateIdempotencykey;
    private TextView tvTitleDuplicate, tvViewLastOrder, tvProcessOrder;

    /**
     * Read only after a Succeeded payment result; when checked, the card is attached to a Stripe
     * customer by the background chain that starts in createSetupIntent.
     */
    private CheckBox ckbSaveCard;

    /**
     * The customer's id and email feed the save-card chain, and the customer object is handed to
     * the order history and order detail dialogs.
     */
    private Customer customer;
    private Branch branch;
    private String totalPrice;
    /**
     * Order being paid. Its subtotal sets both the pay button label and the charged amount, and
     * its date, customer id and transaction id go into the payment intent request.
     */
    private CustomerOrder customerOrder;
    /**
     * App-side payment method record, distinct from the Stripe SDK PaymentMethod type written with
     * its full package name below. Its id goes into every server request, and its integration
     * parameters provide the publishable key.
     */
    private PaymentMethod paymentMethod;
    private PreOrderTimeSlot preOrderTimeSlot;
    /**
     * Supplied only through the second constructor.
     */
    private StripeUser stripeUser;

    // Payment
    private Stripe stripe;
    /**
     * Modal progress dialog created in loadData. Each path that ends a payment attempt, by error
     * or by success, cancels it, so it must exist before createPaymentIntent runs. The stripe
     * client field above is created in confirmPayment and read again in onActivityResult.
     */
    private ProgressDialog mProgressBar;
    /**
     * Stripe id of the card payment method created in confirmPayment; assigned just before the
     * payment is confirmed and later handed to the save-card chain.
     */
    private String stripePaymentMethodId;
    private Token stripeToken;

    private ShoppingCart shoppingCart;

    private String stripeCustomerId = "";

    /**
     * No-argument constructor, which the fragment framework uses when it recreates the fragment;
     * every model field is left null by it.
     */
    public PayByStripeDialog() {

    }

    /**
     * Stores the order, customer, branch and payment data the dialog reads; stripeUser is left
     * null.
     */
    public PayByStripeDialog(ShoppingCart shoppingCart, Customer customer, PaymentMethod paymentMethod,
                             Branch branch, String totalPrice, CustomerOrder customerOrder,
                             PreOrderTimeSlot preOrderTimeSlot) {
        this.shoppingCart = shoppingCart;
        this.customer = customer;
        this.branch = branch;
        this.totalPrice = totalPrice;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

    /**
     * Same as the previous constructor, but also stores the given stripeUser.
     */
    public PayByStripeDialog(StripeUser stripeUser, ShoppingCart shoppingCart, Customer customer,
                             PaymentMethod paymentMethod, Branch branch,
                             String totalPrice, CustomerOrder customerOrder, PreOrderTimeSlot preOrderTimeSlot) {
        this.stripeUser = stripeUser;
        this.shoppingCart = shoppingCart;
        this.customer = customer;
        this.branch = branch;
        this.totalPrice = totalPrice;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only has an effect before the dialog is created, which is why it is called here
        // in onCreate rather than later.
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
        // getDialog() is null when the fragment is shown as an embedded view instead of as a
        // dialog, so the fade animation is applied only when a dialog window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity must be assigned before init, because init formats the pay button label with
        // activity.company.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_pay_by_stripe, container, false);
        init(view);
        return view;
    }

    /**
     * Binds views by id, writes the pay button label and registers this dialog as the click
     * listener for the back image, the error button, the view-last-order text, the
     * process-new-order text and the pay button.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        mCardMultilineWidget = (CardMultilineWidget) view.findViewById(R.id.card_multiline_widget);

        btnPay = (Button) view.findViewById(R.id.btn_pay_now);

        lnErrorMessage = (LinearLayout) view.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = (LinearLayout) view.findViewById(R.id.ln_duplicate_idempotencykey);

        tvErrorMessage = (TextView) view.findViewById(R.id.tv_error_message);
        tvViewLastOrder = (TextView) view.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = (TextView) view.findViewById(R.id.tv_process_new_order);

        tvTitleDuplicate = (TextView) view.findViewById(R.id.tv_title_duplicate);
        tvTryAgain = (Button) view.findViewById(R.id.tv_try_again);

        ckbSaveCard = (CheckBox) view.findViewById(R.id.ckb_save_card);

        // Label example: if pay_now resolves to "Pay now" and the formatter turns the subtotal
        // into "12.50", the button reads "Pay now (12.50)". The same subtotal, not totalPrice, is
        // what createPaymentIntent charges.
        btnPay.setText(getResources().getString(R.string.pay_now) + " (" +
                Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSubTotal())
                + ")");

        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);
        btnPay.setOnClickListener(this);
    }

    /**
     * Dispatches by comparing the clicked view's identity with the bound fields; only one branch
     * runs per click.
     */
    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            // Closes only this dialog; the order summary and the dialogs beneath it stay open.
            dismiss();
        } else if (view == tvTryAgain) {
            // False is the state refreshGetApiFailed sets for every error in this class, so this
            // branch closes the order summary and this dialog, matching the back_to_checkout
            // label.
            if (!blBackToHome) {
                // findFragmentByTag returns null when no fragment was added with that tag, hence
                // the null check before each cast and dismiss.
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragment != null){
                    DialogFragment fm = (DialogFragment)fragment;
                    fm.dismiss();
                }
                dismiss();
            } else {
                // Closes each of the four ordering-flow dialogs that is currently present, then
                // this one, matching the back_to_home label.
                Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkOutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectStoreDialog != null){
                    DialogFragment fm = (DialogFragment)selectStoreDialog;
                    fm.dismiss();
                }

                if (storeDialog != null){
                    DialogFragment fm = (DialogFragment)storeDialog;
                    fm.dismiss();
                }

                if (checkOutDialog != null){
                    DialogFragment fm = (DialogFragment)checkOutDialog;
                    fm.dismiss();
                }

                if (orderSummary != null){
                    DialogFragment fm = (DialogFragment)orderSummary;
                    fm.dismiss();
                }
                dismiss();
            }
        } else if (view == btnPay) {
            // Hides the soft keyboard that the card widget may have opened, using the widget's
            // window token, before the progress dialog appears.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCardMultilineWidget.getWindowToken(), 0);
            loadData();
        } else if (view == tvViewLastOrder) {
            // Closes the same four tagged dialogs and this one, then opens the order history under
            // the tag order_history; the true flag is passed unchanged to OrderHistoryDialog.
            Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment checkOutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

            if (selectStoreDialog != null){
                DialogFragment fm = (DialogFragment)selectStoreDialog;
                fm.dismiss();
            }

            if (storeDialog != null){
                DialogFragment fm = (DialogFragment)storeDialog;
                fm.dismiss();
            }

            if (checkOutDialog != null){
                DialogFragment fm = (DialogFragment)checkOutDialog;
                fm.dismiss();
            }

            if (orderSummary != null){
                DialogFragment fm = (DialogFragment)orderSummary;
                fm.dismiss();
            }
            dismiss();

            OrderHistoryDialog orderHistoryDialog = new OrderHistoryDialog(customer, true);
            orderHistoryDialog.show(activity.getSupportFragmentManager(), "order_history");
        }
    }

    /**
     * getCard() returns null when the widget's input does not form a valid card; then only a toast
     * appears and no request is made, so no progress dialog is left open.
     */
    private void loadData() {
        Card cardToSave = mCardMultilineWidget.getCard();
        if (cardToSave == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Not cancelable, so the form cannot be tapped again while the intent is created and
        // confirmed; whichever step ends the attempt cancels it.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        createPaymentIntent();
    }

    private void createPaymentIntent() {
        // Amount in the currency's smallest unit: the subtotal times 100. toBigInteger below drops
        // any fraction, so a subtotal of 12.50 gives 1250.00 and is sent as "1250", while 12.345
        // gives 1234.5 and is sent as "1234".
        BigDecimal bigDecimal = customerOrder.getSubTotal().multiply(new BigDecimal("100"));
        bigDecimal.setScale(0, 0);

        // The request carries the amount string, the order date, the app payment method id, the
        // order's customer id and the order's transaction id.
        final StripePaymentIntentRequest stripePaymentIntentRequest = new StripePaymentIntentRequest();
        stripePaymentIntentRequest.setAmount(String.valueOf(bigDecimal.toBigInteger()));
        stripePaymentIntentRequest.setDate(customerOrder.getOrderDate());

        stripePaymentIntentRequest.setPaymentMethodID(paymentMethod.getId());
        // The order's customer id is sent here, while the save-card chain later uses
        // customer.getId(); both come from constructor arguments.
        stripePaymentIntentRequest.setCustomerID(customerOrder.getCustomerId());
        stripePaymentIntentRequest.setCustomerOrderID(customerOrder.getTransId());

        // A new service with its own RestTemplate is built for this call; each server step below
        // repeats the same pattern.
        final StripeService stripeService = new StripeService();

        RestTemplate restTemplate = new RestTemplate();
        stripeService.setRestTemplate(restTemplate);

        // The network call runs in doInBackground off the main thread. Any exception is printed
        // and becomes a null result, which onPostExecute treats as a generic payment error.
        AsyncTask<Void, Void, LinkedHashMap> task = new AsyncTask<Void, Void, LinkedHashMap>() {

            @Override
            protected LinkedHashMap doInBackground(Void... voids) {
                try {
                    return stripeService.createPaymentIntent(stripePaymentIntentRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(LinkedHashMap linkedHashMap) {
                // Fragment state is checked before touching the views and resources the callbacks
                // use. A fragment that has left its activity drops the result.
                if (!isAdded()) {
                    return;
                }

                if (linkedHashMap != null) {
                    // The server reports failure through an errorCode or a message entry in the
                    // map. Either one ends the attempt, and a message, when present, is shown as
                    // is instead of the stripe_payment_error text.
                    if (linkedHashMap.get("errorCode") != null || linkedHashMap.get("message") != null) {
                        mProgressBar.cancel();
                        Object message = linkedHashMap.get("message");
                        refreshGetApiFailed(message != null ? message.toString()
                                : getResources().getString(R.string.stripe_payment_error), false);
                    } else {
                        // Without those entries the map is taken as the created intent and must
                        // hold clientSecret for confirmPayment. The progress dialog stays up
                        // through confirmation.
                        confirmPayment(linkedHashMap);
                    }
                } else {
                    // A null map means the request threw or returned nothing; the generic error
                    // text is shown.
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        };
        task.execute();
    }

    /**
     * Configures the Stripe SDK with the publishable key from the payment method's integration,
     * creates a Stripe payment method from the entered card and then confirms the server's payment
     * intent. The final outcome arrives later in onActivityResult, not here.
     */
    private void confirmPayment(final LinkedHashMap linkedHashMap) {
        // publickey stays null when the integration, its parameter list or a public_api_key entry
        // is absent; the loop stops at the first matching key, compared exactly and
        // case-sensitively.
        String publickey = null;

        //Check payment method integration.
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
        if (paymentMethodIntegration != null && paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam pmiParam : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                if (pmiParam.getKey().equals("public_api_key")) {
                    publickey = pmiParam.getValue();
                    break;
                }
            }
        }

        //Set stripe api.
        PaymentConfiguration.init(activity, publickey);
        // The client reads the key back from PaymentConfiguration, so init has to run first. It is
        // kept in the stripe field because onActivityResult needs the same instance to read the
        // payment result.
        stripe = new Stripe(activity, PaymentConfiguration.getInstance(activity).getPublishableKey());

        // The card is read from the widget again and billing details are passed as null. The same
        // params object is used to create the payment method and, inside the confirm params, with
        // the clientSecret taken from the server map, which ties confirmation to the intent made
        // in createPaymentIntent.
        PaymentMethodCreateParams params = PaymentMethodCreateParams.create(
                        mCardMultilineWidget.getCard().toPaymentMethodParamsCard(), null);

        // Use the PaymentIntent client secret to confirm the payment
        final ConfirmPaymentIntentParams confirmPaymentIntentParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                params,
                linkedHashMap.get("clientSecret").toString(),
                "yourapp://post-authentication-return-url"
        );

        // Default 3D Secure 2 UI customization. PaymentAuthConfig.init installs it as a global
        // setting, with a transaction timeout of 5, before any confirmation starts.
        PaymentAuthConfig.Stripe3ds2UiCustomization customization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                .build();

        PaymentAuthConfig.init(
                new PaymentAuthConfig.Builder()
                        .set3ds2Config(
                                new PaymentAuthConfig.Stripe3ds2Config.Builder()
                                        // set the timeout for the Transaction object
                                        .setTimeout(5)
                                        // customize your 3DS 2 UI
                                        .setUiCustomization(customization)
                                        .build()
                        )
                        .build()
        );

        // createPaymentMethod runs asynchronously, and confirmation starts only in onSuccess, so
        // stripePaymentMethodId is assigned before confirmPayment is called.
        stripe.createPaymentMethod(params, new ApiResultCallback<com.stripe.android.model.PaymentMethod>() {

            @Override
            public void onSuccess(@NonNull com.stripe.android.model.PaymentMethod paymentMethod) {
                // The callback parameter shadows the paymentMethod field: paymentMethod.id here is
                // the Stripe id of the newly created card method, not the app record's id.
                stripePaymentMethodId = paymentMethod.id;
                // This fragment is passed as host, so any authentication screen the SDK launches
                // reports back through this fragment's onActivityResult.
                stripe.confirmPayment(PayByStripeDialog.this, confirmPaymentIntentParams);
            }

            @Override
            public void onError(@NonNull Exception e) {
                // A failure to create the payment method ends the attempt with the generic error,
                // and confirmation is never started.
                mProgressBar.cancel();
                refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
            }
        });
    }

    /**
     * Hands every activity result to stripe.onPaymentResult, which checks requestCode and reports
     * through the callback only for results of a payment confirmation. The stripe field must
     * therefore have been set by confirmPayment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handle the result of stripe.confirmPayment
        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(@NonNull PaymentIntentResult result) {
                // Only Succeeded counts as paid; RequiresPaymentMethod and any other status lead
                // to the same generic error panel, each after cancelling the progress dialog.
                PaymentIntent paymentIntent = result.getIntent();
                final StripeIntent.Status status = paymentIntent.getStatus();
                if (status == StripeIntent.Status.Succeeded) {
                    // Payment completed successfully
                    if (ckbSaveCard.isChecked())
                        createSetupIntent();
                    // When the box is checked, the save-card chain starts first, but
                    // goToOrderCofirmation does not wait for it; the chain keeps running in the
                    // background while the dialogs close.
                    goToOrderCofirmation(customerOrder);
                } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                    // Payment failed - allow retrying using a different payment method
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                } else {
                    // Payment failed - allow retrying using a different payment method
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }

            // Maps the failure's cause code to a localized message. The exception is serialized to
            // JSON with Gson so its cause can be read as a generic object whatever the exception's
            // class.
            @Override
            public void onError(@NonNull Exception e) {
                // The progress dialog is cancelled before any branch picks a message, so every
                // outcome below leaves it closed.
                mProgressBar.cancel();
                Gson gson = new Gson();
                // Gson walks the exception's fields; the cause field becomes a nested object, from
                // which the code field is read.
                JsonObject jsonObject = gson.fromJson(gson.toJson(e), JsonObject.class);
                JsonObject jsonCause = jsonObject.getAsJsonObject("cause");

                // A missing cause, or a cause without a code, falls through to the generic
                // stripe_payment_error text.
                if (jsonCause != null && jsonCause.has("code")) {
                    // JsonElement.toString() gives the JSON form with its double quotes, so they
                    // are stripped before equals compares with the bare code. Each branch shows
                    // the string resource named like the code, except email_invalid, which uses
                    // stripe_email_invalid.
                    if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("account_already_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_already_exists), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("account_country_invalid_address")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_country_invalid_address), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("account_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_invalid), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("account_number_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_number_invalid), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("alipay_upgrade_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.alipay_upgrade_required), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("amount_too_large")) {
                        refreshGetApiFailed(getResources().getString(R.string.amount_too_large), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("amount_too_small")) {
                        refreshGetApiFailed(getResources().getString(R.string.amount_too_small), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("api_key_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.api_key_expired), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("authentication_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.authentication_required), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("balance_insufficient")) {
                        refreshGetApiFailed(getResources().getString(R.string.balance_insufficient), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("bank_account_declined")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_declined), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("bank_account_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_exists), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("bank_account_unusable")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_unusable), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("bank_account_unverified")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_unverified), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("bank_account_verification_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_verification_failed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("bitcoin_upgrade_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.bitcoin_upgrade_required), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("card_declined")) {
                        // Trace: a cause of {"code":"card_declined"} prints as the quoted string,
                        // loses its quotes, fails every earlier comparison and lands here, showing
                        // R.string.card_declined.
                        refreshGetApiFailed(getResources().getString(R.string.card_declined), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("charge_already_captured")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_already_captured), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("charge_already_refunded")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_already_refunded), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("charge_disputed")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_disputed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("charge_exceeds_source_limit")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_exceeds_source_limit), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("charge_expired_for_capture")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_expired_for_capture), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("charge_invalid_parameter")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_invalid_parameter), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("country_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.country_unsupported), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("coupon_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.coupon_expired), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("customer_max_subscriptions")) {
                        refreshGetApiFailed(getResources().getString(R.string.customer_max_subscriptions), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("email_invalid")) {
                        // The only branch whose resource name differs from its code: email_invalid
                        // shows stripe_email_invalid.
                        refreshGetApiFailed(getResources().getString(R.string.stripe_email_invalid), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("expired_card")) {
                        refreshGetApiFailed(getResources().getString(R.string.expired_card), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("idempotency_key_in_use")) {
                        refreshGetApiFailed(getResources().getString(R.string.idempotency_key_in_use), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("incorrect_address")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_address), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("incorrect_cvc")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_cvc), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("incorrect_number")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_number), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("incorrect_zip")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_zip), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("instant_payouts_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.instant_payouts_unsupported), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invalid_card_type")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_card_type), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invalid_charge_amount")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_charge_amount), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invalid_cvc")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_cvc), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invalid_expiry_month")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_expiry_month), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invalid_expiry_year")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_expiry_year), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invalid_number")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_number), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invalid_source_usage")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_source_usage), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invoice_no_customer_line_items")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_no_customer_line_items), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invoice_no_subscription_line_items")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_no_subscription_line_items), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invoice_not_editable")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_not_editable), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invoice_payment_intent_requires_action")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_payment_intent_requires_action), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("invoice_upcoming_none")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_upcoming_none), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("livemode_mismatch")) {
                        refreshGetApiFailed(getResources().getString(R.string.livemode_mismatch), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("lock_timeout")) {
                        refreshGetApiFailed(getResources().getString(R.string.lock_timeout), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.missing), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("not_allowed_on_standard_account")) {
                        refreshGetApiFailed(getResources().getString(R.string.not_allowed_on_standard_account), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("order_creation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_creation_failed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("order_required_settings")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_required_settings), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("order_status_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_status_invalid), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("order_upstream_timeout")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_upstream_timeout), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("out_of_inventory")) {
                        refreshGetApiFailed(getResources().getString(R.string.out_of_inventory), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("parameter_invalid_empty")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_empty), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("parameter_invalid_integer")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_integer), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("parameter_invalid_string_blank")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_string_blank), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("parameter_invalid_string_empty")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_string_empty), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("parameter_missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_missing), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("parameter_unknown")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_unknown), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("parameters_exclusive")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameters_exclusive), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("payment_intent_authentication_failure")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_authentication_failure), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("payment_intent_incompatible_payment_method")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_incompatible_payment_method), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("payment_intent_invalid_parameter")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_invalid_parameter), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("payment_intent_payment_attempt_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_payment_attempt_failed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("payment_intent_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_unexpected_state), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("payment_method_unactivated")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_method_unactivated), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("payment_method_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_method_unexpected_state), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("payouts_not_allowed")) {
                        refreshGetApiFailed(getResources().getString(R.string.payouts_not_allowed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("platform_api_key_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.platform_api_key_expired), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("postal_code_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.postal_code_invalid), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("processing_error")) {
                        refreshGetApiFailed(getResources().getString(R.string.processing_error), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("product_inactive")) {
                        refreshGetApiFailed(getResources().getString(R.string.product_inactive), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("rate_limit")) {
                        refreshGetApiFailed(getResources().getString(R.string.rate_limit), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("resource_already_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.resource_already_exists), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("resource_missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.resource_missing), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("routing_number_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.routing_number_invalid), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("secret_key_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.secret_key_required), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("sepa_unsupported_account")) {
                        refreshGetApiFailed(getResources().getString(R.string.sepa_unsupported_account), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("setup_attempt_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_attempt_failed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("setup_intent_authentication_failure")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_intent_authentication_failure), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("setup_intent_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_intent_unexpected_state), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("shipping_calculation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.shipping_calculation_failed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("sku_inactive")) {
                        refreshGetApiFailed(getResources().getString(R.string.sku_inactive), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("state_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.state_unsupported), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("tax_id_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.tax_id_invalid), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("taxes_calculation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.taxes_calculation_failed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("testmode_charges_only")) {
                        refreshGetApiFailed(getResources().getString(R.string.testmode_charges_only), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("tls_version_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.tls_version_unsupported), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("token_already_used")) {
                        refreshGetApiFailed(getResources().getString(R.string.token_already_used), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("token_in_use")) {
                        refreshGetApiFailed(getResources().getString(R.string.token_in_use), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("transfers_not_allowed")) {
                        refreshGetApiFailed(getResources().getString(R.string.transfers_not_allowed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("upstream_order_creation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.upstream_order_creation_failed), false);
                    } else if (jsonCause.get("code").toString().replace("\"", "")
                            .equals("url_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.url_invalid), false);
                    } else {
                        // A code not listed above, such as one added to the API later, shows the
                        // generic payment error.
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        });
    }

    /**
     * Opens the order detail for the paid order and, 500 ms later, closes the ordering-flow
     * dialogs and this one; the progress dialog is cancelled first.
     */
    private void goToOrderCofirmation(CustomerOrder customerOrder) {
        mProgressBar.cancel();
        OrderHistoryDetailDialog orderHistoryDetailDialog =
                new OrderHistoryDetailDialog(branch, customerOrder, customer, true);
        // commitAllowingStateLoss lets the transaction run even if the activity has already saved
        // its state, as can happen while an authentication screen is in front. The empty tag means
        // the detail dialog cannot be found by findFragmentByTag later.
        activity.getSupportFragmentManager().beginTransaction().add(orderHistoryDetailDialog, "").commitAllowingStateLoss();

        // Handler() binds to the current thread's looper. The runnable closes the underlying
        // dialogs only after the detail dialog's add has been committed, and reads activity and
        // this fragment 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same four tags that onClick closes: select_store_dialog, store_dialog,
                // checkout_dialog and order_summary.
                Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkOutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectStoreDialog != null){
                    DialogFragment fm = (DialogFragment)selectStoreDialog;
                    fm.dismiss();
                }

                if (storeDialog != null){
                    DialogFragment fm = (DialogFragment)storeDialog;
                    fm.dismiss();
                }

                if (checkOutDialog != null){
                    DialogFragment fm = (DialogFragment)checkOutDialog;
                    fm.dismiss();
                }

                if (orderSummary != null){
                    DialogFragment fm = (DialogFragment)orderSummary;
                    fm.dismiss();
                }
                // This payment dialog is closed last, after the four flow dialogs.
                dismiss();
            }
        }, 500);
    }

    /*RestTemplate*/
    private void createSetupIntent() {
        // First step of the save-card chain, started only after a Succeeded payment with the save
        // box checked. Any step that throws, returns null or returns an error map stops the chain
        // silently: the exception is printed, but nothing is shown to the user.
        final StripeService stripeService = new StripeService();

        RestTemplate restTemplate = new RestTemplate();
        stripeService.setRestTemplate(restTemplate);

        AsyncTask<Void, Void, LinkedHashMap> task = new AsyncTask<Void, Void, LinkedHashMap>() {

            @Override
            protected LinkedHashMap doInBackground(Void... voids) {
                try {
                    // Only the app payment method id is sent here; the card and customer ids are
                    // used in later steps.
                    return stripeService.createSetupIntent(paymentMethod.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(LinkedHashMap customerOrders) {
                // isDetached() reports only an explicit detach, so a dialog that has merely been
                // dismissed still continues the chain; no step of the chain touches views.
                if (isDetached()) {
                    return;
                }

                if (customerOrders != null) {
                    // An errorCode or message entry ends the chain with nothing shown; otherwise
                    // the next step looks up the customer's stored Stripe user.
                    if (customerOrders.get("errorCode") != null || customerOrders.get("message") != null) {

                    } else {
                        // Passes the field stripePaymentMethodId, the Stripe id saved when the
                        // card method was created in confirmPayment.
                        findStripeUserByCustomerID(stripePaymentMethodId);
                    }
                }
            }
        };
        task.execute();
    }

    /*RestTemplate*/
    public void findStripeUserByCustomerID(final String stripePaymentMethodId) {
        // Looks up the stored Stripe user for the app customer id; within this class it is called
        // from createSetupIntent's result handler. The parameter shadows the field of the same
        // name.
        final StripeUserService stripeUserService = new StripeUserService();

        RestTemplate restTemplate = new RestTemplate();
        stripeUserService.setRestTemplate(restTemplate);

        AsyncTask<Void, Void, StripeUser> task = new AsyncTask<Void, Void, StripeUser>() {

            @Override
            protected StripeUser doInBackground(Void... voids) {
                try {
                    return stripeUserService.findStripeUserByCustomerID(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(StripeUser stripeUser) {
                if (isDetached()) {
                    return;
                }

                // An existing record with a Stripe customer id that StringUtils.hasText accepts
                // (not null, empty or whitespace-only) goes straight to attaching the card.
                // Otherwise findStripePaymentMethod leads to creating a new Stripe customer first.
                if (stripeUser != null && StringUtils.hasText(stripeUser.getStripeCustomerId())) {
                    createStripeCustomerPaymentMethod(stripePaymentMethodId, stripeUser.getStripeCustomerId());
                } else {
                    findStripePaymentMethod(stripePaymentMethodId, paymentMethod.getId());
                }
            }
        };
        task.execute();
    }

    /*RestTemplate*/
    private void findStripePaymentMethod(final String stripePaymentMethodId, final int paymentMethodID) {
        // Fetches the Stripe payment method by its Stripe id together with the app payment method
        // id; a null result stops the chain, otherwise the method object is passed on to customer
        // creation.
        final StripeService stripeService = new StripeService();

        RestTemplate restTemplate = new RestTemplate();
        stripeService.setRestTemplate(restTemplate);

        AsyncTask<Void, Void, com.stripe.android.model.PaymentMethod> task =
                new AsyncTask<Void, Void, com.stripe.android.model.PaymentMethod>() {

            @Override
            protected com.stripe.android.model.PaymentMethod doInBackground(Void... voids) {
                try {
                    return stripeService.findStripePaymentMethod(stripePaymentMethodId, paymentMethodID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(com.stripe.android.model.PaymentMethod paymentMethodStripe) {
                if (isDetached()) {
                    return;
                }

                if (paymentMethodStripe != null) {
                    createStripeCustomer(paymentMethodStripe);
                }
            }
        };
        task.execute();
    }

    /*RestTemplate*/
    private void createStripeCustomer(final com.stripe.android.model.PaymentMethod paymentMethodStripe) {
        // Builds a customer request from the customer's email and the app payment method id. The
        // server's map must contain an id entry, which is taken as the new Stripe customer id.
        final StripeCustomerRequest stripeCustomerRequest = new StripeCustomerRequest();
        stripeCustomerRequest.setEmail(customer.getEmail());
        stripeCustomerRequest.setPaymentMethodID(paymentMethod.getId());

        final StripeService stripeService = new StripeService();

        RestTemplate restTemplate = new RestTemplate();
        stripeService.setRestTemplate(restTemplate);

        AsyncTask<Void, Void, LinkedHashMap> task = new AsyncTask<Void, Void, LinkedHashMap>() {

            @Override
            protected LinkedHashMap doInBackground(Void... voids) {
                try {
                    return stripeService.createStripeCustomer(stripeCustomerRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(LinkedHashMap linkedHashMap) {
                if (isDetached()) {
                    return;
                }

                if (linkedHashMap != null && linkedHashMap.get("id") != null) {
                    // The id comes back as an untyped map value and is turned into a string with
                    // toString; a map without id ends the chain.
                    createStripeUser(customer, linkedHashMap.get("id").toString(), paymentMethodStripe);
                }
            }
        };
        task.execute();
    }

    /*RestTemplate*/
    private void createStripeUser(final Customer customer, final String stripeCustomerId,
                                  final com.stripe.android.model.PaymentMethod paymentMethodStripe) {
        // Records on the server the link between the app customer id and the new Stripe customer
        // id. The local stripeUser and the customer parameter shadow the fields of the same names.
        final StripeUser stripeUser = new StripeUser();
        stripeUser.setCustomerId(customer.getId());
        stripeUser.setStripeCustomerId(stripeCustomerId);

        final StripeUserService stripeUserService = new StripeUserService();

        RestTemplate restTemplate = new RestTemplate();
        stripeUserService.setRestTemplate(restTemplate);

        AsyncTask<Void, Void, StripeUser> task = new AsyncTask<Void, Void, StripeUser>() {

            @Override
            protected StripeUser doInBackground(Void... voids) {
                try {
                    return stripeUserService.createStripeUser(stripeUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(StripeUser stripeUser) {
                if (isDetached()) {
                    return;
                }

                // Once the record is saved, the card is attached using the id of the fetched
                // payment method and the Stripe customer id from the previous step.
                if (stripeUser != null) {
                    createStripeCustomerPaymentMethod(paymentMethodStripe.id, stripeCustomerId);
                }
            }
        };
        task.execute();
    }

    /*RestTemplate*/
    private void createStripeCustomerPaymentMethod(final String stripePaymentMethodId, final String stripeCustomerId) {
        // Last step, reached either directly from an existing Stripe user or after a new customer
        // and user were created. The request body holds the app payment method id and the Stripe
        // payment method id.
        final StripeCustomerPaymentMethodRequest stripeCustomerPaymentMethodRequest = new StripeCustomerPaymentMethodRequest();
        stripeCustomerPaymentMethodRequest.setPaymentMethodID(paymentMethod.getId());
        stripeCustomerPaymentMethodRequest.setStripePaymentMethodID(stripePaymentMethodId);

        final StripeService stripeService = new StripeService();

        RestTemplate restTemplate = new RestTemplate();
        stripeService.setRestTemplate(restTemplate);

        AsyncTask<Void, Void, com.stripe.android.model.PaymentMethod> task =
                new AsyncTask<Void, Void, com.stripe.android.model.PaymentMethod>() {

            @Override
            protected com.stripe.android.model.PaymentMethod doInBackground(Void... voids) {
                try {
                    // The Stripe customer id goes as a separate argument next to the request body.
                    return stripeService.createStripeCustomerPaymentMethod(stripeCustomerId, stripeCustomerPaymentMethodRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(com.stripe.android.model.PaymentMethod paymentMethodStripe) {
                // The result is not used; the chain ends here whether the call succeeds or not.
                if (isDetached()) {
                    return;
                }
            }
        };
        task.execute();
    }

    /**
     * Shows the error panel with msg and sets the button's label and behavior. Every call in this
     * class passes false, so the label is back_to_checkout and the button closes only this dialog
     * and the order summary.
     */
    private void refreshGetApiFailed(String msg, boolean blBackToHome) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(msg);

        if (blBackToHome) {
            // Stored so onClick can decide which dialogs to close when the button is pressed
            // later.
            this.blBackToHome = true;
            tvTryAgain.setText(getResources().getString(R.string.back_to_home));
        } else {
            this.blBackToHome = false;
            tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
        }
    }
}
