/*
 * Runs a card payment inside a dialog. A local HTML form is loaded into a WebView, and its script
 * calls back through a bridge to start a chain of asynchronous server and payment-gateway calls.
 * First the chain checks whether the order's transaction id already exists. If it does, the stored
 * order is fetched and its processed status is checked with the gateway. If it does not, the order
 * is created and then the payment token is charged. Once the gateway reports status 1, goToStep5
 * marks the order processed, may send it to the restaurant, saves it, opens the order detail and
 * closes the checkout dialogs. Failures either restart the chain a limited number of times through
 * refreshGetApiFailed or show a decline message through refreshCheckOutFailed. The steps share the
 * progress dialog, the order, the token and the retry counter.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CompletionHandlerIsAlreadyProcessedOrder;
import com.selnenix.core.model.CompletionHandlerSpreedly;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.SpreedlyService;
import com.selnenix.core.util.DateUtil;
import com.ordertiger.R;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

/**
 * All order data comes from the six-argument constructor. The no-arg constructor leaves every data
 * field null, and loadData and the payment chain read those fields.
 */
public class PayByCardDialog extends DialogFragment implements View.OnClickListener {

    // declare the widgets
    private MainActivity activity;
    /**
     * Shows the payment form from the HTML asset. Its script talks to this dialog through the
     * bridge object registered under the name "activity".
     */
    private WebView htmlWebView;
    private ImageView imgBack;
    private FrameLayout frTitle;
    private TextView tvContent;
    private LinearLayout lnErrorMessage;
    private TextView tvErrorMessage;
    private Button tvTryAgain;
    private Branch branch;
    /**
     * Replaced by showProgress, goToStep5 and refreshGetApiFailed, so each cancel call acts on
     * whichever dialog was created most recently.
     */
    private ProgressDialog mProgressBar;
    private ShoppingCart shoppingCart;
    private Customer customer;
    private String totalPrice;
    /**
     * Starts as the order passed to the constructor. isAlreadyProcessedOrder and processSpreedly
     * overwrite it with the order returned by the server, so goToStep5 updates that server copy.
     */
    private CustomerOrder customerOrder;
    private PaymentMethod paymentMethod;
    /**
     * Counts restarts made by refreshGetApiFailed. It is never reset, so the limit covers the
     * whole life of this dialog.
     */
    private int timesRefresh = 0;
    /**
     * Holds the latest payment method token from the page so that refreshGetApiFailed can restart
     * the chain with the same token.
     */
    private String token = "";

    public PayByCardDialog() {
    }

    public PayByCardDialog(ShoppingCart shoppingCart, Customer customer, PaymentMethod paymentMethod, Branch branch,
                           String totalPrice, CustomerOrder customerOrder) {
        this.shoppingCart = shoppingCart;
        this.customer = customer;
        this.branch = branch;
        this.totalPrice = totalPrice;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
    }

