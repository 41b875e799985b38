/*
 * Shows a full-screen dialog that lists a customer's saved Stripe cards, lets them pick, add or
 * delete a card, and pays the current order with the chosen card. Paying takes two steps: a
 * background StripeService call asks the server to create a payment intent for the order subtotal,
 * then the returned client secret is confirmed with the Stripe Android SDK, whose outcome arrives
 * through onActivityResult. Success opens the order detail dialog and closes the tagged checkout
 * dialogs, while any failure shows an in-dialog error panel whose button leads back to checkout or
 * home. The dialog and its adapter share one card list, and positionSelect marks the checked row;
 * a static list holds the live instances so addedCard can be reached from outside.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PaymentMethodIntegrationParam;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.paymentgateway.request.stripe.StripePaymentIntentRequest;
import com.selnenix.core.service.api.v1.StripeService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ordertiger.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.StripeIntent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Dialog fragment that also acts as the click listener for its own back, pay, add-card and
 * error-panel views, so onClick tells them apart by comparing the clicked view with the stored
 * references.
 */
public class CardBookDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Live dialogs, added in onCreate and removed in both onDestroy and onDetach; being static, it
     * outlives any one dialog and is exposed through getInstances.
     */
    private static List<CardBookDialog> instances = new ArrayList<>();
    /**
     * Host activity, cast in onCreateView; its company is used to format the price and its support
     * fragment manager to find and dismiss the other checkout dialogs by tag.
     */
    private MainActivity activity;

    /**
     * The dialog's own copy of the cards; the adapter is built on this very list, so add and
     * remove calls here show up after notifyDataSetChanged without handing the adapter a new list.
     */
    private List<PaymentMethod> stripePaymentMethods = new ArrayList<>();

    private ListView listView;
    private CardBookAdapter adapter;
    private ImageView imgBack;
    private Button btnPayNow;
    private TextView tvAddCard;
    /**
     * Card to charge; seeded in the constructor from positionSelect, replaced when Pay Now finds
     * the checked row, and passed to the add-card dialog.
     */
    private PaymentMethod stripePaymentMethod;
    /**
     * Progress dialog created by Pay Now or a delete and cancelled later by whichever callback
     * ends that flow, so it stays up across the whole server-plus-SDK payment.
     */
    private ProgressDialog mProgressBar;
    /**
     * Error panel shown by refreshGetApiFailed, and a second panel whose view is looked up but is
     * not changed anywhere in this class.
     */
    private LinearLayout lnErrorMessage,lnDuplicateIdempotencykey;
    private TextView tvErrorMessage,tvViewLastOrder,tvProcessOrder,tvTitleDuplicate;
    /**
     * Error panel button; its label and action depend on blBackToHome.
     */
    private Button tvTryAgain;
    /**
     * Set by refreshGetApiFailed and read by the error button: false closes only the order summary
     * and this dialog, true closes the whole tagged dialog chain.
     */
    private boolean blBackToHome = false;
    /**
     * Stripe SDK client made in confirmPayment; onActivityResult uses the same object to read the
     * confirmation result.
     */
    private Stripe stripe;

    /**
     * Stripe-side customer id, sent with the payment intent request next to the app's own customer
     * id.
     */
    private String stripeCustomerId;
    private CustomerOrder customerOrder;
    private ShoppingCart shoppingCart;
    /**
     * The app's payment method record (not a Stripe card): its id goes into the intent and delete
     * requests, and its integration params hold the publishable key.
     */
    private com.selnenix.core.model.PaymentMethod paymentMethod;

    /**
     * Index into stripePaymentMethods of the row to show as checked; set by the constructor, row
     * taps and addedCard, and read by getView.
     */
    private int positionSelect;
    private Customer customer;
    private Branch branch;

    /**
     * Empty constructor for the fragment framework; with it none of the order, customer or card
     * fields are set.
     */
    public CardBookDialog() {
    }

    /**
     * Takes all order and payment state up front rather than through arguments; positionSelect
     * must be a valid index into the given list when that list is not empty.
     */
    public CardBookDialog(String stripeCustomerId, List<PaymentMethod> stripePaymentMethods, ShoppingCart shoppingCart, com.selnenix.core.model.PaymentMethod paymentMethod, CustomerOrder customerOrder, Customer customer, Branch branch, int positionSelect) {
        this.stripeCustomerId = stripeCustomerId;
        this.shoppingCart = shoppingCart;
        this.paymentMethod = paymentMethod;
        this.customerOrder = customerOrder;
        this.customer = customer;
        this.branch = branch;
        this.positionSelect = positionSelect;

        // Copies the entries into this dialog's own ArrayList, so cards added or deleted here
        // change neither the caller's list object nor its size.
        this.stripePaymentMethods.addAll(stripePaymentMethods);
        if (this.stripePaymentMethods.size() > 0) {
            // Preselects the card at positionSelect, e.g. index 1 of three cards; with an empty
            // list the card stays null and Pay Now is hidden later.
            this.stripePaymentMethod = this.stripePaymentMethods.get(positionSelect);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's dialog style before the dialog is built; setStyle has to run before
        // onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registers this dialog so getInstances can return it while it is alive.
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed here and also in onDetach; removing an object that is no longer in the list does
        // nothing, so the second call is harmless.
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, so the fade animation is
        // set only when one exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Remove title bar
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Window features have to be requested before the content is added, which is why this runs
        // before the layout is inflated and returned.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Together with the transparent background, this makes the dialog fill the screen so the
        // layout draws its own frame.
        this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Cast to MainActivity; the price formatting and tag lookups below rely on that class's
        // members.
        activity = (MainActivity) getActivity();

        View viewCard = inflater.inflate(R.layout.dialog_card_book, container, false);
        listView = (ListView) viewCard.findViewById(R.id.list_view);
        imgBack = (ImageView) viewCard.findViewById(R.id.img_back);
        btnPayNow = (Button) viewCard.findViewById(R.id.btn_pay_now);
        tvAddCard = (TextView) viewCard.findViewById(R.id.tv_add_card);
        lnErrorMessage = (LinearLayout) viewCard.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = (LinearLayout) viewCard.findViewById(R.id.ln_duplicate_idempotencykey);

        tvErrorMessage = (TextView) viewCard.findViewById(R.id.tv_error_message);

        tvViewLastOrder = (TextView) viewCard.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = (TextView) viewCard.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = (TextView) viewCard.findViewById(R.id.tv_title_duplicate);

        tvTryAgain = (Button) viewCard.findViewById(R.id.tv_try_again);

        // Pay Now label carries the formatted order subtotal, e.g. the pay_now text followed by
        // the subtotal in brackets in the company's currency format.
        btnPayNow.setText(getResources().getString(R.string.pay_now) + " (" +   Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSubTotal()) + ")");

        // Without a saved card there is nothing to charge, so the button is hidden until addedCard
        // shows it again.
        if (stripePaymentMethods.size() == 0) {
            btnPayNow.setVisibility(View.GONE);
        }

        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);
        tvAddCard.setOnClickListener(this);
        btnPayNow.setOnClickListener(this);

        // The adapter keeps a reference to this same list, so addedCard and deleteCard only need
        // notifyDataSetChanged.
        adapter = new CardBookAdapter(stripePaymentMethods);
        listView.setAdapter(adapter);

        return viewCard;
    }

    @Override
    public void onClick(View v) {
        // All clicks arrive here; each branch compares the view with a stored field, so views not
        // wired in onCreateView are ignored.
        if (v == imgBack) {
            dismiss();
        } else if (v == btnPayNow) {
            RadioButton radioButton = (RadioButton) listView.findViewById(R.id.radio);
            // Looks for the checked radio among the rows currently on screen; if none is checked
            // the loop ends, no progress dialog appears and no payment starts.
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                RadioButton rdPaymentMethod = view.findViewById(R.id.radio);
                if (rdPaymentMethod.isChecked() == true) {
                    // Shown before the request and not cancelable, so the user cannot tap Pay Now
                    // again while the intent is being created and confirmed.
                    mProgressBar = new ProgressDialog(getActivity());
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                    mProgressBar.show();

                    // child index is relative to the first visible row
                    stripePaymentMethod = stripePaymentMethods.get(listView.getFirstVisiblePosition() + i);
                    createPaymentIntent(stripePaymentMethod);
                    // Returns at the first checked row found, so only one intent is created per
                    // tap.
                    return;
                }
            }
        } else if (v == tvAddCard) {
            // Opens the add-card dialog in this fragment's child manager, giving it the current
            // list, chosen card and order context.
            AddCardStripeDialog addCardDialog = new AddCardStripeDialog(stripePaymentMethods, stripePaymentMethod, branch, customer, paymentMethod);
            addCardDialog.show(getChildFragmentManager(), "");
        } else if (v == tvTryAgain) {
            // With blBackToHome false, only the order summary and this dialog close, leaving the
            // user on the checkout screen underneath.
            if (!blBackToHome) {
                // Dialogs are found by the tags they were shown with; a missing tag gives null and
                // that dialog is skipped.
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragment != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment;
                    dialogFragment.dismiss();
                }
                dismiss();
            } else {
                // Back-to-home path: each of the four tagged checkout dialogs that still exists is
                // dismissed, then this one.
                Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectStoreDialog != null) {
                    DialogFragment dialogFragment = (DialogFragment) selectStoreDialog;
                    dialogFragment.dismiss();
                }

                if (storeDialog != null) {
                    DialogFragment dialogFragment = (DialogFragment) storeDialog;
                    dialogFragment.dismiss();
                }

                if (checkoutFragment != null) {
                    DialogFragment dialogFragment = (DialogFragment) checkoutFragment;
                    dialogFragment.dismiss();
                }

                if (orderSummaryFragment != null) {
                    DialogFragment dialogFragment = (DialogFragment) orderSummaryFragment;
                    dialogFragment.dismiss();
                }

                dismiss();
            }

        } else if (v == tvViewLastOrder){
            // View Last Order closes the same four tagged dialogs and this one, then opens order
            // history on the activity's manager so it is not a child of the dismissed dialog.
            Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

            if (selectStoreDialog != null) {
                DialogFragment dialogFragment = (DialogFragment) selectStoreDialog;
                dialogFragment.dismiss();
            }

            if (storeDialog != null) {
                DialogFragment dialogFragment = (DialogFragment) storeDialog;
                dialogFragment.dismiss();
            }

            if (checkoutFragment != null) {
                DialogFragment dialogFragment = (DialogFragment) checkoutFragment;
                dialogFragment.dismiss();
            }

            if (orderSummaryFragment != null) {
                DialogFragment dialogFragment = (DialogFragment) orderSummaryFragment;
                dialogFragment.dismiss();
            }

            dismiss();
            // The second argument is passed as true to OrderHistoryDialog; what it controls is
            // decided inside that class.
            OrderHistoryDialog orderHistoryDialog = new OrderHistoryDialog(customer, true);
            orderHistoryDialog.show(activity.getSupportFragmentManager(), "order_history");

        }
    }

    /**
     * First payment step: builds the intent request from the order and card, sends it on a
     * background thread, and on a clean reply moves to confirmPayment on the main thread.
     */
    private void createPaymentIntent(PaymentMethod stripePaymentMethod) {
      // Amount in minor units: the subtotal times 100, e.g. 12.34 becomes 1234.00.
      BigDecimal stripeAmount = customerOrder.getSubTotal().multiply(new BigDecimal("100"));
        int setScaled = 0;
        stripeAmount.setScale(setScaled, RoundingMode.UP);

        final StripePaymentIntentRequest stripePaymentIntentRequest = new StripePaymentIntentRequest();
        // toBigInteger drops any fraction before the amount is sent as a string, so 1234.00 is
        // sent as "1234".
        stripePaymentIntentRequest.setAmount(stripeAmount.toBigInteger().toString());
        stripePaymentIntentRequest.setDate(customerOrder.getOrderDate());
        // The app's payment method id, the app customer id and the order's trans id go in next to
        // the Stripe customer and card ids, so the server can link the intent to the order.
        stripePaymentIntentRequest.setPaymentMethodID(paymentMethod.getId());
        stripePaymentIntentRequest.setCustomerID(customerOrder.getCustomerId());
        stripePaymentIntentRequest.setCustomerOrderID(customerOrder.getTransId());

        stripePaymentIntentRequest.setStripeCustomerID(stripeCustomerId);
        stripePaymentIntentRequest.setStripePaymentMethod(stripePaymentMethod.id);

        // A new service with its own RestTemplate is made for each payment attempt rather than
        // kept in a field.
        final StripeService stripeService = new StripeService();

        RestTemplate restTemplate = new RestTemplate();
        stripeService.setRestTemplate(restTemplate);
        new AsyncTask<Void, Void, LinkedHashMap>() {
            @Override
          protected LinkedHashMap doInBackground(Void... params) {
                try {
                    // The server replies with a map; exceptions are printed and turned into null,
                    // so network and parse failures all lead to the generic error below.
                    return stripeService.createPaymentIntent(stripePaymentIntentRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(LinkedHashMap paymentIntentMap) {
                // The dialog may have been closed while the request was running; getResources and
                // the views would fail once it is detached, so nothing is done then.
                if (!isAdded()) {
                    return;
                }
                if (paymentIntentMap != null) {
                    // A reply counts as success only when it carries neither an errorCode nor a
                    // message key; either key means the server refused the request.
                    if (paymentIntentMap.get("errorCode") == null && paymentIntentMap.get("message") == null) {
                        confirmPayment(stripePaymentMethod, paymentIntentMap);
                    } else {
                        mProgressBar.cancel();
                        Object message = paymentIntentMap.get("message");
                        // The server's message is shown when there is one, e.g. an error reply
                        // with only an errorCode falls back to the stripe_payment_error text.
                        refreshGetApiFailed(message != null ? message.toString() : getResources().getString(R.string.stripe_payment_error), false);
                    }
                }  else {
                    // A null map means the call threw, so the progress dialog is closed and the
                    // generic payment error is shown.
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * Second payment step: configures the Stripe SDK with the publishable key from the payment
     * method's integration params and confirms the server-made intent with the chosen card.
     */
    private void confirmPayment(PaymentMethod stripePaymentMethod, LinkedHashMap paymentIntentMap) {
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();

        String paymentAPIKey = null;

        // Scans the integration params for the key public_api_key and stops at the first match; if
        // there are no params or no match, paymentAPIKey stays null.
        if (paymentMethodIntegration != null && paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam paymentMethodIntegrationParam : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                if (paymentMethodIntegrationParam.getKey().equals("public_api_key")) {
                    paymentAPIKey = paymentMethodIntegrationParam.getValue();
                    break;
                }
            }
        }
        // The SDK configuration is set again on every payment, so the Stripe client below is built
        // with this payment method's key.
        PaymentConfiguration.init(activity, paymentAPIKey);

        stripe = new Stripe(activity, PaymentConfiguration.getInstance(activity).getPublishableKey());

        // Confirms with the card id and the clientSecret taken from the server reply; a reply
        // without clientSecret would throw here, on the main thread.
        ConfirmPaymentIntentParams params = ConfirmPaymentIntentParams.createWithPaymentMethodId(
                stripePaymentMethod.id,
                paymentIntentMap.get("clientSecret").toString(),
                "yourapp://post-authentication-return-url"
        );

        PaymentAuthConfig.Stripe3ds2UiCustomization customization = new PaymentAuthConfig.
                Stripe3ds2UiCustomization.Builder().build();
        // Sets the 3-D Secure 2 options once per payment, with a timeout value of 5 and the
        // default UI customization, before confirmPayment starts any challenge.
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(customization)
                        .build())
                .build()
        );
        // Passing the fragment makes the SDK return its outcome through this fragment's
        // onActivityResult, where the same stripe object reads it.
        stripe.confirmPayment(CardBookDialog.this, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(@NonNull PaymentIntentResult result) {
                PaymentIntent paymentIntent = result.getIntent();
                StripeIntent.Status status = paymentIntent.getStatus();
                // Only Succeeded counts as paid; every other status, RequiresPaymentMethod
                // included, shows the generic payment error with the progress dialog closed.
                if (status == StripeIntent.Status.Succeeded) {
                    goToOrderCofirmation(customerOrder);
                } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                mProgressBar.cancel();

                // The exception is serialised with Gson so that the field "cause" can be read as
                // JSON. Only a cause that holds a "code" string from Stripe is looked up.
                Gson gson = new Gson();
                String gsonString = gson.toJson(e);
                // The JSON tree of the exception is read back so the nested cause object can be
                // looked up by name without knowing the exception's class.
                JsonObject jsonObject = gson.fromJson(gsonString, JsonObject.class);
                JsonObject stripeError = jsonObject.getAsJsonObject("cause");

                if (stripeError != null && stripeError.has("code")) {
                    // JSON toString keeps the quotes around a string value, so they are stripped
                    // before comparing, e.g. "card_declined" with quotes becomes card_declined and
                    // picks R.string.card_declined.
                    if (stripeError.get("code").toString().replace("\"", "").equals("account_already_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_already_exists), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("account_country_invalid_address")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_country_invalid_address), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("account_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_invalid), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("account_number_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_number_invalid), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("alipay_upgrade_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.alipay_upgrade_required), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("amount_too_large")) {
                        refreshGetApiFailed(getResources().getString(R.string.amount_too_large), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("amount_too_small")) {
                        refreshGetApiFailed(getResources().getString(R.string.amount_too_small), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("api_key_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.api_key_expired), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("authentication_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.authentication_required), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("balance_insufficient")) {
                        refreshGetApiFailed(getResources().getString(R.string.balance_insufficient), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("bank_account_declined")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_declined), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("bank_account_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_exists), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("bank_account_unusable")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_unusable), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("bank_account_unverified")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_unverified), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("bank_account_verification_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_verification_failed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("bitcoin_upgrade_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.bitcoin_upgrade_required), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("card_declined")) {
                        refreshGetApiFailed(getResources().getString(R.string.card_declined), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("charge_already_captured")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_already_captured), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("charge_already_refunded")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_already_refunded), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("charge_disputed")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_disputed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("charge_exceeds_source_limit")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_exceeds_source_limit), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("charge_expired_for_capture")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_expired_for_capture), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("charge_invalid_parameter")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_invalid_parameter), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("country_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.country_unsupported), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("coupon_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.coupon_expired), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("customer_max_subscriptions")) {
                        refreshGetApiFailed(getResources().getString(R.string.customer_max_subscriptions), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("email_invalid")) {
                        // email_invalid uses the stripe_email_invalid string; every other listed
                        // code uses the string resource with the same name as the code.
                        refreshGetApiFailed(getResources().getString(R.string.stripe_email_invalid), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("expired_card")) {
                        refreshGetApiFailed(getResources().getString(R.string.expired_card), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("idempotency_key_in_use")) {
                        refreshGetApiFailed(getResources().getString(R.string.idempotency_key_in_use), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("incorrect_address")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_address), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("incorrect_cvc")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_cvc), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("incorrect_number")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_number), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("incorrect_zip")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_zip), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("instant_payouts_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.instant_payouts_unsupported), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invalid_card_type")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_card_type), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invalid_charge_amount")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_charge_amount), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invalid_cvc")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_cvc), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invalid_expiry_month")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_expiry_month), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invalid_expiry_year")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_expiry_year), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invalid_number")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_number), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invalid_source_usage")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_source_usage), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invoice_no_customer_line_items")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_no_customer_line_items), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invoice_no_subscription_line_items")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_no_subscription_line_items), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invoice_not_editable")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_not_editable), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invoice_payment_intent_requires_action")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_payment_intent_requires_action), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("invoice_upcoming_none")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_upcoming_none), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("livemode_mismatch")) {
                        refreshGetApiFailed(getResources().getString(R.string.livemode_mismatch), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("lock_timeout")) {
                        refreshGetApiFailed(getResources().getString(R.string.lock_timeout), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.missing), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("not_allowed_on_standard_account")) {
                        refreshGetApiFailed(getResources().getString(R.string.not_allowed_on_standard_account), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("order_creation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_creation_failed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("order_required_settings")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_required_settings), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("order_status_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_status_invalid), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("order_upstream_timeout")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_upstream_timeout), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("out_of_inventory")) {
                        refreshGetApiFailed(getResources().getString(R.string.out_of_inventory), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("parameter_invalid_empty")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_empty), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("parameter_invalid_integer")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_integer), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("parameter_invalid_string_blank")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_string_blank), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("parameter_invalid_string_empty")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_string_empty), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("parameter_missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_missing), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("parameter_unknown")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_unknown), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("parameters_exclusive")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameters_exclusive), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("payment_intent_authentication_failure")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_authentication_failure), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("payment_intent_incompatible_payment_method")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_incompatible_payment_method), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("payment_intent_invalid_parameter")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_invalid_parameter), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("payment_intent_payment_attempt_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_payment_attempt_failed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("payment_intent_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_unexpected_state), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("payment_method_unactivated")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_method_unactivated), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("payment_method_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_method_unexpected_state), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("payouts_not_allowed")) {
                        refreshGetApiFailed(getResources().getString(R.string.payouts_not_allowed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("platform_api_key_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.platform_api_key_expired), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("postal_code_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.postal_code_invalid), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("processing_error")) {
                        refreshGetApiFailed(getResources().getString(R.string.processing_error), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("product_inactive")) {
                        refreshGetApiFailed(getResources().getString(R.string.product_inactive), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("rate_limit")) {
                        refreshGetApiFailed(getResources().getString(R.string.rate_limit), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("resource_already_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.resource_already_exists), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("resource_missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.resource_missing), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("routing_number_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.routing_number_invalid), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("secret_key_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.secret_key_required), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("sepa_unsupported_account")) {
                        refreshGetApiFailed(getResources().getString(R.string.sepa_unsupported_account), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("setup_attempt_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_attempt_failed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("setup_intent_authentication_failure")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_intent_authentication_failure), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("setup_intent_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_intent_unexpected_state), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("shipping_calculation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.shipping_calculation_failed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("sku_inactive")) {
                        refreshGetApiFailed(getResources().getString(R.string.sku_inactive), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("state_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.state_unsupported), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("tax_id_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.tax_id_invalid), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("taxes_calculation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.taxes_calculation_failed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("testmode_charges_only")) {
                        refreshGetApiFailed(getResources().getString(R.string.testmode_charges_only), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("tls_version_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.tls_version_unsupported), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("token_already_used")) {
                        refreshGetApiFailed(getResources().getString(R.string.token_already_used), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("token_in_use")) {
                        refreshGetApiFailed(getResources().getString(R.string.token_in_use), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("transfers_not_allowed")) {
                        refreshGetApiFailed(getResources().getString(R.string.transfers_not_allowed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("upstream_order_creation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.upstream_order_creation_failed), false);
                    } else if (stripeError.get("code").toString().replace("\"", "").equals("url_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.url_invalid), false);
                    } else {
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    // No cause object or no code field: the generic payment error is shown.
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        });
    }

    /**
     * Runs after a successful payment: closes the progress dialog, shows the order detail dialog
     * for the paid order, then closes the checkout dialogs and this one.
     */
    private void goToOrderCofirmation(CustomerOrder customerOrder) {
        mProgressBar.cancel();

        OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, customerOrder, customer, true);
        // commitAllowingStateLoss lets the transaction run even if the activity has already saved
        // its state, which can happen around the Stripe result callback.
        activity.getSupportFragmentManager().beginTransaction().add(orderHistoryDetailDialog, "").commitAllowingStateLoss();

        // The 500 ms delay runs the dismissals on the main thread after the detail dialog's
        // transaction has been queued, so the new dialog is added before the dialogs under it
        // close.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Same four tags as the back-to-home path; each dialog that is still there is
                // dismissed, and missing ones are skipped.
                Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");

                if (selectStoreDialog != null) {
                    DialogFragment dialogFragment = (DialogFragment) selectStoreDialog;
                    dialogFragment.dismiss();
                }

                if (storeDialog != null) {
                    DialogFragment dialogFragment = (DialogFragment) storeDialog;
                    dialogFragment.dismiss();
                }

                if (checkoutFragment != null) {
                    DialogFragment dialogFragment = (DialogFragment) checkoutFragment;
                    dialogFragment.dismiss();
                }

                if (orderSummaryFragment != null) {
                    DialogFragment dialogFragment = (DialogFragment) orderSummaryFragment;
                    dialogFragment.dismiss();
                }

                dismiss();
            }
        }, 500);
    }

    /**
     * Shows the error panel with the given text and sets both the error button's label and what
     * blBackToHome makes it do on the next tap.
     */
    private void refreshGetApiFailed(String errorMessage, boolean isBackToHome) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(errorMessage);

        // true labels the button back_to_home and closes the whole dialog chain on tap; false
        // labels it back_to_checkout and closes only the summary and this dialog.
        if (isBackToHome) {
            blBackToHome = true;
            tvTryAgain.setText(getResources().getString(R.string.back_to_home));

        } else {
            blBackToHome = false;
            tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
        }
    }

    /**
     * Returns the static list itself, not a copy, so callers see live registrations and could
     * change the list.
     */
    public static List<CardBookDialog> getInstances() {
        return instances;
    }

    /**
     * Adds a newly saved card at the end and makes it the checked row, e.g. with two cards the new
     * one is index 2 and positionSelect becomes 2.
     */
    public void addedCard(PaymentMethod paymentMethod) {
        stripePaymentMethods.add(paymentMethod);
        positionSelect = stripePaymentMethods.size() - 1;
        // The adapter shares this list, so the refresh is enough for the new row to appear and
        // getView to check it.
        adapter.notifyDataSetChanged();

        // The list is never empty right after an add, so this shows Pay Now whenever it had been
        // hidden for an empty list.
        if (stripePaymentMethods.size() == 0) {
            btnPayNow.setVisibility(View.GONE);
        } else {
            btnPayNow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes a saved card on the server in the background, then removes it from the shared list
     * and refreshes the rows on the main thread.
     */
    private void deleteCard(final PaymentMethod stripePaymentMethod) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final StripeService stripeService = new StripeService();

        RestTemplate restTemplate = new RestTemplate();
        stripeService.setRestTemplate(restTemplate);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Sends both the Stripe card id and the app's payment method id; any exception
                    // is printed and reported as false instead of being thrown.
                    stripeService.deleteStripePaymentMethod(stripePaymentMethod.id, paymentMethod.getId());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The dialog may have closed during the request; the result is dropped then,
                // because resources and views cannot be used once detached.
                if (!isAdded()) return;
                if (success) {
                    mProgressBar.cancel();
                    // Removes by object equality from the list the adapter shares, then refreshes;
                    // an emptied list hides Pay Now again.
                    stripePaymentMethods.remove(stripePaymentMethod);
                    adapter.notifyDataSetChanged();

                    if (stripePaymentMethods.size() == 0) {
                        btnPayNow.setVisibility(View.GONE);
                    }

                    Toast.makeText(activity, getResources().getString(R.string.deleted_card), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.delete_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Adapter for the card rows, kept inner so it can read and set positionSelect and reach
     * listView, the activity and deleteCard.
     */
    private class CardBookAdapter extends BaseAdapter {
        private List<PaymentMethod> stripePaymentMethods;

        public CardBookAdapter(List<PaymentMethod> stripePaymentMethods) {
            // Keeps the caller's list by reference rather than copying it, which is how the
            // dialog's add and remove calls reach the rows.
            this.stripePaymentMethods = stripePaymentMethods;
        }

        @Override
        public int getCount() {
            // A null list is shown as no rows instead of failing.
            return stripePaymentMethods == null ? 0 : stripePaymentMethods.size();
        }

        @Override
        public PaymentMethod getItem(int position) {
            return stripePaymentMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position doubles as the id.
            return position;
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            final ViewHolder holder;
            // View-holder pattern: a new row is inflated and its views looked up once, and a
            // recycled row reuses the holder stored in its tag.
            if (rowView == null) {
                holder = new ViewHolder();
                rowView = LayoutInflater.from(activity).inflate(R.layout.item_card_book, parent, false);
                holder.lnContainer = (LinearLayout) rowView.findViewById(R.id.ln_container);
                holder.imgIcon = (ImageView) rowView.findViewById(R.id.img_icon_card);
                holder.tvName = (TextView) rowView.findViewById(R.id.tv_card_number);
                holder.tvType = (TextView) rowView.findViewById(R.id.tv_type);
                holder.radio = (RadioButton) rowView.findViewById(R.id.radio);
                holder.imgDelete = (ImageView) rowView.findViewById(R.id.img_delete_address);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // The checked state comes from positionSelect each time, so a recycled row never keeps
            // the radio state of the card it showed before.
            if (position == positionSelect) {
                holder.radio.setChecked(true);
            } else {
                holder.radio.setChecked(false);
            }

            // Shows only the last four digits after the word Ending, e.g. Ending 4242.
            holder.tvName.setText("Ending " + getItem(position).card.last4);


            // Maps the Stripe brand string to a display name and icon; unmatched brands show
            // Unknown and hide the icon.
            if (getItem(position).card.brand.equals("visa")) {
                holder.tvType.setText("Visa");
                holder.imgIcon.setImageResource(R.drawable.icon_visa);
            } else if (getItem(position).card.brand.equals("mastercard")) {
                holder.tvType.setText("MasterCard");
                holder.imgIcon.setImageResource(R.drawable.icon_mastercard);
            } else if (getItem(position).card.brand.equals("amex")) {
                holder.tvType.setText("American Express");
                holder.imgIcon.setImageResource(R.drawable.icon_american);
            } else if (getItem(position).card.brand.equals("discover")) {
                holder.tvType.setText("Discover");
                holder.imgIcon.setImageResource(R.drawable.icon_discover);
            } else if (getItem(position).card.brand.equals("diners")) {
                holder.tvType.setText("Diners Club");
                holder.imgIcon.setImageResource(R.drawable.icon_diners_club);
            } else if (getItem(position).card.brand.equals("jcb")) {
                holder.tvType.setText("JCB");
                holder.imgIcon.setImageResource(R.drawable.icon_jcb);
            } else if (getItem(position).card.brand.equals("unionpay")) {
                holder.tvType.setText("UnionPay");
                holder.imgIcon.setImageResource(R.drawable.icon_unionpay);
            } else {
                holder.tvType.setText("Unknown");
                holder.imgIcon.setVisibility(View.GONE);
            }

            // Tapping the row or its radio makes this position the selection and unchecks the
            // other on-screen radios, so exactly one visible row stays checked.
            holder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.radio.setChecked(true);
                    positionSelect = position;

                    // Only rows that currently have views can be reached here; rows built later
                    // take their state from positionSelect in getView.
                    for (int pos = 0; pos < listView.getChildCount(); pos++) {
                        View view = listView.getChildAt(pos);
                        RadioButton radioButton = view.findViewById(R.id.radio);
                        if (radioButton != holder.radio) {
                            radioButton.setChecked(false);
                        }
                    }
                }
            });
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.radio.setChecked(true);
                    positionSelect = position;

                    for (int pos = 0; pos < listView.getChildCount(); pos++) {
                        View view = listView.getChildAt(pos);
                        RadioButton radioButton = view.findViewById(R.id.radio);
                        if (radioButton != holder.radio) {
                            radioButton.setChecked(false);
                        }
                    }
                }
            });
            // Delete asks for confirmation first; Yes deletes the card at this row's position and
            // No just closes the prompt.
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(getResources().getString(R.string.alert_delete_card)).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The card is read when Yes is tapped, using the position captured
                            // when the row was last bound.
                            deleteCard( getItem(position));
                        }
                    }).setNegativeButton(getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).create();

                    dialog.show();
                }
            });

            return rowView;
        }

        /**
         * Holds a row's looked-up views in its tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            LinearLayout lnContainer;
            ImageView imgIcon, imgDelete;
            TextView tvName, tvType;
            RadioButton radio;

        }
    }
}