    public class MyJavaScriptInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a blocking progress dialog while the payment is processed
         */
        @JavascriptInterface
        public void showProgress() throws Exception {
            // UI work has to move to the main thread because bridge calls arrive on the WebView's
            // background thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each call creates a new non-cancelable dialog and replaces the field, so
                    // later cancel calls close this one.
                    mProgressBar = new ProgressDialog(activity);
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage("Processing payment…");
                    mProgressBar.show();
                }
            });
        }

        @JavascriptInterface
        public void processPaymentMethodTokenPOST(String paymentMethodToken) {
            // Entry point of the payment chain, called by the page script with the token it
            // obtained from the card form.
            transIDExists(paymentMethodToken);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog window is built.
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
        if (getDialog() != null) {
            // getDialog is null when the fragment is embedded rather than shown as a dialog, hence
            // the check.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a MainActivity because later steps read its company field.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_pay_by_card, container,
                false);
        // init binds the views and immediately loads the payment page, so the form starts loading
        // as soon as the view exists.
        init(view);
        return view;
    }

    /*
     * init component
     */
    private void init(View v) {
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        htmlWebView = (WebView) v.findViewById(R.id.web_wiew);
        lnErrorMessage = (LinearLayout) v.findViewById(R.id.ln_error_message);
        tvErrorMessage = (TextView) v.findViewById(R.id.tv_error_message);
        tvTryAgain = (Button) v.findViewById(R.id.tv_try_again);

        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);

        loadData();
    }

    @Override
    public void onClick(View v) {
        // Back closes only this dialog. The error button, whose label is set to "Back To
        // Checkout", also closes the dialog tagged "order_summary" so that both layers go away.
        if (v == imgBack) {
            dismiss();
        } else if (v == tvTryAgain) {
            Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
            if (orderSummary != null) {
                DialogFragment orderSummaryDialog = (DialogFragment) orderSummary;
                orderSummaryDialog.dismiss();
            }
            dismiss();
        }
    }

    public void loadData() {

        WebSettings webSettings = htmlWebView.getSettings();
        // JavaScript must be on for the form script and the bridge to work.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);

        String str = "";
        AssetManager assetManager = activity.getBaseContext().getAssets();
        try {
            InputStream ims = assetManager.open("paybycard.html", AssetManager.ACCESS_BUFFER);
            str = Util.StreamToString(ims);
            // String.replace swaps every literal occurrence of each placeholder word in the page.
            // When the branch has no gateway settings, the environment key placeholder becomes an
            // empty string.
            str = str.replace("EnvironmentKey", branch.getSpreedly() == null ? "" : branch.getSpreedly().getEnvironmentKey());
            str = str.replace("AmountTotal", totalPrice);
            str = str.replace("CompanyName", branch.getName());

            ims.close();

            // The bridge is registered before the page is loaded. An object added after a load is
            // not visible to the page until it is reloaded.
            MyJavaScriptInterface obj = new MyJavaScriptInterface(activity);
            htmlWebView.getSettings().setJavaScriptEnabled(true);
            htmlWebView.addJavascriptInterface(obj, "activity");

            // Renders the edited HTML string directly as a UTF-8 page with no base URL.
            htmlWebView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);

        } catch (IOException e) {
            // If the asset cannot be read, only a stack trace is printed and the WebView stays
            // empty.
            e.printStackTrace();
        }

    }

    /**
     * Builds a Basic Authorization header by joining the two values with a colon and
     * Base64-encoding the UTF-8 bytes. For example, "user" and "pass" give "user:pass", which
     * becomes "Basic dXNlcjpwYXNz". The double-brace form creates an anonymous HttpHeaders
     * subclass whose initializer sets the header.
     */
    private HttpHeaders createHeaders(final String username, final String password) {
        return new HttpHeaders() {{
            String auth = username + ":" + password;
            byte[] encodedAuth = Base64.encodeBase64(
                    auth.getBytes(Charset.forName("UTF-8")));
            String authHeader = "Basic " + new String(encodedAuth);
            set("Authorization", authHeader);
        }};
    }

    private void transIDExists(String paymentMethodToken) {
        // The token is stored before any network call so that a retry from any later step can
        // reuse it.
        this.token = paymentMethodToken;
        // Each step builds its own service with a new RestTemplate, and no service instance is
        // shared between steps.
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    return customerOrderService.transIDExists(customerOrder.getTransId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Null marks a failed call, which onPostExecute keeps apart from a real false
                // answer.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // True means the transaction id is already known, so the existing order is fetched
                // and checked with the gateway. False means a new order must be created. Null
                // cancels the progress dialog and goes to the retry path.
                if (result != null) {
                    if (result.booleanValue()) {
                        findByTransId(paymentMethodToken, result);
                    } else {
                        hasPlacedCustomerOrder(paymentMethodToken, result);
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed("");
                }
            }
        }.execute();
    }

    private void hasPlacedCustomerOrder(String paymentMethodToken, Boolean result) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Asks whether this customer has placed an order before. createCustomerOrder
                    // turns the answer into the first-order flag.
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result1) {
                if (result1 != null) {
                    // A true answer here leads createCustomerOrder to set firstCustomerOrder to
                    // false, and a false answer sets it to true.
                    createCustomerOrder(customerOrder, result1, paymentMethodToken);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed("");
                }
            }
        }.execute();
    }

    private void findByTransId(String paymentMethodToken, Boolean result) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                try {
                    // Loads the stored order that carries this transaction id so its processed
                    // status can be checked.
                    return customerOrderService.findByTransId(customerOrder.getTransId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(CustomerOrder result1) {
                if (result1 != null) {
                    // isAlreadyProcessedOrder makes a blocking gateway call, so it runs on a plain
                    // worker thread rather than on the UI thread where onPostExecute runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                isAlreadyProcessedOrder(paymentMethodToken, result1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception from the gateway check is sent back to the UI
                                // thread as a retry.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.cancel();
                                        refreshGetApiFailed("");
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed("");
                }
            }
        }.execute();
    }

    /**
     * Fills in the passed order in place before posting it. result is unboxed, so it must be
     * non-null, and the caller only passes a non-null value. Items come from the shopping cart,
     * and status starts as PENDING.
     */
    private void createCustomerOrder(final CustomerOrder customerOrder, Boolean result, final String paymentMethodToken) {
        // set customer order
        customerOrder.setFirstCustomerOrder(!result);
        customerOrder.setOrderItems(shoppingCart.getItems());
        customerOrder.setOrderStatus("PENDING");
        // The current time in the branch time zone is parsed and then formatted again in the same
        // pattern. A string that parses keeps its text, while a parse failure leaves date at the
        // device's current time, formatted in that pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
        Date date = new Date();

        try {
            date = simpleDateFormat.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        customerOrder.setOrderDate(simpleDateFormat.format(date).toString());
        customerOrder.setSitePreference("Android");
        customerOrder.setPaymentGateway("Spreedly");
        customerOrder.setCustomerType("MEMBER");
        // The setting "ORDERCONFIRMATION" gives a PENDING confirmation status, and any other value
        // gives AUTOCONFIRMED.
        if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
            customerOrder.setOrderConfirmationStatus(
                    "PENDING");
        } else {
            customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
        }
        // Every option of every item gets a zero purchase subtotal and a quantity of 1 before the
        // order is posted.
        for (OrderItem orderItem : customerOrder.getOrderItems()) {
            for (OrderItemOption oi : orderItem.getOrderItemOptions()) {
                oi.setPurchaseSubTotal(BigDecimal.ZERO);
                oi.setQuantity(1);
            }
        }
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {

            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                try {
                    // The server's returned order, not the local one, is what gets charged in the
                    // next step.
                    return customerOrderService
                            .createCustomerOrder(customerOrder);
                } catch (Exception ex) {
                    mProgressBar.cancel();
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(CustomerOrder result) {
                // A non-null result moves on to the charge. Null shows the fixed "Cannot complete
                // the order" text through the retry path.
                if (result != null) {
                    try {
                        // makeTransactionWithPaymentMethodToken only starts a thread, so this
                        // catch covers starting the thread. Errors during the charge are handled
                        // inside that thread.
                        makeTransactionWithPaymentMethodToken(paymentMethodToken, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.cancel();
                                refreshGetApiFailed(e.getMessage());
                            }
                        });
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.cancel();
                            refreshGetApiFailed("Cannot complete the order");
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Copies the arguments into final locals for the Runnable and runs the blocking gateway charge
     * on a new worker thread. Any exception from processSpreedly cancels the progress dialog and
     * goes to the retry path on the UI thread.
     */
    private void makeTransactionWithPaymentMethodToken(String token, CustomerOrder result) {
        final String paymentMethodToken = token;
        final CustomerOrder customerOrder = result;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    processSpreedly(paymentMethodToken, customerOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.cancel();
                            refreshGetApiFailed("");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on a worker thread. It replaces the shared order with the fetched one and then acts on
     * the gateway's processed status. Status 0 charges the token now, status 1 finalises the
     * order, and status 2 shows a checkout error. An error object from the gateway goes to the
     * retry path.
     */
    private void isAlreadyProcessedOrder(String paymentMethodToken, CustomerOrder result) {
        customerOrder = result;
        final SpreedlyService spreedlyService = new SpreedlyService();
        CompletionHandlerIsAlreadyProcessedOrder completionHandlerIsAlreadyProcessedOrder =
                spreedlyService.isAlreadyProcessedOrderWithTransactionId(paymentMethodToken, customerOrder, customer, branch);
        // Process the complete order message
        if (completionHandlerIsAlreadyProcessedOrder.getError() == null) {
            if (completionHandlerIsAlreadyProcessedOrder.getSuccess()) {
                if (completionHandlerIsAlreadyProcessedOrder.getStatus() == 0) {
                    // Status 0 leads to a new charge with the same token, on a further worker
                    // thread.
                    makeTransactionWithPaymentMethodToken(paymentMethodToken, result);
                } else {
                    if (completionHandlerIsAlreadyProcessedOrder.getStatus() == 1) {
                        mProgressBar.cancel();
                        goToStep5();
                    } else if (completionHandlerIsAlreadyProcessedOrder.getStatus() == 2) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.cancel();
                                // Back is hidden, so the error button is the only way out of this
                                // screen.
                                imgBack.setVisibility(View.INVISIBLE);
                                refreshCheckOutFailed("CheckOut error!");
                            }
                        });
                    }
                }
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.cancel();
                    imgBack.setVisibility(View.INVISIBLE);
                    refreshGetApiFailed("");
                }
            });
        }
    }

    /**
     * Runs on the worker thread started by makeTransactionWithPaymentMethodToken, so anything
     * thrown here becomes a retry there. For example, getBoolean throws a JSONException when
     * "succeeded" is missing from the response. The charge uses the company from the host
     * activity.
     */
    private void processSpreedly(String paymentMethodToken, CustomerOrder result) throws Exception {
        customerOrder = result;
        final CustomerOrder customerOrder = result;
        final SpreedlyService spreedlyService = new SpreedlyService();
        CompletionHandlerSpreedly completionHandlerSpreedly =
                spreedlyService.makeTransactionWithPaymentMethodToken(paymentMethodToken, customerOrder, customer, branch, activity.company);
        // Process the success message
        if (completionHandlerSpreedly.getError() == null) {
            if (completionHandlerSpreedly.getSuccess()) {

                // Whether the charge succeeded or was declined, the processed status is checked
                // again afterwards. Status 1 finalises the order in both branches.
                if (completionHandlerSpreedly.getResponse().getBoolean("succeeded")) {
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("order_id", completionHandlerSpreedly.getResponse().getString("order_id"));
                        properties.put("state", completionHandlerSpreedly.getResponse().getString("state"));
                    } catch (JSONException e) {
                        Log.e("order_id", "Make Purchase Transaction Error", e);
                    }
                    // After a successful charge, status 1 finalises the order. Any other status
                    // goes to the retry path, which starts again from transIDExists.
                    CompletionHandlerIsAlreadyProcessedOrder compHandler = spreedlyService.isAlreadyProcessedOrderWithTransactionId(paymentMethodToken,
                            customerOrder, customer, branch);
                    // Process the complete order message
                    if (compHandler.getError() == null) {
                        if (compHandler.getSuccess()) {
                            if (compHandler.getStatus() == 1) {
                                mProgressBar.cancel();
                                goToStep5();
                            } else {
                                mProgressBar.cancel();
                                refreshGetApiFailed("");
                            }
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.cancel();
                                imgBack.setVisibility(View.INVISIBLE);
                                refreshGetApiFailed("");
                            }
                        });
                    }
                } else if (!completionHandlerSpreedly.getResponse().getBoolean("succeeded")) {
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("order_id", completionHandlerSpreedly.getResponse().getString("order_id"));
                        properties.put("state", completionHandlerSpreedly.getResponse().getString("state"));
                    } catch (JSONException e) {
                        Log.e("order_id", "Make Purchase Transaction Error", e);
                    }
                    // After a declined charge, status 1 still finalises the order. Any other
                    // status shows the checkout failure with the gateway's message, so no retry
                    // happens.
                    CompletionHandlerIsAlreadyProcessedOrder compHandler = spreedlyService.isAlreadyProcessedOrderWithTransactionId(paymentMethodToken,
                            customerOrder, customer, branch);
                    // Process the complete order message
                    if (compHandler.getError() == null) {
                        if (compHandler.getSuccess()) {
                            if (compHandler.getStatus() == 1) {
                                mProgressBar.cancel();
                                goToStep5();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.cancel();
                                        refreshCheckOutFailed(compHandler.getMessage());
                                    }
                                });
                            }
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.cancel();
                                imgBack.setVisibility(View.INVISIBLE);
                                refreshGetApiFailed("");
                            }
                        });
                    }
                }
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.cancel();
                    imgBack.setVisibility(View.INVISIBLE);
                    // An empty gateway message falls back to the error object's message through
                    // the retry path. A non-empty message is shown as a decline on the checkout
                    // failure screen.
                    if (completionHandlerSpreedly.getMessage().length() == 0) {
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("Error", completionHandlerSpreedly.getMessage());
                            properties.put("order_id", customerOrder.getCustomerId());
                        } catch (JSONException e) {
                            Log.e("order_id", "Make Purchase Transaction Error", e);
                        }
                        refreshGetApiFailed(completionHandlerSpreedly.getError().getMessage());
                    } else {
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("Error", completionHandlerSpreedly.getMessage());
                            properties.put("order_id", customerOrder.getCustomerId());
                        } catch (JSONException e) {
                            Log.e("order_id", "Make Purchase Transaction Error", e);
                        }
                        refreshCheckOutFailed(completionHandlerSpreedly.getMessage());
                    }
                }
            });
        }

    }

    /**
     * Runs its body on the UI thread and shows a new progress dialog. It stamps the order
     * PROCESSED with a fresh branch-time date, parsed the same way as in createCustomerOrder. The
     * setting "AUTOCONFIRMED" sends the order to the restaurant before saving it, and any other
     * value marks it PENDING and saves it straight away.
     */
    private void goToStep5() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mark the order processed and submit it to the restaurant
                mProgressBar = new ProgressDialog(activity);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage("Submitting order to restaurant…");
                mProgressBar.show();
                customerOrder.setOrderStatus("PROCESSED");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
                Date date = new Date();
                try {
                    date = simpleDateFormat.parse(currentDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                customerOrder.setOrderDate(simpleDateFormat.format(date).toString());

                if (branch.getOrderConfirmationSetting().equals("AUTOCONFIRMED")) {
                    customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");

                    getLastOrderDate(customerOrder);
                } else {
                    customerOrder.setOrderConfirmationStatus("PENDING");

                    updateCustomerOrderOrderDateAndStatus(customerOrder);
                }
            }
        });

    }

    /**
     * A failed lookup returns null, and onPostExecute still passes that null on to submitOrder.
     */
    private void getLastOrderDate(final CustomerOrder customerOrder) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return customerOrderService
                            .getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                submitOrder(result);
            }
        }.execute();
    }

    /**
     * Sends the order with the last order date and the company locale, given twice. A failure is
     * only logged, and the update in onPostExecute still runs.
     */
    private void submitOrder(final String lastOrderDate) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    customerOrderService
                            .sendOrder(shoppingCart, activity.company, branch,
                                    customer, customerOrder, paymentMethod,
                                    lastOrderDate, Util.getCompanyLocale(activity.company), Util.getCompanyLocale(activity.company));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                updateCustomerOrderOrderDateAndStatus(customerOrder);
            }
        }.execute();
    }

    /**
     * Saves the new status and date, then opens the order detail built from the local order rather
     * than from the server's response. It closes the progress dialog even when the save failed.
     */
    private void updateCustomerOrderOrderDateAndStatus(final CustomerOrder customerOrder) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                try {
                    return customerOrderService
                            .updateCustomerOrderOrderDateAndStatus(customerOrder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(CustomerOrder result) {
                mProgressBar.cancel();

                OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch,
                        customerOrder, customer, true);
                orderHistoryDetailDialog.show(activity.getSupportFragmentManager(), "");
                // The Handler is created on the UI thread inside onPostExecute, so the dismissals
                // run there 500 ms after the detail dialog is shown. Each tagged dialog is
                // dismissed only when it is found, and this dialog closes last.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Fragment selectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                        Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                        Fragment checkoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                        Fragment orderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                        if (selectStore != null) {
                            DialogFragment selectStoreDialog = (DialogFragment) selectStore;
                            selectStoreDialog.dismiss();
                        }
                        if (storeDialog != null) {
                            DialogFragment storeBranchDialog = (DialogFragment) storeDialog;
                            storeBranchDialog.dismiss();
                        }
                        if (checkoutDialog != null) {
                            DialogFragment checkedDialog = (DialogFragment) checkoutDialog;
                            checkedDialog.dismiss();
                        }
                        if (orderSummary != null) {
                            DialogFragment orderSummaryDialog = (DialogFragment) orderSummary;
                            orderSummaryDialog.dismiss();
                        }
                        dismiss();
                    }
                }, 500);


            }
        }.execute();
    }

    /**
     * Shows the failure panel with no retry. Null or empty messages give the generic card text.
     * Only the exact text "408 Request Timeout" gives the timeout notice with the branch phone and
     * gateway type. Any other message is embedded in the decline text.
     */
    private void refreshCheckOutFailed(String message) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvTryAgain.setText("Back To Checkout");
        if (message == null || message.length() == 0) {
            tvErrorMessage.setText("Try with another card or choose to pay by cash.");
        } else {
            if (message.equals("408 Request Timeout")) {
                tvErrorMessage.setText("The session timed out.\nThere is a chance that your payment was processed successfully but the payment gateway have not notified us. Please call the restaurant on " + branch.getPhone() + " and ask them to verify if your payment has been processed successfully by logging into their " + branch.getSpreedly().getGatewayType() + " account.\nAlternatively, please call Acme Support at 0200 000 0000.");
            } else {
                tvErrorMessage.setText("The payment was declined for the following reason: " + message + "\nTry with another card or choose to pay by cash.");
            }
        }
    }

    /**
     * Retries while timesRefresh is 3 or less, checking before the increment. Failures one to four
     * raise it from 0 to 4 and restart the chain. The fifth failure sees 4, which is greater than
     * 3, and shows the support message instead. The message argument is not displayed.
     */
    private void refreshGetApiFailed(String message) {
        if (timesRefresh > 3) {
            lnErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText("Something went wrong. Please call Acme Support at 0200 000 0000 to track your issue.");
            tvTryAgain.setText("Back To Checkout");
            return;
        }
        timesRefresh++;
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage("We are re-checking the status of your order. This may take some time. Please be patient.");
        mProgressBar.show();
        // Restarts from the transaction id check with the stored token, not from the step that
        // failed, so an order already created is found by its id.
        transIDExists(token);
    }

}
