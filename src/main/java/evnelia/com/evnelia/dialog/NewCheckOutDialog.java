/*
 * Runs a checkout screen as a DialogFragment. It first loads the branch's services to list the
 * order types that can be served, then loads payment methods, the order-time option and the
 * customer's addresses for the chosen type. Choices are held as localized labels in fields and are
 * mapped back to codes such as DELIVERY or CASH whenever a request or an order is built. Continue
 * rechecks that the branch is serving and then starts a chain of AsyncTask steps: transaction id,
 * order build, branch and delivery-zone checks, minimum amounts, surcharge, taxes, discounts,
 * customer update, and finally an order summary dialog. Each step's onPostExecute starts the next
 * one, and most failures dismiss the shared progress dialog and show a toast instead of going on.
 */
package evnelia.com.evnelia.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddress;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.DeliveryZoneType;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.model.OneSignalCredentials;
import com.selnenix.core.model.OrderType;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Picker;
import com.selnenix.core.model.PreOrderSession;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.Service;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.model.Tax;
import com.selnenix.core.model.TaxRule;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.rule.PromoCodeDiscountRule;
import com.selnenix.core.rule.transaction.OrderDiscountRuleTransaction;
import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;
import com.selnenix.core.service.CustomerService;
import com.selnenix.core.service.OrderDiscountRuleService;
import com.selnenix.core.service.PaymentMethodRuleService;
import com.selnenix.core.service.PromoCodeDiscountRuleService;
import com.selnenix.core.service.TransIDService;
import com.selnenix.core.service.api.v1.AddressService;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.DeliveryZoneService;
import com.selnenix.core.service.api.v1.OneSignalCredentialsService;
import com.selnenix.core.service.api.v1.OrderDiscountRuleTransactionService;
import com.selnenix.core.service.api.v1.PaymentMethodService;
import com.selnenix.core.service.api.v1.PreOrderingService;
import com.selnenix.core.service.api.v1.PromoCodeDiscountRuleTransactionService;
import com.selnenix.core.service.api.v1.ServiceService;
import com.selnenix.core.util.DateUtil;
import com.selnenix.core.util.PostCodeSplitterUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * Holds the checkout state for one visit of the screen. The company, branch, customer and cart
 * come in through the constructor. The selections come from radio rows that are rebuilt whenever a
 * list is fetched. The state is shared by the click handlers and the asynchronous callbacks, which
 * all run on the main thread.
 */
public class NewCheckOutDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateView by casting the host activity, so this dialog can only be hosted by
     * MainActivity. Much of the code also reads shared state from it, such as company, customer,
     * city, area, postCode and languageCountry.
     */
    private MainActivity activity;
    private ImageView imgBack, imgDisclosureAddress, imgOrderNow, imgOrderLate, imgEdit;
    private LinearLayout lnOrderType, lnOrderTime, lnPaymentMethod, lnDetailAddress, lnAddress, lnUserInfo, lnOrderNow, lnOrderLater, lnClosed;
    private FrameLayout frTitle;
    private TextView tvPostCode, tvAddress, tvDeliveryAddress, tvName, tvEmail, tvOrderNow, tvOrderLate, tvSelectDateTime, tvPhone, tvMessageCardTerminal;
    private Button btnContinue;
    /**
     * Display-label arrays that line up index by index with the radio rows built from them. A
     * row's view id is its index in the matching array.
     */
    private String[] strOrderTypes, strOrderTime, strPaymentMethods;
    private Address address;
    private EditText edtInstructions, edtPromoCode;
    /**
     * orderType and paymentMethods hold localized labels, not server codes. Every method that
     * talks to the server converts them back, so a label change in resources must stay distinct
     * from the other labels. orderTime holds the ASAP text built by getOrderTime.
     */
    private String orderType, paymentMethods, orderTime;
    /**
     * Index into the customer's address collection, in iteration order. It is passed to
     * AddressBookDialog as the current choice and set again by setAddress.
     */
    private int positionSelect = 0;
    private CheckConnectInternet checkConnectInternet;
    /**
     * Static registry of the live dialogs. onCreate adds to it, and both onDetach and onDestroy
     * remove from it. Removing an instance that is already gone is a no-op for List.remove, so the
     * double removal is harmless.
     */
    private static List<NewCheckOutDialog> instances = new ArrayList<>();
    private ShoppingCart shoppingCart;
    /**
     * When true, findDeliveryZones and createBrachDeliveryZone skip all minimum-amount checks and
     * post the order directly.
     */
    private boolean isReOrder = false;
    /**
     * Written by findDeliveryZones from the server lookup. The local lookups in
     * createBrachDeliveryZone use a local variable with the same name instead.
     */
    private DeliveryZone deliveryZone;
    /**
     * Filled as a side effect of setPaymentMethod inside postData's background task, and later
     * handed to OrderSummaryDialog. It stays null until that step has run.
     */
    private PaymentMethod paymentMethod;
    /**
     * Replaced by each service fetch. getOrderTime and setUIOrderTimes read whichever list was
     * stored last.
     */
    private Collection<Service> services = new LinkedList<>();
    private AppCompatRadioButton rdOrderNow, rdOrderLate;
    /**
     * The chosen pre-order session and time slot. They are set only by the time picker, either
     * after a successful booking or directly for slots without an id. They are cleared whenever
     * "order now" is chosen or the order-time section is rebuilt.
     */
    private PreOrderSession preOrderSessionChoose;
    private PreOrderTimeSlot preOrderTimeSlotChoose;
    private ProgressDialog mProgressBar;
    /**
     * Set by setOrderingStatuses when the selected type can be ordered neither now nor later.
     * handleProcessCheckOut checks it before any checkout work.
     */
    private boolean isClosedOrderTime = false;
    /**
     * While true, tapping the order-later row opens the date picker. Once it is false, the tap
     * only moves the radio selection. It becomes false after a slot is chosen, or at once when
     * only later ordering is offered.
     */
    private boolean firstChooseOrderLater = true;
    /**
     * Positions written by the two picker adapters when a row is tapped. They are Integer so that
     * null can mean nothing was picked. The Next buttons unbox them, which works only after the
     * pickers' getSelected flags have been checked.
     */
    private Integer positionChooseDate, positionChooseTime;
    private Branch branch;
    private Customer customer;
    private Company company;

    /**
     * A fragment rebuilt through this constructor has null company, branch, customer and cart.
     * onCreate guards only the company check against that.
     */
    public NewCheckOutDialog() {
    }

    /**
     * Takes the data that every later step reads. None of it is copied, so changes made here to
     * the customer, such as language and push flags, reach the caller's object.
     */
    public NewCheckOutDialog(Company company, Branch branch, Customer customer, ShoppingCart shoppingCart, boolean isReOrder) {
        this.shoppingCart = shoppingCart;
        this.branch = branch;
        this.customer = customer;
        this.isReOrder = isReOrder;
        this.company = company;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's full-screen dialog style before the dialog window is created. setStyle
        // has no effect once onCreateDialog has run.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registered before any network work starts, so other code can reach this instance through
        // getInstances while fetches are still in flight.
        instances.add(this);

        // OneSignal is started only when the company enables client push notifications. setData
        // later relies on the same flag, read from activity.company, to register the device's
        // player id.
        if (company != null && company.isClientSendPushNotification()) {
            OneSignal.startInit(getActivity())
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
            // Links the customer's email to the OneSignal user. The customer must be non-null here
            // whenever the company flag is set.
            OneSignal.syncHashedEmail(customer.getEmail());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the removal in onDetach. Whichever callback runs first takes the instance
        // out of the registry.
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
        Dialog dialogFragment = getDialog();
        if (dialogFragment != null) {
            // The fade animation is set in onStart because getDialog's window exists only after
            // the dialog has been created.
            dialogFragment.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // checkConnectInternet and the view lookups all need the activity, so they are set up here
        // rather than in the constructor.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_check_out_new, container, false);
        // init must run before the timer fires, because getServices and its callbacks write to the
        // views that init looks up.
        init(view);

        // With a 300 ms total and a 1000 ms interval, no tick is delivered. onFinish runs once
        // after about 300 ms, which lets the dialog appear before the first progress dialog and
        // request start.
        CountDownTimer timer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Starts the flow: services, then order types, then radios. Clicking the first
                // radio then fetches payment methods and times.
                getServices();
            }
        };
        timer.start();

        return view;
    }

    /**
     * Stores the fetched services and collects the distinct order-type codes that can be ordered
     * now or later. An empty input shows the closed toast. Otherwise the result is passed on when
     * the loop reaches the last element.
     */
    private void getOrderTypes(Collection<Service> servicesLT) {
        this.services = servicesLT;
        ArrayList<String> orderTypes = new ArrayList<>();

        // An empty service list means nothing can be ordered. The progress dialog from getServices
        // is dismissed here, because no later step will dismiss it.
        if (servicesLT.isEmpty()) {
            cancelProgressDialog();
            Toast.makeText(activity, activity.getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            return;
        }

        // Inactive services are skipped for listing, but they still take part in the last-element
        // check below.
        for (Service service : servicesLT) {
            if (service.isActive()) {
                boolean orderingNow = service.isServingNow();
                boolean orderingLater = false;
                if (service.getHasPreOrdering()) {
                    // Later ordering needs pre-ordering to be enabled, and then either pre-order
                    // settings or a service that is serving now. For example, hasPreOrdering=true,
                    // hasPreOrderSettings=false and servingNow=false makes orderingLater false.
                    orderingLater = service.getHasPreOrderSettings() || service.isServingNow();
                }
                if (orderingNow || orderingLater) {
                    // Several services can share an order type. contains keeps each code once, in
                    // the order it was first seen.
                    if (!orderTypes.contains(service.getOrderType())) {
                        orderTypes.add(service.getOrderType());
                    }
                }
            }

            // Compares each service's id with the id of the last element, so the branch below runs
            // once the loop reaches the end. The collection is copied to an array on every
            // iteration to find that last element.
            if (java.util.Objects.equals(service.getId(), ((Service) servicesLT.toArray()[servicesLT.size() - 1]).getId())) {
                if (orderTypes.size() == 0) {
                    cancelProgressDialog();
                    Toast.makeText(activity, activity.getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                } else {
                    cancelProgressDialog();
                    getDataFromOrderTypes(orderTypes);
                }
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog and loads the branch's services off the main thread.
     * Success goes on to getOrderTypes. A null result, from an exception or an empty body, shows
     * an error toast.
     */
    private void getServices() {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Service>>() {
            @Override
            protected Collection<Service> doInBackground(Void... params) {
                try {
                    // Page 0 with size 10 and a null order type asks for services of every type in
                    // the branch's time zone. Services beyond the first ten are not seen here.
                    return serviceService.findServices(0, 10, branch.getId(), null, branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Service> results) {
                // doInBackground turns any exception into null, so null here stands for both a
                // failed request and a missing body.
                if (results != null) {
                    getOrderTypes(results);
                } else {
                    cancelProgressDialog();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Turns the order-type codes into localized labels for the radio rows. Codes other than
     * COLLECTION, DELIVERY, CURB-SIDE and CATERING are ignored.
     */
    private void getDataFromOrderTypes(ArrayList<String> orderTypes) {

        int i = 0;
        int totalOrderTypes = 0;
        for (String orderType : orderTypes) {
            // Counts the known codes, so the label array has no slot for an unknown one.
            if (orderType.equals("COLLECTION") || orderType.equals("DELIVERY") || orderType.equals("CURB-SIDE") || orderType.equals("CATERING")) {
                totalOrderTypes++;
            }
        }

        // The array is sized by how many of the four known codes are present. Any other code is
        // then dropped from orderTypes.
        strOrderTypes = new String[totalOrderTypes];
        orderTypes.retainAll(java.util.Arrays.asList("COLLECTION", "DELIVERY", "CURB-SIDE", "CATERING"));

        // When exactly DELIVERY and COLLECTION are offered, delivery is always listed first,
        // whatever the server order. For example, ["COLLECTION","DELIVERY"] becomes the delivery
        // label at index 0 and the collection label at index 1, so the first, auto-clicked radio
        // is delivery.
        if (orderTypes.contains("COLLECTION") && orderTypes.contains("DELIVERY") && !orderTypes.contains("CURB-SIDE") && !orderTypes.contains("CATERING")) {
            strOrderTypes[0] = activity.getResources().getString(R.string.storeinfo_delivery);
            strOrderTypes[1] = activity.getResources().getString(R.string.storeinfo_collection);
        } else {
            // In every other case the labels follow the filtered list's order. Since retainAll has
            // removed the unknown codes, index i in orderTypes matches index i in strOrderTypes.
            for (i = 0; i < orderTypes.size(); i++) {
                if (orderTypes.get(i).equals("DELIVERY")) {
                    strOrderTypes[i] = activity.getResources().getString(R.string.storeinfo_delivery);
                }
                if (orderTypes.get(i).equals("COLLECTION")) {
                    strOrderTypes[i] = activity.getResources().getString(R.string.storeinfo_collection);
                }
                if (orderTypes.get(i).equals("CURB-SIDE")) {
                    strOrderTypes[i] = activity.getResources().getString(R.string.storeinfo_curb_side);
                }
                if (orderTypes.get(i).equals("CATERING")) {
                    strOrderTypes[i] = activity.getResources().getString(R.string.storeinfo_catering);
                }
            }
        }

        // Builds the radio rows, whose first click continues the loading chain.
        setUIOrderTypes();
    }

    /**
     * Looks up the fixed views of dialog_check_out_new and routes their clicks to onClick. The
     * order-type and payment rows are created later in code, not here.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        lnOrderType = (LinearLayout) view.findViewById(R.id.ln_order_type);
        lnOrderTime = (LinearLayout) view.findViewById(R.id.ln_order_time);
        lnPaymentMethod = (LinearLayout) view.findViewById(R.id.ln_payment_method);
        lnDetailAddress = (LinearLayout) view.findViewById(R.id.ln_detail_address);
        lnOrderNow = (LinearLayout) view.findViewById(R.id.ln_order_now);
        lnOrderLater = (LinearLayout) view.findViewById(R.id.ln_order_later);
        lnClosed = (LinearLayout) view.findViewById(R.id.ln_closed);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgDisclosureAddress = (ImageView) view.findViewById(R.id.img_disclosure_address);
        tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        tvDeliveryAddress = (TextView) view.findViewById(R.id.tv_delivery_address);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        tvOrderNow = (TextView) view.findViewById(R.id.tv_order_now);
        tvOrderLate = (TextView) view.findViewById(R.id.tv_order_late);
        btnContinue = (Button) view.findViewById(R.id.btn_continue);
        lnAddress = (LinearLayout) view.findViewById(R.id.ln_delivery_address);
        lnUserInfo = (LinearLayout) view.findViewById(R.id.ln_contact_details);
        edtInstructions = (EditText) view.findViewById(R.id.edt_instructions);
        edtPromoCode = (EditText) view.findViewById(R.id.edt_promotional_code);
        tvMessageCardTerminal = (TextView) view.findViewById(R.id.tv_message_card_terminal);
        rdOrderNow = (AppCompatRadioButton) view.findViewById(R.id.rd_order_now);
        rdOrderLate = (AppCompatRadioButton) view.findViewById(R.id.rd_order_late);
        imgOrderNow = (ImageView) view.findViewById(R.id.img_order_now);
        imgOrderLate = (ImageView) view.findViewById(R.id.img_order_late);
        imgEdit = (ImageView) view.findViewById(R.id.img_edit);
        tvSelectDateTime = (TextView) view.findViewById(R.id.tv_select_date_time);
        // Adds the underline flag to the existing paint flags, so the "select date and time" text
        // looks like a link without losing other flags.
        tvSelectDateTime.setPaintFlags(tvSelectDateTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // All these views share this fragment as listener. onClick tells them apart by reference,
        // so a view missing here never reaches that dispatch.
        imgBack.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        lnAddress.setOnClickListener(this);
        lnUserInfo.setOnClickListener(this);
        lnOrderType.setOnClickListener(this);
        lnOrderTime.setOnClickListener(this);
        lnPaymentMethod.setOnClickListener(this);
        lnOrderNow.setOnClickListener(this);
        lnOrderLater.setOnClickListener(this);
        imgOrderNow.setOnClickListener(this);
        imgOrderLate.setOnClickListener(this);
        tvSelectDateTime.setOnClickListener(this);
        imgEdit.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The chat button is hidden at once but keeps a click listener that opens the Zopim chat
        // activity. Showing it again is enough to enable chat.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });
    }

    /**
     * Fills the contact rows from the customer, starts the address fetch, and registers the
     * device's OneSignal player id with the customer when it is not already stored.
     */
    private void setData() {
        tvName.setText(customer.getFirstName() + " " + customer.getLastName());
        tvEmail.setText(customer.getEmail());
        tvPhone.setText(customer.getPhone());

        // Asynchronous. The address section updates when the fetch returns, and that callback also
        // dismisses the progress dialog still open from the payment-method step.
        findAddressList();

        // Reads the flag from activity.company rather than this.company, so both must agree for
        // the OneSignal setup in onCreate and this registration to match.
        if (activity.company.isClientSendPushNotification()) {
            boolean isPlayerIDExist = false;
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            if (status != null) {
                // The subscription status is read from OneSignal each time. A null user id is
                // compared null-safely below.
                final String playerId = status.getSubscriptionStatus().getUserId();

                Collection<OneSignalCredentials> oneSignalCredentialses = customer.getOneSignalCredentials();
                if (oneSignalCredentialses != null) {
                    for (OneSignalCredentials oneSignalCredentials : oneSignalCredentialses) {
                        // Null-safe: the player id stays null while OneSignal is not registered.
                        if (java.util.Objects.equals(oneSignalCredentials.getPlayerID(), playerId)) {
                            isPlayerIDExist = true;
                            break;
                        }
                    }
                }

                // Only an id that is not yet in the customer's list is posted. The result of that
                // call is ignored, so the local customer object is not updated with the new entry.
                if (!isPlayerIDExist) {
                    OneSignalCredentials oneSignalCredentials = new OneSignalCredentials();
                    oneSignalCredentials.setPlayerID(playerId);
                    oneSignalCredentials.setCustomerID(customer.getId());
                    createOneSignalCredentials(oneSignalCredentials);
                }
            }
        }
    }

    /**
     * Loads up to 20 addresses for the customer, then stores them on both customer objects and in
     * shared preferences before refreshing the address section.
     */
    private void findAddressList() {
        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... params) {
                try {
                    // Page 0 with size 20. A customer with more addresses sees only the first 20.
                    return addressService.findAddresses(0, 20, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                if (addresses != null) {
                    // Dismisses whichever progress dialog mProgressBar points to now. That is
                    // normally the one opened by getServicesWithOrderType, whose chain reaches
                    // this fetch through setData.
                    cancelProgressDialog();
                    // Both the dialog's customer and the activity's customer get the same
                    // collection, and the activity copy is saved as JSON. setAddress reads
                    // activity.customer, so the order of these lines matters.
                    customer.setAddresses(addresses);
                    activity.customer.setAddresses(addresses);
                    saveSharedPreferences(activity.customer);
                    if (customer.getAddresses() != null && customer.getAddresses().size() > 0) {
                        // Selects the first address. When there are none, the section falls back
                        // to an "add new address" prompt with bold text.
                        setAddress(0);
                    } else {
                        tvDeliveryAddress.setText(activity.getResources().getString(R.string.add_new_address));
                        tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
                        imgDisclosureAddress.setVisibility(View.VISIBLE);
                        lnDetailAddress.setVisibility(View.GONE);
                    }
                } else {
                    cancelProgressDialog();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * The result is ignored. A failing call is caught and logged here, and is not reported to the
     * user.
     */
    private void createOneSignalCredentials(final OneSignalCredentials oneSignalCredentials) {
        final OneSignalCredentialsService oneSignalCredentialsService = new OneSignalCredentialsService();
        oneSignalCredentialsService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, OneSignalCredentials>() {
            @Override
            protected OneSignalCredentials doInBackground(Void... params) {
                try {
                    return oneSignalCredentialsService.createOneSignalCredentials(oneSignalCredentials);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(OneSignalCredentials results) {

            }
        }.execute();
    }

    /**
     * Builds one row per order-type label, each holding a text view and a radio button. Tapping
     * either part selects that type, clears the other radios, and fetches that type's services and
     * payment methods.
     */
    private void setUIOrderTypes() {
        // Clearing first keeps the rows from piling up if this method runs again after a new
        // service fetch.
        lnOrderType.removeAllViews();
        final Collection<RadioButton> radios = new LinkedList<>();
        for (int i = 0; i < strOrderTypes.length; i++) {
            final int index = i;
            LinearLayout.LayoutParams layoutParamsOrderType = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Util.toDp converts the 10-unit margin for the screen density, so the spacing matches
            // the XML layouts.
            layoutParamsOrderType.setMargins(Util.toDp(activity, 10), 0, Util.toDp(activity, 10), 0);
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(layoutParamsOrderType);
            linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            // The row and its radio both get the label index as view id. The click handlers find
            // the matching radio by comparing ids, which are unique only within this container.
            linearLayout.setId(index);
            linearLayout.setPadding(0, 0, 0, Util.toDp(activity, 10));

            LinearLayout.LayoutParams paramsTvDelivery = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            LinearLayout.LayoutParams layoutParamsRadioOrderType = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            TextView tvDeliveryType = new TextView(activity);
            tvDeliveryType.setLayoutParams(paramsTvDelivery);
            tvDeliveryType.setPadding(Util.toDp(activity, 10), 0, Util.toDp(activity, 10), 0);
            tvDeliveryType.setText("" + strOrderTypes[index]);
            tvDeliveryType.setTextSize(16);
            tvDeliveryType.setTextColor(activity.getResources().getColor(R.color.black));

            final AppCompatRadioButton rd = new AppCompatRadioButton(activity);
            rd.setLayoutParams(layoutParamsRadioOrderType);
            rd.setId(index);
            rd.setGravity(Gravity.CENTER);

            // The collection keeps the insertion order, so position i in the array view below is
            // the radio whose id is i.
            radios.add(rd);

            linearLayout.addView(tvDeliveryType);
            linearLayout.addView(rd);
            lnOrderType.addView(linearLayout);

            // A tap on the row behaves like a tap on the radio. Both listeners run the same loop,
            // which checks the tapped radio, unchecks the others and updates orderType.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    for (int i = 0; i < radios.size(); i++) {
                        // toArray is called once per iteration, so the loop costs quadratic time
                        // in the number of rows. With only four possible types this stays small.
                        RadioButton radioButton = (RadioButton) radios.toArray()[i];
                        if (radioButton.getId() == id) {
                            radioButton.setChecked(true);
                            // orderType becomes the localized label. The code for the request is
                            // worked out just below.
                            orderType = strOrderTypes[i];

                            // Maps the label back to a code. Anything that is not the collection
                            // label first defaults to DELIVERY, and the curb-side and catering
                            // checks then override it. For example, the curb-side label goes
                            // COLLECTION? no, then DELIVERY, then CURB-SIDE.
                            String orderTypes;
                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
                                orderTypes = "COLLECTION";
                            } else {
                                orderTypes = "DELIVERY";
                            }

                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
                                orderTypes = "CURB-SIDE";
                            }

                            if (orderType.equals(getResources().getString(R.string.storeinfo_catering))) {
                                orderTypes = "CATERING";
                            }

                            // Each tap starts a new fetch with its own progress dialog, even when
                            // the same type is tapped again.
                            getServicesWithOrderType(orderTypes);

                        } else {
                            radioButton.setChecked(false);
                        }
                    }
                }
            });
            // Needed because the radio consumes its own clicks, so a tap on it never reaches the
            // row listener. The logic is the same as the row's.
            rd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    for (int i = 0; i < radios.size(); i++) {
                        RadioButton radioButton = (RadioButton) radios.toArray()[i];
                        if (radioButton.getId() == id) {
                            radioButton.setChecked(true);
                            orderType = strOrderTypes[i];

                            String orderTypes;
                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
                                orderTypes = "COLLECTION";
                            } else {
                                orderTypes = "DELIVERY";
                            }

                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
                                orderTypes = "CURB-SIDE";
                            }

                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
                                orderTypes = "CATERING";
                            }

                            getServicesWithOrderType(orderTypes);

                        } else {
                            radioButton.setChecked(false);
                        }
                    }
                }
            });
        }

        // Auto-selects the first type with performClick, which starts the fetch chain without user
        // input. With no rows nothing is selected, and the screen stays without payment methods or
        // times.
        if (radios.size() > 0) {
            ((RadioButton) radios.toArray()[0]).performClick();
        }
    }

    /**
     * Adjusts the form for the chosen type, builds the order-time label, then refreshes the
     * order-time section and the contact and address data.
     */
    private void getOrderTimes() {
        // Collection and curb-side hide the address row and instructions. Delivery and catering
        // keep them visible, since those two types need an address.
        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection)) || orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
            lnAddress.setVisibility(View.GONE);
            edtInstructions.setVisibility(View.GONE);
        } else {
            lnAddress.setVisibility(View.VISIBLE);
            edtInstructions.setVisibility(View.VISIBLE);
        }

        // For the GROCERYPORTAL company type the instructions field stays hidden even for
        // delivery.
        if (company.getCompanyType().equals("GROCERYPORTAL")) {
            edtInstructions.setVisibility(View.GONE);
        }

        // getOrderTime returns at most one label, for the first service whose code matches. The
        // array can also be empty.
        ArrayList<String> orderTime = getOrderTime(orderType);
        strOrderTime = new String[orderTime.size()];
        for (int i = 0; i < orderTime.size(); i++) {
            strOrderTime[i] = orderTime.get(i);
        }

        // setUIOrderTimes must run before setData, because it resets the pre-order choice and the
        // radio state that the rest of the flow reads.
        setUIOrderTimes();
        setData();
    }

    /**
     * Resets the order-time section for the current type. It picks the ASAP label, shows or hides
     * the now, later and closed rows based on the first active matching service, and clears any
     * earlier pre-order choice.
     */
    private void setUIOrderTimes() {

        // With an empty list orderTime keeps its previous value. The label below then shows that
        // value, or the text null on first use.
        if (strOrderTime.length > 0) {
            orderTime = strOrderTime[0];
        }

        // "Order now" is the default here. setOrderingStatuses may then flip it to "later" when
        // only pre-ordering is possible.
        rdOrderNow.setChecked(true);
        rdOrderLate.setChecked(false);

        String orderTypes;
        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
            orderTypes = "COLLECTION";
        } else {
            orderTypes = "DELIVERY";
        }

        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
            orderTypes = "CURB-SIDE";
        }

        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
            orderTypes = "CATERING";
        }

        // Only the first active service with the matching code decides the statuses. When none
        // matches, the previous visibility and isClosedOrderTime stay as they were.
        for (Service service : services) {
            if (service.isActive()) {
                if (service.getOrderType().equals(orderTypes)) {
                    setOrderingStatuses(service);
                    break;
                }
            }
        }

        // A new type or a refreshed list invalidates any chosen session and slot, so checkout
        // cannot carry over a slot booked for another type.
        positionChooseDate = null;
        positionChooseTime = null;
        preOrderTimeSlotChoose = null;
        preOrderSessionChoose = null;

        tvOrderNow.setText(activity.getResources().getString(R.string.order_now) + " - " + orderTime);
        tvOrderLate.setText(activity.getResources().getString(R.string.order_for_late));
    }

    /**
     * Decides which order-time rows to show for one service. "Now" needs the service to be active,
     * serving now and allowing orders for now. "Later" uses the same pre-ordering rule as
     * getOrderTypes. When neither holds, the section shows as closed.
     */
    private void setOrderingStatuses(Service service) {
        boolean orderingNow = false;
        boolean orderingLater = false;
        isClosedOrderTime = false;

        if (service.isActive()) {
            // This is stricter than getOrderTypes, which lists a type whenever it is serving now.
            // A type can therefore appear in the list and still show as closed here when
            // getOrderForNow is false and pre-ordering is off.
            if (service.isServingNow() && service.getOrderForNow()) {
                orderingNow = true;
            }
            if (service.getHasPreOrdering()) {
                orderingLater = service.getHasPreOrderSettings() || service.isServingNow();
            }
        }

        if (orderingNow && orderingLater) {
            lnOrderNow.setVisibility(View.VISIBLE);
            lnOrderLater.setVisibility(View.VISIBLE);
            lnClosed.setVisibility(View.GONE);
            rdOrderNow.setChecked(true);
            rdOrderLate.setChecked(false);
            // Both options are offered, so the first tap on "later" must open the date picker.
            firstChooseOrderLater = true;
            tvSelectDateTime.setVisibility(View.GONE);
            imgEdit.setVisibility(View.GONE);
        } else if (orderingNow) {
            lnOrderNow.setVisibility(View.VISIBLE);
            lnOrderLater.setVisibility(View.GONE);
            lnClosed.setVisibility(View.GONE);
            rdOrderNow.setChecked(true);
            rdOrderLate.setChecked(false);
            tvSelectDateTime.setVisibility(View.GONE);
            imgEdit.setVisibility(View.GONE);
        } else if (orderingLater) {
            lnOrderNow.setVisibility(View.GONE);
            lnOrderLater.setVisibility(View.VISIBLE);
            lnClosed.setVisibility(View.GONE);
            rdOrderNow.setChecked(false);
            rdOrderLate.setChecked(true);
            tvSelectDateTime.setVisibility(View.VISIBLE);
            imgEdit.setVisibility(View.GONE);
            // Only later ordering is possible, so "later" is pre-checked and the select-date link
            // is shown. Tapping the row then just keeps the radio checked, and the picker opens
            // from tvSelectDateTime.
            firstChooseOrderLater = false;
        } else {
            // This flag is cleared each time statuses are set for a type. While the selected type
            // shows as closed, handleProcessCheckOut refuses checkout.
            isClosedOrderTime = true;
            lnOrderNow.setVisibility(View.GONE);
            lnOrderLater.setVisibility(View.GONE);
            lnClosed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refetches the branch's services filtered to one order-type code, then passes them on to load
     * that type's payment methods.
     */
    private void getServicesWithOrderType(final String orderType) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Service>>() {
            @Override
            protected Collection<Service> doInBackground(Void... params) {
                try {
                    // Same page 0 and size 10 as the first fetch, but filtered to the code, so
                    // services holds only this type's entries from here on.
                    return serviceService.findServices(0, 10, branch.getId(), orderType, branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Service> results) {
                if (results != null) {
                    // The progress dialog stays open through the payment-method fetch and is
                    // dismissed by findAddressList's callback.
                    getPaymentMethodsFromOrderType(results, orderType);
                } else {
                    cancelProgressDialog();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Stores the filtered services, then loads the branch's payment methods for the code. Only
     * enabled methods on channel 0 or 3 are kept, before the payment rows and the order-time
     * section are built.
     */
    private void getPaymentMethodsFromOrderType(Collection<Service> servicesLT, final String strOrderType) {
        this.services = servicesLT;
        final PaymentMethodService paymentMethodService = new PaymentMethodService();
        paymentMethodService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<PaymentMethod>>() {
            @Override
            protected Collection<PaymentMethod> doInBackground(Void... params) {
                try {
                    // Only the branch id and order-type code are given. The other two filters are
                    // left null.
                    return paymentMethodService.findPaymentMethods(branch.getId(), null, strOrderType, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<PaymentMethod> results) {
                if (results != null) {
                    Collection<PaymentMethod> paymentMethods = new LinkedList<>();
                    for (PaymentMethod paymentMethod : results) {
                        // Both conditions must hold. A disabled method is dropped even on a
                        // matching channel.
                        if (paymentMethod.getStatus().equals("ENABLED")) {
                            if (paymentMethod.getChannel() == 0 || paymentMethod.getChannel() == 3) {
                                paymentMethods.add(paymentMethod);
                            }
                        }
                    }

                    // Payment rows come first, so a default payment label exists before
                    // getOrderTimes calls setData and the address fetch.
                    setPaymentMethods(paymentMethods);
                    getOrderTimes();
                } else {
                    cancelProgressDialog();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Converts payment types to display labels, index for index with the filtered methods. A type
     * outside the five handled here leaves its slot null.
     */
    private void setPaymentMethods(Collection<PaymentMethod> paymentMethods) {
        strPaymentMethods = new String[paymentMethods.size()];
        for (int i = 0; i < paymentMethods.size(); i++) {
            PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
            if (paymentMethod.getPaymentType().equals("CASH")) {
                strPaymentMethods[i] = activity.getResources().getString(R.string.cash);
            }
            if (paymentMethod.getPaymentType().equals("CARD")) {
                strPaymentMethods[i] = activity.getResources().getString(R.string.card);
            }
            if (paymentMethod.getPaymentType().equals("MPESA")) {
                strPaymentMethods[i] = activity.getResources().getString(R.string.mpesa);
            }
            if (paymentMethod.getPaymentType().equals("PAYPAL")) {
                // PAYPAL stays as the literal code, not a resource string. That is why later
                // mappings compare paymentMethods with "PAYPAL" directly.
                strPaymentMethods[i] = "PAYPAL";
            }
            if (paymentMethod.getPaymentType().equals("CARDTERMINAL")) {
                strPaymentMethods[i] = activity.getResources().getString(R.string.card_terminal);
            }
        }

        setUIPaymentTypes();
    }

    /**
     * Shows the order-time section and builds one row per payment label, with the same
     * row-and-radio pattern as the order types. The first row is auto-selected.
     */
    private void setUIPaymentTypes() {
        // The order-time section becomes visible only once payment methods have loaded for a type.
        lnOrderTime.setVisibility(View.VISIBLE);
        lnPaymentMethod.removeAllViews();
        final Collection<RadioButton> radios = new LinkedList<>();
        for (int i = 0; i < strPaymentMethods.length; i++) {
            final int index = i;
            LinearLayout.LayoutParams layoutParamsPaymentMethod = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsPaymentMethod.setMargins(Util.toDp(activity, 10), 0, Util.toDp(activity, 10), 0);
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(layoutParamsPaymentMethod);
            linearLayout.setPadding(0, 0, 0, Util.toDp(activity, 10));
            linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            linearLayout.setId(index);

            LinearLayout.LayoutParams paramsTvCash = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            LinearLayout.LayoutParams layoutParamsRadioPayment = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            TextView tvDeliveryType = new TextView(activity);
            tvDeliveryType.setLayoutParams(paramsTvCash);
            tvDeliveryType.setPadding(Util.toDp(activity, 10), 0, Util.toDp(activity, 10), 0);
            tvDeliveryType.setText("" + strPaymentMethods[index]);
            tvDeliveryType.setTextSize(16);
            tvDeliveryType.setTextColor(activity.getResources().getColor(R.color.black));

            final AppCompatRadioButton rd = new AppCompatRadioButton(activity);
            rd.setLayoutParams(layoutParamsRadioPayment);
            rd.setId(index);
            rd.setGravity(Gravity.CENTER);

            radios.add(rd);

            linearLayout.addView(tvDeliveryType);
            linearLayout.addView(rd);
            lnPaymentMethod.addView(linearLayout);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    for (int i = 0; i < radios.size(); i++) {
                        RadioButton radioButton = (RadioButton) radios.toArray()[i];
                        if (radioButton.getId() == id) {
                            radioButton.setChecked(true);
                            // paymentMethods takes the localized label. The card-terminal label
                            // also shows an extra message, which is hidden again for any other
                            // choice.
                            paymentMethods = strPaymentMethods[i];
                            if (activity.getResources().getString(R.string.card_terminal).equals(paymentMethods)) {
                                tvMessageCardTerminal.setVisibility(View.VISIBLE);
                            } else {
                                tvMessageCardTerminal.setVisibility(View.GONE);
                            }
                        } else {
                            radioButton.setChecked(false);
                        }
                    }
                }
            });
            rd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    for (int i = 0; i < radios.size(); i++) {
                        RadioButton radioButton = (RadioButton) radios.toArray()[i];
                        if (radioButton.getId() == id) {
                            radioButton.setChecked(true);
                            paymentMethods = strPaymentMethods[i];
                            if (activity.getResources().getString(R.string.card_terminal).equals(paymentMethods)) {
                                tvMessageCardTerminal.setVisibility(View.VISIBLE);
                            } else {
                                tvMessageCardTerminal.setVisibility(View.GONE);
                            }
                        } else {
                            radioButton.setChecked(false);
                        }
                    }
                }
            });
        }

        // Auto-clicking the first radio sets paymentMethods. With no enabled methods it stays as
        // it was, null at first, and creatCustomerOrder then shows the "select payment method"
        // alert.
        if (radios.size() > 0) {
            ((RadioButton) radios.toArray()[0]).performClick();
        }
    }

    /**
     * Builds the ASAP label for the first service whose code matches the label's type. It returns
     * an empty list when no service matches.
     */
    private ArrayList<String> getOrderTime(String strOrderType) {
        ArrayList<String> listTime = new ArrayList<>();

        String orderTypes;
        if (strOrderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
            orderTypes = "COLLECTION";
        } else {
            orderTypes = "DELIVERY";
        }

        if (strOrderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
            orderTypes = "CURB-SIDE";
        }

        if (strOrderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
            orderTypes = "CATERING";
        }

        int orderTime = 0;

        DecimalFormat formatter = new DecimalFormat("00");

        for (Service service : services) {
            if (service.getOrderType().equals(orderTypes)) {
                orderTime = service.getOrderTime();

                Date date = new Date();
                GregorianCalendar gc = new GregorianCalendar();
                Calendar calendar = Calendar.getInstance();
                int year = gc.get(Calendar.YEAR);
                int month = gc.get(Calendar.MONTH);
                int day = gc.get(Calendar.DATE);
                int hour = gc.get(Calendar.HOUR_OF_DAY);
                int mins = gc.get(Calendar.MINUTE);

                // Rounds the current minute up to the next multiple of five, counted in fives. For
                // example, minute 7 gives ceil(1.4)=2, and 2*5 plus a 30-minute lead time gives
                // minute 40.
                mins = (int) Math.ceil(mins / 5f);

                mins = (int) (orderTime + (mins * 5));

                GregorianCalendar gc2 = new GregorianCalendar();
                // GregorianCalendar is lenient by default, so a minute value past 59 rolls into
                // the next hour. At 14:52 with 30 minutes of lead time, 55+30=85 becomes 15:25.
                gc2.set(year, month, day, hour, mins, 0);

                hour = gc2.get(Calendar.HOUR_OF_DAY);
                mins = gc2.get(Calendar.MINUTE);

                // The label combines the asap_around text, the service's order time and the
                // minutes text. creatCustomerOrder later replaces those two resource strings with
                // fixed English words.
                listTime.add(activity.getResources().getString(R.string.asap_around) + " " + orderTime + " " + activity.getResources().getString(R.string.minutes));
                break;
            }
        }

        return listTime;
    }

    /**
     * Dispatches clicks by view identity. It covers back, continue, the address and contact rows,
     * and the now and later rows with their icons, links and edit button.
     */
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnContinue) {
            // Continue first rechecks that the selected type is served right now, using a fresh
            // service fetch.
            checkBranchOpen(branch);
        } else if (v == lnAddress) {
            // With saved addresses the address book opens at the current index. With none, or a
            // null list, the activity's add-address screen opens.
            if (customer.getAddresses() != null) {
                if (customer.getAddresses().size() > 0) {
                    new AddressBookDialog(customer.getAddresses(), positionSelect).show(getChildFragmentManager(), "");
                } else {
                    activity.openAddNewAddress();
                }
            } else {
                activity.openAddNewAddress();
            }
        } else if (v == lnUserInfo) {
            // Opens the contact editor as a child dialog with the same customer object, so edits
            // it makes are visible here.
            new UserInfoDialog(customer).show(getChildFragmentManager(), "");
        } else if (v != lnOrderLater && v != imgOrderLate) {
            if (v == lnOrderNow || v == imgOrderNow) {
                rdOrderNow.setChecked(true);
                rdOrderLate.setChecked(false);
                // Choosing "now" drops any pre-order choice. A slot that was booked on the server
                // is not released here.
                positionChooseTime = null;
                positionChooseDate = null;
                preOrderSessionChoose = null;
                preOrderTimeSlotChoose = null;
            } else if (v == tvSelectDateTime) {
                // Both the link and the edit icon reload the pre-order sessions and reopen the
                // date picker.
                getPreOrderingTimes();
            } else if (v == imgEdit) {
                getPreOrderingTimes();
            }
        } else {
            // The first tap on "later" opens the picker. After that the tap only switches the
            // radios and keeps the earlier session and slot.
            if (firstChooseOrderLater) {
                getPreOrderingTimes();
            } else {
                rdOrderNow.setChecked(false);
                rdOrderLate.setChecked(true);
            }
        }
    }

    /**
     * Fetches the services of the selected type and passes them to setOpenStatuses. With no type
     * selected it goes straight to the closed message.
     */
    private void checkBranchOpen(final Branch branch) {
        if (orderType != null) {

            String strOrderType;
            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
                strOrderType = "COLLECTION";
            } else {
                strOrderType = "DELIVERY";
            }

            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
                strOrderType = "CURB-SIDE";
            }

            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
                strOrderType = "CATERING";
            }

            // The anonymous AsyncTask can only capture effectively final locals, so the computed
            // code is copied here.
            final String finalStrOrderType = strOrderType;

            mProgressBar = new ProgressDialog(getActivity());
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
            final ServiceService serviceService = new ServiceService();
            serviceService.setRestTemplate(new RestTemplate());
            new AsyncTask<Void, Void, Collection<Service>>() {
                @Override
                protected Collection<Service> doInBackground(Void... params) {
                    try {
                        return serviceService.findServices(0, 10, branch.getId(), finalStrOrderType, branch.getTimeZone());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Collection<Service> results) {
                    if (results != null) {
                        // The progress dialog opened here stays up through the rest of the
                        // checkout chain until some step cancels it.
                        setOpenStatuses(results);
                    } else {
                        cancelProgressDialog();
                        Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        } else {
            handleProcessCheckOut(false);
        }
    }

    /**
     * Treats the type as open when any active service is serving now or can take a pre-order.
     * Unlike setOrderingStatuses it ignores getOrderForNow.
     */
    private void setOpenStatuses(Collection<Service> results) {
        boolean orderingNow = false;
        boolean orderingLater = false;

        for (Service service : results) {
            if (service.isActive()) {
                if (service.isServingNow()) {
                    orderingNow = true;
                }
                if (service.getHasPreOrdering() && (service.getHasPreOrderSettings() || service.isServingNow())) {
                    orderingLater = true;
                }
            }
        }

        // Both "now" and "later" availability lead to the same call. The now-or-later choice
        // itself is checked later, in creatCustomerOrder.
        if (orderingNow) {
            handleProcessCheckOut(true);
        } else if (orderingLater) {
            handleProcessCheckOut(true);
        } else {
            handleProcessCheckOut(false);
        }
    }

    /**
     * Gates the start of the order. It needs the branch open, the time section not closed and a
     * selected type. Collection and curb-side go on at once, while delivery and catering need a
     * saved address, with coordinates for map-based zone types.
     */
    private void handleProcessCheckOut(Boolean isOpen) {
        // isOpen is a Boolean and is unboxed here. All callers pass a literal, so it is never
        // null.
        if (isOpen && !isClosedOrderTime) {

            if (this.orderType != null) {

                if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))
                        || orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {

                    continueCheckOut();

                } else {

                    // This branch covers delivery and catering, and both need at least one saved
                    // address before an order is built.
                    if (customer.getAddresses() != null) {

                        if (customer.getAddresses().size() > 0) {
                            // These four zone types are matched by location on the server, so the
                            // selected address must carry a non-empty coordinates field.
                            if (company.getDeliveryZoneType().equals("CITYPOLYGON")
                                    || company.getDeliveryZoneType().equals("POLYGON")
                                    || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                                    || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                                boolean isAddCoordinate = false;
                                // address is the one chosen through setAddress. It is set only
                                // after the address fetch has found at least one address.
                                if (address.getAddressFields() != null) {
                                    for (AddressField addressField : address.getAddressFields()) {
                                        if (addressField.getFieldName().toLowerCase().equals("coordinates") && !addressField.getFieldValue().equals("")) {
                                            isAddCoordinate = true;
                                            break;
                                        }
                                    }
                                }
                                if (isAddCoordinate) {
                                    continueCheckOut();
                                } else {
                                    cancelProgressDialog();
                                    // Without coordinates the order stops, and an alert asks for
                                    // an address with a location.
                                    showAllergy();
                                }
                            } else {
                                continueCheckOut();
                            }

                        } else {
                            cancelProgressDialog();
                            Toast.makeText(activity, activity.getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                            activity.openAddNewAddress();

                        }

                    } else {
                        cancelProgressDialog();
                        Toast.makeText(activity, activity.getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                        activity.openAddNewAddress();
                    }
                }

            } else {
                cancelProgressDialog();
                Toast.makeText(activity, activity.getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            }
        } else if (orderType != null && !isClosedOrderTime) {
            cancelProgressDialog();
            Toast.makeText(activity, activity.getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
        } else {
            cancelProgressDialog();
            Toast.makeText(activity, activity.getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels only the dialog mProgressBar points to now. Each new request replaces that
     * reference, so an older dialog that is still showing would no longer be reachable from here.
     */
    private void cancelProgressDialog() {
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.cancel();
        }
    }

    /**
     * Loads the pre-order sessions for the selected type and opens the date picker. Each type has
     * its own service call.
     */
    private void getPreOrderingTimes() {
        String strOrderType;
        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
            strOrderType = "COLLECTION";
        } else {
            strOrderType = "DELIVERY";
        }

        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
            strOrderType = "CURB-SIDE";
        }

        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
            strOrderType = "CATERING";
        }

        final String finalStrOrderType = strOrderType;

        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final PreOrderingService preOrderingService = new PreOrderingService();
        preOrderingService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<PreOrderSession>>() {
            @Override
            protected Collection<PreOrderSession> doInBackground(Void... params) {
                try {
                    if (finalStrOrderType.equals("DELIVERY")) {
                        // Sends only the language part of languageCountry, for example "en" from
                        // "en_GB". split returns the whole string when it has no underscore.
                        return preOrderingService.getDeliveryPreOrderingTimes(branch.getId(), activity.languageCountry.split("_")[0]);
                    } else if (finalStrOrderType.equals("COLLECTION")) {
                        return preOrderingService.getCollectionPreOrderingTimes(branch.getId(), activity.languageCountry.split("_")[0]);
                    } else if (finalStrOrderType.equals("CURB-SIDE")) {
                        return preOrderingService.getCurbsidePreOrderingTimes(branch.getId(), activity.languageCountry.split("_")[0]);
                    } else if (finalStrOrderType.equals("CATERING")) {
                        return preOrderingService.getCateringPreOrderingTimes(branch.getId(), activity.languageCountry.split("_")[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // Reached only if the code matches none of the four types, and it is treated like
                // a failed request.
                return null;
            }

            @Override
            protected void onPostExecute(Collection<PreOrderSession> results) {
                // Dismissed before the result is checked, so both success and failure leave no
                // spinner behind.
                cancelProgressDialog();
                if (results != null) {
                    Collection<String> dayDates = new LinkedList<String>();
                    for (PreOrderSession preOrderSession : results) {
                        dayDates.add(preOrderSession.getDate());
                    }

                    // The sessions go to the picker in iteration order. The date adapter's
                    // positions index into this same order.
                    showDialogPickerDate(results);
                } else {
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Tells the user the selected address has no coordinates. OK only closes the alert, and the
     * checkout stays stopped.
     */
    private void showAllergy() {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getString(R.string.alert_no_coordinate))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Checks the connection through CheckConnectInternet before any order request. Without one it
     * shows a toast and dismisses the progress dialog.
     */
    private void continueCheckOut() {
        if (checkConnectInternet.checkMobileInternetConnect()) {
            insertNewTransaction();
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            cancelProgressDialog();
        }
    }

    /**
     * Asks the server for a new transaction id in the branch's time zone, then builds the order
     * with it.
     */
    private void insertNewTransaction() {
        final TransIDService transIDService = new TransIDService();
        transIDService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return transIDService.insertNewTransaction(branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    // The id comes back with JSON quotes around it. All double quotes are
                    // stripped, so a body such as "\"abc\"" becomes abc.
                    creatCustomerOrder(result.replace("\"", ""));
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * Builds the order from the screen's choices. That covers the address snapshot for delivery
     * and catering, amounts, contact data, type, payment, promo code and order time. It stops with
     * an alert when no payment is chosen, or with a toast when "later" has no slot.
     */
    private void creatCustomerOrder(String transId) {
        final CustomerOrder object = new CustomerOrder();
        // Catering goes through this branch as well as delivery, so catering orders also carry the
        // address snapshot.
        if (!orderType.equals(activity.getResources().getString(R.string.storeinfo_collection)) && !orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
            CustomerOrderAddress customerOrderAddress = new CustomerOrderAddress();
            customerOrderAddress.setId(address.getId());
            Collection<CustomerOrderAddressField> customerOrderAddressFields = new LinkedList<>();
            // Copies fields in the company's rule order, taking for each rule the first address
            // field with exactly the same name. Rules with no matching field add nothing.
            for (AddressFieldRule addressFieldRule : company.getAddressFieldRules()) {
                for (AddressField addressField : address.getAddressFields()) {
                    if (addressFieldRule.getFieldName().equals(addressField.getFieldName())) {
                        CustomerOrderAddressField customerOrderAddressField = new CustomerOrderAddressField();
                        customerOrderAddressField.setFieldName(addressField.getFieldName());
                        // Null and whitespace-only values are sent as an empty string. Other
                        // values are sent untrimmed.
                        customerOrderAddressField.setFieldValue(addressField.getFieldValue() != null && !addressField.getFieldValue().trim().equals("") ? addressField.getFieldValue() : "");
                        customerOrderAddressField.setLabel(addressField.getLabel());
                        customerOrderAddressFields.add(customerOrderAddressField);
                        break;
                    }
                }
            }
            customerOrderAddress.setCustomerOrderAddressFields(customerOrderAddressFields);
            object.setCustomerOrderAddress(customerOrderAddress);
        }

        object.setCustomerId(customer.getId());
        object.setBranchId(branch.getId());
        // amount and subTotal both start at the cart value. Later steps add the delivery charge
        // and surcharge to subTotal and subtract discounts, while amount stays the food value.
        object.setAmount(shoppingCart.getValue());
        object.setSubTotal(shoppingCart.getValue());
        object.setOrderStatus("PENDING");
        object.setTransId(transId);

        // Copies the branch's fax, SMS and phone notification flags onto the order.
        setCustomerOrderSendSettings(object, branch);

        object.setCustomerPhone(customer.getPhone());
        object.setCustomerFirstName(customer.getFirstName());
        object.setCustomerLastName(customer.getLastName());

        object.setSpecialInstructions(edtInstructions.getText().toString());
        // May be null when no non-loopback interface address is found.
        object.setIpAddress(getLocalIpAddress());
        // A label that matches none of the four is sent as it is, so the server receives the
        // display text.
        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
            object.setOrderType("COLLECTION");
        } else if (orderType.equals(activity.getResources().getString(R.string.storeinfo_delivery))) {
            object.setOrderType("DELIVERY");
        } else {
            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
                object.setOrderType("CURB-SIDE");
            } else if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
                object.setOrderType("CATERING");
            } else {
                object.setOrderType(orderType);
            }
        }

        // paymentMethods is null only when no payment row was ever auto-selected. The chain then
        // stops with an alert whose OK closes the checkout.
        if (paymentMethods != null) {
            //payment method
            if (paymentMethods.equals(activity.getResources().getString(R.string.cash))) {
                object.setPaymentType("CASH");
            } else if (paymentMethods.equals(activity.getResources().getString(R.string.card))) {
                object.setPaymentType("CARD");
            } else if (paymentMethods.equals(activity.getResources().getString(R.string.card_terminal))) {
                object.setPaymentType("CARDTERMINAL");
            } else {
                // Any other label is sent as its own text. That includes the literal PAYPAL and
                // the localized MPESA label.
                object.setPaymentType(paymentMethods);
            }

            // Replaces the localized words with fixed text. If asap_around reads A and minutes
            // reads M, the label "A 30 M" becomes "ASAP (AROUND 30 minutes)".
            object.setOrderTime(orderTime.replace(activity.getResources().getString(R.string.asap_around), "ASAP (AROUND").replace(activity.getResources().getString(R.string.minutes), "minutes)"));
            object.setPromoCode(edtPromoCode.getText().toString());
            object.setPromoCodeDiscount(BigDecimal.ZERO);

            // The later radio's state decides the pre-order. A checked "later" with no chosen
            // session or slot ends the chain here, with a toast.
            if (rdOrderLate.isChecked()) {
                if (preOrderSessionChoose != null && preOrderTimeSlotChoose != null) {
                    object.setPreOrdered(true);
                    // Overwrites the ASAP text with the chosen date and slot, separated by a
                    // newline.
                    object.setOrderTime(preOrderSessionChoose.getDate() + "\n" + preOrderTimeSlotChoose.getTimeSlot());
                } else {
                    cancelProgressDialog();
                    Toast.makeText(getActivity(), activity.getResources().getString(R.string.alert_select_date_time), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                object.setPreOrdered(false);
            }

            // Refetches the branch before the zone and minimum checks, which then use the returned
            // branch for zone matching.
            findBranchByID(object);

        } else {
            cancelProgressDialog();
            new AlertDialog.Builder(activity)
                    .setMessage(getResources().getString(R.string.select_payment_method_null))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK closes the whole checkout dialog, not just the alert.
                            dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Builds one tax entry per branch tax whose order type matches the order's code or ALL. The
     * amount is computed from the base its tax rule names, and the list replaces any taxes already
     * on the order.
     */
    private void setCustomerOrderTaxes(CustomerOrder customerOrder) {
        BigDecimal taxAmount = BigDecimal.ZERO;
        Collection<CustomerOrderTax> customerOrderTaxes = new LinkedList<>();
        if (branch.getTaxes() != null) {
            for (Tax tax : branch.getTaxes()) {
                // Runs after delivery charge and surcharge are set on the order. Rules that add
                // them therefore read the final fee values.
                if (tax.getOrderType().equals(customerOrder.getOrderType()) || tax.getOrderType().equals(OrderType.ALL.toString())) {
                    // charge mode 2 is a percentage rate, 1 a fixed amount
                    if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD.toString())) {
                        if (tax.getChargeMode() == 2) {
                            // For example, a food amount of 20.00 at rate 0.10 gives 2.0000.
                            // BigDecimal.multiply adds the scales and does not round.
                            taxAmount = customerOrder.getAmount().multiply(tax.getRate());
                        }
                    } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_SUBTOTAL.toString())) {
                        if (tax.getChargeMode() == 2) {
                            taxAmount = customerOrder.getSubTotal().multiply(tax.getRate());
                        }
                    } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_DELIVERY_FEE.toString())) {
                        if (tax.getChargeMode() == 2) {
                            // Needs a non-null delivery charge. Every path that reaches postData
                            // sets one, to zero for types other than delivery.
                            taxAmount = customerOrder.getAmount().add(customerOrder.getDeliveryCharge()).multiply(tax.getRate());
                        }
                    } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_CARD_FEE.toString())) {
                        if (tax.getChargeMode() == 2) {
                            taxAmount = customerOrder.getAmount().add(customerOrder.getSurCharge()).multiply(tax.getRate());
                        }
                    }

                    // A fixed-amount tax uses the rate itself as the amount, whatever rule it has.
                    if (tax.getChargeMode() == 1) {
                        taxAmount = tax.getRate();
                    }

                    CustomerOrderTax customerOrderTax = new CustomerOrderTax();
                    customerOrderTax.setOrderType(customerOrder.getOrderType());
                    customerOrderTax.setTaxRule(tax.getTaxRule());
                    customerOrderTax.setTaxLabel(tax.getTaxLabel());
                    customerOrderTax.setRate(tax.getRate());
                    customerOrderTax.setTaxAmount(taxAmount);
                    customerOrderTax.setChargeMode(tax.getChargeMode());
                    customerOrderTax.setCustomerOrderId(customerOrder.getId());
                    customerOrderTaxes.add(customerOrderTax);
                }
            }
        }

        customerOrder.setCustomerOrderTaxes(customerOrderTaxes);
    }

    /**
     * Fetches the branch by id. For delivery with a map-based zone type it continues with a server
     * zone lookup by coordinates, and for everything else with the local zone check.
     */
    private void findBranchByID(final CustomerOrder customerOrder) {
        final BranchService newBranchService = new BranchService();
        newBranchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    return newBranchService.findBranchByID(false, branch.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Branch result) {
                if (result != null) {
                    // Catering and collection always take the local path, which applies the zone
                    // check only to DELIVERY.
                    if ("DELIVERY".equals(customerOrder.getOrderType()) && (company.getDeliveryZoneType().equals("CITYPOLYGON")
                            || company.getDeliveryZoneType().equals("POLYGON")
                            || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                            || company.getDeliveryZoneType().equals("RADIUS_MILES"))) {
                        checkDeliveryZones(result, customerOrder);
                    } else {
                        createBrachDeliveryZone(result, customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }

            }
        }.execute();
    }

    /**
     * Finds the saved address the order points to and its first coordinates field. When that field
     * splits into at least two comma-separated parts, it starts the server zone lookup. Otherwise
     * it reports that the area is not served.
     */
    private void checkDeliveryZones(Branch branch, CustomerOrder customerOrder) {
        boolean isAddCoordinate = false;
        if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getId() != null) {
            for (Address addr : customer.getAddresses()) {
                // Ids are compared through their text forms, so equal values match whatever their
                // boxed type.
                if (addr.getId().toString().equals(customerOrder.getCustomerOrderAddress().getId().toString())) {
                    for (AddressField addressField : addr.getAddressFields()) {
                        if (addressField.getFieldName().toLowerCase().equals("coordinates")) {
                            if (addressField.getFieldValue() != null) {
                                // Only the first two parts are passed on, as the two position
                                // parameters of the zone query.
                                String[] arr = addressField.getFieldValue().split(",");
                                if (arr != null && arr.length > 1) {
                                    findDeliveryZones(arr, branch, customerOrder);
                                    isAddCoordinate = true;
                                }
                            }
                            // Only the first coordinates field of that address is looked at, even
                            // if its value is null or too short.
                            break;
                        }
                    }
                }
            }
        }

        if (!isAddCoordinate) {
            Toast.makeText(activity, activity.getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
            cancelProgressDialog();
        }
    }

    /**
     * Asks the server for the zone containing the address position. A found zone goes through the
     * zone minimum, delivery charge and the two minimum-amount checks unless this is a re-order,
     * and then the order is posted.
     */
    private void findDeliveryZones(final String[] arr, final Branch newBranch, final CustomerOrder customerOrder) {
        final DeliveryZoneService objectService = new DeliveryZoneService();
        objectService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<DeliveryZone>>() {
            @Override
            protected Collection<DeliveryZone> doInBackground(Void... params) {
                try {
                    // Page 0 with size 1 asks for at most one zone. The zone type comes from
                    // activity.company, and all filters besides branch and position are null.
                    return objectService.findDeliveryZones(0, 1, activity.company.getDeliveryZoneType(), newBranch.getId(), null, arr[0], arr[1], null, null, null, null, null, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> results) {
                if (results != null) {
                    deliveryZone = null;
                    if (results.size() > 0) {
                        // The deliveryZone field stays null when the server returns no zone.
                        deliveryZone = (DeliveryZone) results.toArray()[0];
                    }
                    if (deliveryZone != null) {
                        if (!isReOrder) {
                            // Compares the cart value with the zone minimum. An equal value
                            // passes.
                            if (!validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZone)) {
                                BigDecimal freeAmount = BigDecimal.ZERO;
                                BigDecimal minimumAmount = deliveryZone.getMinimumDelivery();
                                String stringFreeAmount = Util.convertStringCurrencyFomatter(activity, activity.company, minimumAmount);

                                Toast.makeText(activity, activity.getResources().getString(R.string.value_minimum_is) + " " + stringFreeAmount, Toast.LENGTH_SHORT).show();
                                cancelProgressDialog();
                                return;
                            }
                        }

                        if ("DELIVERY".equals(customerOrder.getOrderType())) {
                            // The zone fee depends on the cart value compared with the zone's
                            // free-delivery threshold.
                            BigDecimal deliveryCharge = getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZone);
                            customerOrder.setDeliveryCharge(deliveryCharge);
                            // The delivery charge is added on top of the subtotal, which until now
                            // equals the cart value.
                            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
                        } else {
                            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
                        }

                        if (!isReOrder) {
                            // The zone minimum by the address postcode's outward code comes first.
                            // After that comes the minimum for the payment method and order type.
                            if (validateMinimumAmountPaymentMethod(shoppingCart.getValue(), customerOrder).compareTo(BigDecimal.ZERO) > 0) {
                                Toast.makeText(activity, "The minimum food order value is " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                                cancelProgressDialog();
                                return;
                            }

                            String order = "DELIVERY";
                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
                                order = "COLLECTION";
                            }

                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
                                order = "CURB-SIDE";
                            }

                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
                                order = "CATERING";
                            }

                            String payment = "CARD";
                            // Maps the payment label to a code. The card and card-terminal labels
                            // and their literal codes map directly, MPESA and PAYPAL only by
                            // literal, and anything else counts as CASH.
                            if (paymentMethods.equals("CARD") || paymentMethods.equals(activity.getResources().getString(R.string.card))) {
                                payment = "CARD";
                            } else if (paymentMethods.equals("MPESA")) {
                                payment = "MPESA";
                            } else if (paymentMethods.equals("PAYPAL")) {
                                payment = "PAYPAL";
                            } else if (paymentMethods.equals("CARDTERMINAL") || paymentMethods.equals(activity.getResources().getString(R.string.card_terminal))) {
                                payment = "CARDTERMINAL";
                            } else {
                                payment = "CASH";
                            }

                            // Uses this.branch's payment methods, not the branch just fetched, to
                            // find the minimum for this type and payment.
                            BigDecimal minimumAmount = validateMinimumAmountPaymentMethod(shoppingCart.getValue(), order, payment);
                            if (minimumAmount.compareTo(BigDecimal.ZERO) > 0) {
                                String stringFreeAmount = "The minimum order amount for " + payment + " and " + order + " is "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, minimumAmount);
                                Toast.makeText(activity, stringFreeAmount, Toast.LENGTH_SHORT).show();
                                cancelProgressDialog();
                                return;
                            }
                            postData(customerOrder);
                        } else {
                            postData(customerOrder);
                        }
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }

            }
        }.execute();
    }

    /**
     * Checks an order against the branch's own zone list and minimums. For delivery it needs a
     * matching zone and the zone minimum. The other types need a cart worth more than zero. It
     * then sets the delivery charge, checks the payment-method minimum unless this is a re-order,
     * and posts.
     */
    private void createBrachDeliveryZone(Branch branch, CustomerOrder customerOrder) {
        if ("DELIVERY".equals(customerOrder.getOrderType())) {
            DeliveryZone deliveryZone = findDeliveryZoneByBranch(activity.company, branch, customerOrder);
            if (deliveryZone == null) {
                // Spaces are removed and case is ignored, so a value like "City Area" still
                // matches CITYAREA. The message names what failed to match.
                if (activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                } else if (activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.dont_deliver_to_zipcode), Toast.LENGTH_SHORT).show();
                } else if (activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.dont_deliver_to_zipcode2), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                }
                cancelProgressDialog();
                return;
            }

            if (!isReOrder) {
                if (!validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZone)) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.value_minimum_is) + " " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                    return;
                }
            }
        }

        // These types need a positive cart value. The toast calls the cart empty even though only
        // its value is checked.
        if ("COLLECTION".equals(customerOrder.getOrderType()) || "CURB-SIDE".equals(customerOrder.getOrderType()) || "CATERING".equals(customerOrder.getOrderType())) {
            if (!validateMinimumCollection(shoppingCart)) {
                Toast.makeText(activity, "Your shopping cart is empty.", Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
                return;
            }
        }

        if ("DELIVERY".equals(customerOrder.getOrderType())) {
            // Looked up a second time, and the first check has already made sure that a zone
            // exists for delivery.
            DeliveryZone deliveryZone = findDeliveryZoneByBranch(activity.company, branch, customerOrder);
            BigDecimal deliveryCharge = getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZone);
            customerOrder.setDeliveryCharge(deliveryCharge);
            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
        } else {
            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
        }

        if (!isReOrder) {
            String order = "DELIVERY";
            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
                order = "COLLECTION";
            }

            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
                order = "CURB-SIDE";
            }

            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
                order = "CATERING";
            }

            String payment = "CARD";
            if (paymentMethods.equals("CARD") || paymentMethods.equals(activity.getResources().getString(R.string.card))) {
                payment = "CARD";
            } else if (paymentMethods.equals("MPESA")) {
                payment = "MPESA";
            } else if (paymentMethods.equals("PAYPAL")) {
                payment = "PAYPAL";
            } else if (paymentMethods.equals("CARDTERMINAL") || paymentMethods.equals(activity.getResources().getString(R.string.card_terminal))) {
                payment = "CARDTERMINAL";
            } else {
                payment = "CASH";
            }

            BigDecimal minimumAmount = validateMinimumAmountPaymentMethod(shoppingCart.getValue(), order, payment);
            if (minimumAmount.compareTo(BigDecimal.ZERO) > 0) {
                String stringFreeAmount = "The minimum order amount for " + payment + " and " + order + " is "
                        + Util.convertStringCurrencyFomatter(activity, activity.company, minimumAmount);
                Toast.makeText(activity, stringFreeAmount, Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
                return;
            }

            postData(customerOrder);
        } else {
            postData(customerOrder);
        }
    }

    /**
     * Returns the minimum amount of the first enabled branch payment method with this order-type
     * and payment code when subTotal is below it, and zero otherwise. For example, subTotal 8
     * against a minimum of 10 returns 10, which the callers show as the required amount.
     */
    private BigDecimal validateMinimumAmountPaymentMethod(BigDecimal subTotal, String orderType, String paymentType) {
        if (branch != null && branch.getPaymentMethods() != null) {
            for (PaymentMethod paymentMethod : branch.getPaymentMethods()) {
                if (paymentMethod.getStatus().equals("ENABLED")) {
                    if (paymentMethod.getOrderType().equals(orderType)) {
                        if (paymentMethod.getPaymentType().equals(paymentType)) {
                            if (subTotal.compareTo(paymentMethod.getMinimumAmount()) < 0) {
                                return paymentMethod.getMinimumAmount();
                            }
                            // only the first matching payment method is checked
                            return BigDecimal.ZERO;
                        }
                    }
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * For example, a cart of 15 against a zone minimum of 15 passes, while 14.99 fails.
     */
    private boolean validateMinimumDeliveryAmountByDeliveryZone(ShoppingCart shoppingCart, DeliveryZone deliveryZone) {
        return shoppingCart.getValue().compareTo(deliveryZone.getMinimumDelivery()) >= 0;
    }

    /**
     * A null cart fails, as does a value of zero.
     */
    private boolean validateMinimumCollection(ShoppingCart shoppingCart) {
        return shoppingCart != null && shoppingCart.getValue().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Minimum delivery check keyed on the outward code of the delivery address's postcode, as
     * getMinOrder reads it. Collection and curb-side always return zero. Zones with an empty
     * first part never apply.
     */
    private BigDecimal validateMinimumAmountPaymentMethod(BigDecimal subTotal, CustomerOrder customerOrder) {
        // Catering passes this label check too, so catering orders are held to the postcode zone
        // minimum as well.
        if (!orderType.equals(activity.getResources().getString(R.string.storeinfo_collection)) && !orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
            Branch currentBranch = branch;
            String postCode = "";
            // When several fields are named postcode, ignoring case, the last one wins. With none,
            // the splitter receives an empty string.
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                    postCode = customerOrderAddressField.getFieldValue();
                }
            }
            PostCodeSplitterUtil postCodeSplitterUtil = new PostCodeSplitterUtil(postCode);
            String outCode = postCodeSplitterUtil.getOutCode();
            if (outCode == null) {
                outCode = "";
            }
            // Returns the minimum of the first zone whose outward code matches and whose minimum
            // the subtotal does not reach. Later zones with the same code are not compared once
            // one returns.
            for (DeliveryZone deliveryZone : currentBranch.getDeliveryZones()) {
                String deliveryFirstCode = deliveryZone.getFirstPartZipCode() != null ? deliveryZone.getFirstPartZipCode() : "";
                if (deliveryFirstCode.toLowerCase().equals(outCode.toLowerCase())) {
                    if (!deliveryFirstCode.equals("")) {
                        BigDecimal freeAmount = deliveryZone.getMinimumDelivery();
                        if (subTotal.compareTo(freeAmount) < 0) {
                            return freeAmount;
                        }
                    }
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Finds the branch zone for the order's address by the company's zone type. CITYAREA matches
     * city and area, ZIPCODE matches the whole code, and ZIPCODE2 matches outward code plus the
     * first inward character, falling back to outward code only. Other types return null.
     */
    private DeliveryZone findDeliveryZoneByBranch(Company company, Branch branch, CustomerOrder customerOrder) {
        DeliveryZone deliveryZone = null;
        if (company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+", ""))) {
            String customCity = "";
            String customArea = "";

            for (DeliveryZone deliveryZoneForeach : branch.getDeliveryZones()) {
                // Read inside the zone loop, so the same fields are looked up again for every
                // zone.
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                if (customerOrderAddressFields == null || customerOrderAddressFields.isEmpty()) {
                    // With no address fields on the order, the activity's chosen city and area are
                    // used. Only when both are null does the search give up.
                    customCity = activity.city.getCity();
                    customArea = activity.area.getArea();
                    if (customCity == null && customArea == null) {
                        return null;
                    }
                } else {
                    customCity = "";
                    customArea = "";
                    // Unboxes the order address id, so it must be set. creatCustomerOrder copies
                    // it from the selected address.
                    int customerOrderAddressId = customerOrder.getCustomerOrderAddress().getId();
                    for (Address address : customer.getAddresses()) {
                        if (address.getId() == customerOrderAddressId) {
                            for (AddressField addressField : address.getAddressFields()) {
                                if (addressField.getFieldName().equalsIgnoreCase("city")) {
                                    customCity = addressField.getFieldValue();
                                } else if (addressField.getFieldName().equalsIgnoreCase("area")) {
                                    customArea = addressField.getFieldValue();
                                }
                            }
                        }
                    }
                }

                // Every zone is checked and the last match wins. Case is ignored on both area and
                // city.
                if (deliveryZoneForeach.getArea().equalsIgnoreCase(customArea) && deliveryZoneForeach.getCity().equalsIgnoreCase(customCity)) {
                    deliveryZone = deliveryZoneForeach;
                }
            }
        } else if (company.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString())) {
            String customZipCode = "";

            for (DeliveryZone deliveryZoneForeach : branch.getDeliveryZones()) {
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                if (customerOrderAddressFields == null || customerOrderAddressFields.isEmpty()) {
                    // Falls back to the activity's postcode when the order has no address fields.
                    // A null value ends the search.
                    customZipCode = activity.postCode;
                    if (customZipCode == null) {
                        return null;
                    }
                } else {
                    customZipCode = "";
                    for (CustomerOrderAddressField customerOrderAddressField : customerOrderAddressFields) {
                        // Takes the last field named zipcode or postcode. Without one, only a zone
                        // with an empty zip code can match.
                        if (customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode") || customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                            customZipCode = customerOrderAddressField.getFieldValue();
                        }
                    }
                }

                if (deliveryZoneForeach.getZipCode().equalsIgnoreCase(customZipCode)) {
                    deliveryZone = deliveryZoneForeach;
                }
            }
        } else if (company.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString())) {
            boolean isFound = false;
            String customZipCode = "";
            String outCode = "";
            String inCode = "";

            if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields() != null) {
                for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                    if (customerOrderAddressField == null || customerOrderAddressField.getFieldName() == null) {
                        continue;
                    }
                    if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                        customZipCode = customerOrderAddressField.getFieldValue();
                    }
                }
            }

            // The postcode is split only when one was found. Otherwise both parts stay empty, and
            // the exact match needs zones with empty parts.
            if (customZipCode.length() > 0) {
                outCode = new PostCodeSplitterUtil(customZipCode).getOutCode();
            }

            if (customZipCode.length() > 0) {
                // Only the first character of the inward part is kept. For example, if the
                // splitter yields "1AA" as inward code, inCode becomes "1".
                inCode = new PostCodeSplitterUtil(customZipCode).getInCode().charAt(0) + "";
            }

            if (branch.getDeliveryZones() != null) {
                for (DeliveryZone deliveryZoneForeach : branch.getDeliveryZones()) {
                    if (deliveryZoneForeach == null ||
                            deliveryZoneForeach.getFirstPartZipCode() == null ||
                            deliveryZoneForeach.getSecondPartZipCode() == null) {
                        continue;
                    } else {
                        // Needs both parts to match, ignoring case. The last matching zone wins.
                        if (deliveryZoneForeach.getFirstPartZipCode().equalsIgnoreCase(outCode) &&
                                deliveryZoneForeach.getSecondPartZipCode().equalsIgnoreCase(inCode)) {
                            isFound = true;
                            deliveryZone = deliveryZoneForeach;
                        }
                    }
                }

                // An empty zone list forces null, which here matches what the loop would leave
                // anyway.
                if (branch.getDeliveryZones().size() == 0) {
                    deliveryZone = null;
                }
            }

            // fall back to zones matching the outward code only
            if (!isFound && branch.getDeliveryZones() != null) {
                for (DeliveryZone deliveryZoneForeach : branch.getDeliveryZones()) {
                    if (deliveryZoneForeach == null ||
                            deliveryZoneForeach.getFirstPartZipCode() == null) {
                        continue;
                    } else {
                        // Falls back to the outward code when the zone's second part is null,
                        // empty, or contained in inCode. For example, with outCode "AB1", a zone
                        // "AB1" with an empty second part matches any inward code.
                        if (deliveryZoneForeach.getFirstPartZipCode().equalsIgnoreCase(outCode)
                                && (deliveryZoneForeach.getSecondPartZipCode() == null || deliveryZoneForeach.getSecondPartZipCode().length() == 0 || inCode.contains(deliveryZoneForeach.getSecondPartZipCode()))) {
                            deliveryZone = deliveryZoneForeach;
                        }
                    }
                }
            }
        }

        return deliveryZone;
    }

    /**
     * Charges the zone's normal fee when the cart value is strictly above the free-delivery
     * threshold, and the below-threshold charge otherwise. For example, with a threshold of 20, a
     * cart of 25 gets getDeliveryFee, while a cart of exactly 20 gets
     * getLessThanFreeDeliveryCharge.
     */
    private BigDecimal getDeliveryChargeByDeliveryZoneAndAmount(ShoppingCart shoppingCart, DeliveryZone deliveryZone) {
        BigDecimal deliveryCharge;
        if (shoppingCart.getValue().compareTo(deliveryZone.getMinimumFreeDelivery()) > 0) {
            deliveryCharge = deliveryZone.getDeliveryFee();
        } else {
            deliveryCharge = deliveryZone.getLessThanFreeDeliveryCharge();
        }
        return deliveryCharge;
    }

    /**
     * Returns the first branch payment method with this payment-type and order-type code, whatever
     * its status, and stores it in the paymentMethod field. Returns null when the branch has no
     * such method.
     */
    private PaymentMethod setPaymentMethod(Branch branchLT, String paymentMethod, String orderType) {
        if (branchLT != null && branchLT.getPaymentMethods() != null) {
            for (PaymentMethod method : branchLT.getPaymentMethods()) {
                if (method.getPaymentType().equals(paymentMethod)) {
                    if (method.getOrderType().equals(orderType)) {
                        this.paymentMethod = method;
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works out the order-type and payment codes, then has the server apply the payment surcharge.
     * The returned order moves on to taxes and then discounts.
     */
    private void postData(final CustomerOrder customerOrder) {
        String order = "DELIVERY";
        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
            order = "COLLECTION";
        }

        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
            order = "CURB-SIDE";
        }

        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
            order = "CATERING";
        }

        final String finalStrOrderType = order;

        String payment = "CARD";
        if (paymentMethods.equals("CARD") || paymentMethods.equals(activity.getResources().getString(R.string.card))) {
            payment = "CARD";
        } else if (paymentMethods.equals("MPESA")) {
            payment = "MPESA";
        } else if (paymentMethods.equals("PAYPAL")) {
            payment = "PAYPAL";
        } else if (paymentMethods.equals("CARDTERMINAL") || paymentMethods.equals(activity.getResources().getString(R.string.card_terminal))) {
            payment = "CARDTERMINAL";
        } else {
            payment = "CASH";
        }

        final String finalStrPaymentMethods = payment;

        final PaymentMethodRuleService paymentMethodRuleService = new PaymentMethodRuleService();
        paymentMethodRuleService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    // setPaymentMethod runs inside doInBackground, so the paymentMethod field is
                    // written off the main thread. It is read later in updateCustomer's
                    // main-thread callback.
                    return paymentMethodRuleService.chargeSurcharge(customerOrder, setPaymentMethod(branch, finalStrPaymentMethods, finalStrOrderType));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder results) {
                if (results != null) {
                    setCustomerOrderTaxes(results);
                    // Goes straight to the server discount calculation. The local rule lookups in
                    // checkDiscounts and checkPromoCodeDiscounts are not part of this path.
                    calculateDiscounts(results);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * Applies the payment surcharge to the order locally and adds it to the subtotal. The order is
     * changed in place and also returned.
     */
    private CustomerOrder processSurcharge(CustomerOrder customerOrder, PaymentMethod paymentMethod) {
        BigDecimal surCharge = paymentMethod.getCharge();

        // No surcharge when the subtotal is below the method's free amount and that free amount is
        // at least the minimum. For example, free 50 with minimum 10 and subtotal 30 gives zero.
        if (customerOrder.getSubTotal().compareTo(paymentMethod.getFreeAmount()) < 0 && paymentMethod.getFreeAmount().compareTo(paymentMethod.getMinimumAmount()) >= 0) {
            customerOrder.setSurCharge(BigDecimal.ZERO);
        } else {
            // charge mode 1 is a fixed amount, 2 a percentage rate
            if (paymentMethod.getChargeMode() == 1) {
                customerOrder.setSurCharge(surCharge);
            } else if (paymentMethod.getChargeMode() == 2) {
                // The percentage applies to the food amount, not the subtotal. For example, amount
                // 40 with charge 0.02 gives 0.80.
                customerOrder.setSurCharge(customerOrder.getAmount().multiply(surCharge));
            } else {
                customerOrder.setSurCharge(BigDecimal.ZERO);
            }
        }

        customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getSurCharge()));
        return customerOrder;
    }

    /**
     * Checks the order-discount rule for the current labels. An expired rule, or a once-only rule
     * the customer has already used, skips to the promo-code check. A valid rule goes to the
     * server calculation.
     */
    private void checkDiscounts(CustomerOrder customerOrder) {
        customerOrder.setOrderDiscount(BigDecimal.ZERO);
        final OrderDiscountRule orderDiscountRule = getOrderDiscountRuleByOrderTypeAndPaymentType(customerOrder, branch.getOrderDiscountRules(), orderType, paymentMethods);
        if (orderDiscountRule != null && orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date startDate = new Date();
            Date endDate = new Date();
            try {
                // The expiry date is parsed as yyyy-MM-dd, with today in the branch's time zone as
                // the fallback when it is null. If parsing fails, both dates keep the current
                // instant, and the rule counts as not expired.
                startDate = dateFormat.parse(orderDiscountRule.getExpiryDate() != null ? orderDiscountRule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone()));
                endDate = dateFormat.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A rule is expired once its date is before today. For example, expiry 2000-01-01
            // compared with today is less than zero, while expiry equal to today is still valid.
            if (startDate.compareTo(endDate) < 0) {
                checkPromoCodeDiscounts(customerOrder);
            } else {
                if (orderDiscountRule.isUseOnceOnly()) {
                    findOrderDiscountRuleTransactions(orderDiscountRule.getId(), customerOrder);
                } else {
                    calculateDiscounts(customerOrder);
                }
            }
        } else {
            checkPromoCodeDiscounts(customerOrder);
        }
    }

    /**
     * Zeroes the order discount and lets the server compute it. The returned discount is
     * subtracted from the subtotal before the promo-code step. doInBackground has no try-catch, so
     * a failing call does not lead to the error toast below.
     */
    private void calculateDiscounts(final CustomerOrder customerOrder) {
        customerOrder.setOrderDiscount(BigDecimal.ZERO);
        final OrderDiscountRuleService orderDiscountRuleService = new OrderDiscountRuleService();
        orderDiscountRuleService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                return orderDiscountRuleService.calculateDiscounts(branch, customerOrder);
            }

            @Override
            protected void onPostExecute(CustomerOrder result) {
                if (result != null) {
                    BigDecimal orderDiscount = result.getOrderDiscount();
                    customerOrder.setOrderDiscount(orderDiscount);
                    customerOrder.setSubTotal(customerOrder.getSubTotal().subtract(orderDiscount));
                    // The promo-code step receives the same order object, with its discount and
                    // subtotal updated.
                    calculatePromoCodeDiscounts(customerOrder);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * Looks up earlier uses of a once-only order-discount rule by this customer. Any earlier use
     * skips the discount and goes to the promo-code check, while none leads to the discount
     * calculation.
     */
    private void findOrderDiscountRuleTransactions(final Integer orderDiscountRuleId, final CustomerOrder customerOrder) {
        final OrderDiscountRuleTransactionService orderDiscountRuleTransactionService = new OrderDiscountRuleTransactionService();
        orderDiscountRuleTransactionService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<OrderDiscountRuleTransaction>>() {
            @Override
            protected Collection<OrderDiscountRuleTransaction> doInBackground(Void... params) {
                try {
                    return orderDiscountRuleTransactionService.findOrderDiscountRuleTransactions(orderDiscountRuleId, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<OrderDiscountRuleTransaction> results) {
                if (results != null) {
                    if (results.size() > 0) {
                        checkPromoCodeDiscounts(customerOrder);
                    } else {
                        calculateDiscounts(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * Runs only when a promo code was typed. It finds a matching active rule and reports an
     * expired or already-used code in a dialog. A valid code goes to the promo calculation. With
     * no code or no matching rule it goes on to the locale update.
     */
    private void checkPromoCodeDiscounts(CustomerOrder customerOrder) {
        if (!edtPromoCode.getText().toString().equals("")) {
            customerOrder.setPromoCode(edtPromoCode.getText().toString());
            customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);
            final PromoCodeDiscountRule promoCodeDiscountRule = getPromoCodeDiscountRuleByOrderTypeAndPaymentType(customerOrder, branch.getPromoCodeDiscountRules(), orderType, paymentMethods, edtPromoCode.getText().toString());
            if (promoCodeDiscountRule != null && promoCodeDiscountRule.getActive() && !promoCodeDiscountRule.getArchive()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date startDate = new Date();
                Date endDate = new Date();
                try {
                    startDate = dateFormat.parse(promoCodeDiscountRule.getExpiryDate() != null ? promoCodeDiscountRule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone()));
                    endDate = dateFormat.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (startDate.compareTo(endDate) < 0) {
                    // The dialog's OK continues checkout without a promo discount, so an expired
                    // code does not block the order.
                    showDialogPromoCodeNotAllow(activity.getResources().getString(R.string.this_coupon_expired), customerOrder);
                } else {
                    if (promoCodeDiscountRule.isUseOnceOnly()) {
                        findPromoCodeDiscountRuleTransactions(promoCodeDiscountRule.getId(), customerOrder);
                    } else {
                        calculatePromoCodeDiscounts(customerOrder);
                    }
                }
            } else {
                checkLanguageLocale(customerOrder);
            }
        } else {
            checkLanguageLocale(customerOrder);
        }
    }

    /**
     * Sends the order to the server for the promo-code discount when a code is present and
     * subtracts it from the subtotal. With no code, it goes straight to the locale update. Like
     * calculateDiscounts, it has no try-catch around the call.
     */
    private void calculatePromoCodeDiscounts(final CustomerOrder customerOrder) {
        if (!edtPromoCode.getText().toString().equals("")) {
            customerOrder.setPromoCode(edtPromoCode.getText().toString());
            customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);

            final PromoCodeDiscountRuleService promoCodeDiscountRuleService = new PromoCodeDiscountRuleService();
            promoCodeDiscountRuleService.setRestTemplate(new RestTemplate());
            new AsyncTask<Void, Void, CustomerOrder>() {
                @Override
                protected CustomerOrder doInBackground(Void... params) {
                    // The promo code and a zero discount are set on the order first, so the server
                    // sees the typed code.
                    return promoCodeDiscountRuleService.calculatePromoCodeDiscounts(branch, customerOrder);
                }

                @Override
                protected void onPostExecute(CustomerOrder result) {
                    if (result != null) {
                        BigDecimal promoCodeDiscountBigDecimal = result.getPromoCodeDiscount();
                        customerOrder.setPromoCodeDiscount(promoCodeDiscountBigDecimal);
                        customerOrder.setSubTotal(customerOrder.getSubTotal().subtract(promoCodeDiscountBigDecimal));
                        checkLanguageLocale(customerOrder);
                    } else {
                        Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                    }
                }
            }.execute();
        } else {
            checkLanguageLocale(customerOrder);
        }

    }

    /**
     * Checks whether this customer has already used a once-only promo rule. A previous use shows
     * the "already used" dialog. No previous use leads to the discount calculation.
     */
    private void findPromoCodeDiscountRuleTransactions(final Integer promoCodeDiscountRuleId, final CustomerOrder customerOrder) {
        final PromoCodeDiscountRuleTransactionService promoCodeDiscountRuleTransactionService = new PromoCodeDiscountRuleTransactionService();
        promoCodeDiscountRuleTransactionService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<PromoCodeDiscountRuleTransaction>>() {
            @Override
            protected Collection<PromoCodeDiscountRuleTransaction> doInBackground(Void... params) {
                try {
                    return promoCodeDiscountRuleTransactionService.findPromoCodeDiscountRuleTransactions(promoCodeDiscountRuleId, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<PromoCodeDiscountRuleTransaction> results) {
                if (results != null) {
                    if (results.size() > 0) {
                        showDialogPromoCodeNotAllow(activity.getResources().getString(R.string.you_already_used_coupon), customerOrder);
                    } else {
                        calculatePromoCodeDiscounts(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * Shows a non-cancelable message about the promo code. OK opens a new progress dialog and
     * continues to the locale update, so the order goes ahead without a promo discount.
     */
    private void showDialogPromoCodeNotAllow(String message, final CustomerOrder customerOrder) {
        cancelProgressDialog();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog from the chain was dismissed before the alert, so a new one
                // is shown for the remaining steps.
                mProgressBar = new ProgressDialog(getActivity());
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
                mProgressBar.show();
                checkLanguageLocale(customerOrder);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Before saving the customer, it marks push as accepted when OneSignal reports a subscription.
     * It also aligns the customer's language and country with the app's current locale, or with
     * the company default when none is set, and then updates the customer.
     */
    private void checkLanguageLocale(final CustomerOrder customerOrder) {
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        if (status != null) {
            // This only ever sets the flag to true. An unsubscribed device leaves the stored value
            // as it was.
            if (status.getSubscriptionStatus().getSubscribed()) {
                customer.setReceivePushNotification(true);
            }
        }

        if (!activity.languageCountry.equals("")) {
            if (activity.company.getLanguageLocales() != null) {
                for (int i = 0; i < activity.company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) activity.company.getLanguageLocales().toArray()[i];
                    String languageCountry = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    if (languageCountry.equals(activity.languageCountry)) {
                        if (customer.getLanguage() != null && customer.getCountry() != null) {
                            // The stored pair is replaced only when both country and language
                            // differ. If only one of them differs, the customer keeps the old
                            // pair.
                            if (!customer.getCountry().equals(languageLocale.getCountry()) && !customer.getLanguage().equals(languageLocale.getLanguage())) {
                                customer.setCountry(languageLocale.getCountry());
                                customer.setLanguage(languageLocale.getLanguage());
                            }
                        } else {
                            customer.setCountry(languageLocale.getCountry());
                            customer.setLanguage(languageLocale.getLanguage());
                        }

                        break;
                    }
                }
            }
        } else {
            if (activity.company.getLanguageLocales() != null) {
                for (int i = 0; i < activity.company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) activity.company.getLanguageLocales().toArray()[i];
                    // The first locale marked as default is used. If none is marked, the
                    // customer's locale stays unchanged.
                    if (languageLocale.getIsDefault()) {
                        if (customer.getLanguage() != null && customer.getCountry() != null) {
                            if (!customer.getCountry().equals(languageLocale.getCountry()) && !customer.getLanguage().equals(languageLocale.getLanguage())) {
                                customer.setCountry(languageLocale.getCountry());
                                customer.setLanguage(languageLocale.getLanguage());
                            }
                        } else {
                            customer.setCountry(languageLocale.getCountry());
                            customer.setLanguage(languageLocale.getLanguage());
                        }

                        break;
                    }
                }
            }
        }
        // Runs even when no locale matched, so the push flag is still saved.
        updateCustomer(customerOrder);
    }

    /**
     * Saves the customer on the server. When that succeeds, it stores the returned customer
     * locally and opens the order summary, which shows the order, the chosen payment method and
     * the booked slot.
     */
    private void updateCustomer(final CustomerOrder customerOrder) {
        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                try {
                    return customerService.update(customer);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Customer result) {
                // The fragment may be gone by the time the update returns. Without this check the
                // UI work below would run against a fragment without its activity.
                if (!isAdded()) return;
                if (result != null) {
                    cancelProgressDialog();
                    // The returned customer replaces activity.customer and the saved JSON before
                    // the summary opens with that same object.
                    saveSharedPreferences(result);
                    // Uses the activity's fragment manager rather than the child manager, so the
                    // summary is not tied to this dialog's lifetime.
                    new OrderSummaryDialog(shoppingCart, branch, result, customerOrder, paymentMethod, preOrderTimeSlotChoose).show(activity.getSupportFragmentManager(), "order_summary");
                } else {
                    cancelProgressDialog();
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Makes the customer the activity's current one and saves it as Gson JSON under the key
     * "customer". commit writes synchronously on the calling thread.
     */
    private void saveSharedPreferences(Customer customer) {
        activity.customer = customer;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        Gson gson = new Gson();
        String json = gson.toJson(customer);
        editor.putString("customer", json);
        editor.commit();
    }

    /**
     * Copies the branch's fax, SMS and phone notification flags onto the order one by one. These
     * flags are unboxed, so they must be non-null.
     */
    private void setCustomerOrderSendSettings(CustomerOrder customerOrder, Branch branch) {
        if (branch.getClientSendFax()) {
            customerOrder.setSendFax(true);
        } else {
            customerOrder.setSendFax(false);
        }

        if (branch.getClientSendSms()) {
            customerOrder.setSendSms(true);
        } else {
            customerOrder.setSendSms(false);
        }

        if (branch.getClientPhoneNotify()) {
            customerOrder.setPhoneNotify(true);
        } else {
            customerOrder.setPhoneNotify(false);
        }
    }

    /**
     * Returns the first non-loopback address from any interface in its text form, or null.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        // Logs the address before returning it, so each call leaves a trace in
                        // logcat.
                        Log.i(getClass().getSimpleName(), "***** IP=" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
        return null;
    }

    /**
     * Shows the address at the given index from activity.customer. Values of the first two company
     * display rules go on the address line and the rest on the postcode line. The address book and
     * the address fetch call it to change the selection.
     */
    public void setAddress(int position) {
        // Takes the activity's customer, so the address list must already be stored there, as
        // findAddressList does.
        this.customer = activity.customer;
        tvDeliveryAddress.setText(activity.getResources().getString(R.string.address));
        lnDetailAddress.setVisibility(View.VISIBLE);
        tvPostCode.setVisibility(View.VISIBLE);
        tvAddress.setVisibility(View.VISIBLE);
        imgDisclosureAddress.setVisibility(View.GONE);
        this.positionSelect = position;
        if (customer.getAddresses().size() > 0) {
            // The position must be below the size. The collection's iteration order decides which
            // address it is.
            address = (Address) customer.getAddresses().toArray()[positionSelect];
            Collection<AddressFieldRule> addressFieldRules = activity.company.getAddressFieldRules();
            String addressData = "";
            String addressPostCode = "";

            // The labelled loop lets the inner match jump to the next rule, so each rule uses at
            // most one field.
            out:
            for (int i = 0; i < addressFieldRules.size(); i++) {
                AddressFieldRule addressFieldRule = (AddressFieldRule) addressFieldRules.toArray()[i];
                if (addressFieldRule.isDisplay()) {
                    for (AddressField addressField : address.getAddressFields()) {
                        if (addressField.getFieldName().toLowerCase().equals(addressFieldRule.getFieldName().toLowerCase())) {
                            if (addressField.getFieldValue() != null && !addressField.getFieldValue().equals("")) {
                                // The rule index counts over all rules, hidden ones included. For
                                // example, rules [street, city, postcode, type] with values "1
                                // Main St", "Town", "AB1 2CD", "Home" give "1 Main St, Town" and
                                // "AB1 2CD, " followed by the localized home word, upper-cased.
                                if (i == 0 || i == 1) {
                                    if (addressData.equals("")) {
                                        addressData = addressField.getFieldValue();
                                    } else {
                                        addressData += ", " + addressField.getFieldValue();
                                    }
                                } else {
                                    if (addressPostCode.equals("")) {
                                        addressPostCode = addressField.getFieldValue();
                                    } else {
                                        addressPostCode += ", " + addressField.getFieldValue();
                                    }
                                }
                            }
                            // It skips to the next rule even when the matched value is empty, so a
                            // second field with the same name is never used.
                            continue out;
                        }
                    }
                }
            }

            if (!addressData.equals("")) {
                tvAddress.setVisibility(View.VISIBLE);
                tvAddress.setText(addressData);
            } else {
                tvAddress.setVisibility(View.GONE);
            }
            if (!addressPostCode.equals("")) {
                tvPostCode.setVisibility(View.VISIBLE);
                // Swaps the English words Home, Apartment and Office for localized ones, then
                // upper-cases the whole line.
                tvPostCode.setText(addressPostCode.replace("Home", activity.getResources().getString(R.string.home)).replace("Apartment", activity.getResources().getString(R.string.apartment)).replace("Office", activity.getResources().getString(R.string.office)).toUpperCase());
            } else {
                tvPostCode.setVisibility(View.GONE);
            }
        } else {
            tvDeliveryAddress.setText(activity.getResources().getString(R.string.add_new_address));
            tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
            imgDisclosureAddress.setVisibility(View.VISIBLE);
            lnDetailAddress.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the last three characters and removes spaces. For example, "SW1A 1AA" gives "SW1A "
     * and then "SW1A". Empty or null input returns "".
     */
    private String getOutCodeFromPostCode(String postCode) {
        if (postCode != null && !postCode.equals("")) {
            return postCode.substring(0, postCode.length() - 3).replace(" ", "");
        }
        return "";
    }

    /**
     * Formats the minimum of the first zone whose outward code matches, ignoring case, as
     * currency. With no match it formats zero.
     */
    private String getMinDeliveryAmount(String outCode, Collection<DeliveryZone> deliveryZones) {
        BigDecimal freeAmount = BigDecimal.ZERO;
        for (DeliveryZone deliveryZone : deliveryZones) {
            String deliveryFirstCode = deliveryZone.getFirstPartZipCode();
            if (deliveryFirstCode != null) {
                if (deliveryFirstCode.toLowerCase().equals(outCode.toLowerCase())) {
                    freeAmount = deliveryZone.getMinimumDelivery();
                    break;
                }
            }
        }

        return Util.convertStringCurrencyFomatter(activity, activity.company, freeAmount);
    }

    /**
     * Returns the last zone whose area and city equal the given codes, ignoring case, or null.
     * Both codes must be non-null.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String cityCode, String areaCode) {
        DeliveryZone deliveryZoneResult = null;
        for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {
            if (deliveryZone.getArea().toLowerCase().equals(areaCode.toLowerCase()) && deliveryZone.getCity().toLowerCase().equals(cityCode.toLowerCase())) {
                deliveryZoneResult = deliveryZone;
            }
        }

        return deliveryZoneResult;
    }

    /**
     * Returns the last zone whose zip code equals the given code, ignoring case, or null.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String zipCodeCode) {
        DeliveryZone deliveryZoneResult = null;
        for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {
            if (deliveryZone.getZipCode().toLowerCase().equals(zipCodeCode.toLowerCase())) {
                deliveryZoneResult = deliveryZone;
            }
        }

        return deliveryZoneResult;
    }

    /**
     * Builds the formatted minimum shown in toasts, using the company's zone type to find the
     * zone. It returns "" when the type is not handled or no zone matches.
     */
    private String getMinOrder(CustomerOrder customerOrder) {
        if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
            String postCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                    postCode = customerOrderAddressField.getFieldValue();
                }
            }

            String outCode = getOutCodeFromPostCode(postCode);
            return getMinDeliveryAmount(outCode, branch.getDeliveryZones());
        } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
            String cityCode = "";
            String areaCode = "";

            for (CustomerOrderAddressField cof : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (cof.getFieldName().replaceAll("\\s+", "").equalsIgnoreCase("City")) {
                    cityCode = cof.getFieldValue();
                } else if (cof.getFieldName().replaceAll("\\s+", "").equalsIgnoreCase("Area")) {
                    areaCode = cof.getFieldValue();
                }
            }

            // The activity's chosen city and area take precedence over the address fields whenever
            // they are set.
            DeliveryZone deliveryZone = getDeliveryZone(branch,
                    activity.city != null ? activity.city.getCity() : cityCode,
                    activity.area != null ? activity.area.getArea() : areaCode);
            if (deliveryZone != null) {
                BigDecimal freeAmount = BigDecimal.ZERO;
                freeAmount = deliveryZone.getMinimumDelivery();
                return Util.convertStringCurrencyFomatter(activity, activity.company, freeAmount);
            }

        } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
            String zipCodeCode = "";

            for (CustomerOrderAddressField cof : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (cof.getFieldName().equalsIgnoreCase("zipcode")) {
                    zipCodeCode = cof.getFieldValue();
                }
            }

            // A non-empty activity postcode takes precedence over the order's zipcode field.
            DeliveryZone deliveryZone = getDeliveryZone(branch, !activity.postCode.equals("") ? activity.postCode : zipCodeCode);
            if (deliveryZone != null) {
                BigDecimal freeAmount = BigDecimal.ZERO;
                freeAmount = deliveryZone.getMinimumDelivery();
                return Util.convertStringCurrencyFomatter(activity, activity.company, freeAmount);
            }

        }

        return "";
    }

    /**
     * Finds the first promo rule the order qualifies for. The food amount must be at least the
     * rule's subtotal, the type and payment must match, the code must match ignoring case and
     * outer spaces, and the rule must be active and not archived. Returns null when the list is
     * null.
     */
    private PromoCodeDiscountRule getPromoCodeDiscountRuleByOrderTypeAndPaymentType(CustomerOrder customerOrder, Collection<PromoCodeDiscountRule> promoCodeDiscountRules, String orderType, String paymentMethods, String promoCode) {
        if (promoCodeDiscountRules == null) {
            return null;
        }
        // Reverses the branch's own list in place, and this only works when that collection is an
        // ArrayList. The search then runs in the reversed order.
        Collections.reverse((ArrayList) promoCodeDiscountRules);
        PromoCodeDiscountRule promoCodeDiscountRuleResult = null;
        for (PromoCodeDiscountRule promoCodeDiscountRule : promoCodeDiscountRules) {
            // compareTo returns -1, 0 or 1 for BigDecimal, so this condition means amount is at
            // least the rule's subtotal.
            if (customerOrder.getAmount().compareTo(promoCodeDiscountRule.getSubTotal()) != -1) {
                if (promoCodeDiscountRule.getOrderType().equals(orderType)) {
                    if (promoCodeDiscountRule.getPaymentType().equals(paymentMethods)) {
                        if (promoCodeDiscountRule.getPromoCode().equalsIgnoreCase(promoCode.trim())) {
                            if (promoCodeDiscountRule.getActive() && !promoCodeDiscountRule.getArchive()) {
                                promoCodeDiscountRuleResult = promoCodeDiscountRule;
                                return promoCodeDiscountRuleResult;
                            }
                        }
                    }
                }
            }
        }


        return null;
    }

    /**
     * Orders promo rules by their subtotal threshold, ascending.
     */
    public int compare(PromoCodeDiscountRule strRec1, PromoCodeDiscountRule strRec2) {
        return strRec1.getSubTotal().compareTo(strRec2.getSubTotal());
    }

    /**
     * Same search as the promo rule, without the code match. Unlike the promo version, it needs a
     * non-null list, because it reverses the collection before looping.
     */
    private OrderDiscountRule getOrderDiscountRuleByOrderTypeAndPaymentType(CustomerOrder customerOrder, Collection<OrderDiscountRule> orderDiscountRules, String orderType, String paymentMethods) {
        OrderDiscountRule orderDiscountRuleResult = null;
        Collections.reverse((ArrayList) orderDiscountRules);
        for (OrderDiscountRule orderDiscountRule : orderDiscountRules) {
            if (customerOrder.getAmount().compareTo(orderDiscountRule.getSubTotal()) != -1) {
                if (orderDiscountRule.getOrderType().equals(orderType)) {
                    if (orderDiscountRule.getPaymentType().equals(paymentMethods)) {
                        if (orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
                            orderDiscountRuleResult = orderDiscountRule;
                            return orderDiscountRuleResult;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Orders discount rules by their subtotal threshold, ascending.
     */
    public int compare(OrderDiscountRule strRec1, OrderDiscountRule strRec2) {
        return strRec1.getSubTotal().compareTo(strRec2.getSubTotal());
    }

    /**
     * Returns the live static list itself, so callers see instances being added and removed as
     * fragments come and go.
     */
    public static List<NewCheckOutDialog> getInstances() {
        return instances;
    }

    /**
     * Shows the pre-order sessions as a non-cancelable list of dates. Next opens the time picker
     * for the tapped session and keeps this dialog open underneath it.
     */
    public void showDialogPickerDate(final Collection<PreOrderSession> preOrderSessions) {
        final Collection<Picker> pickers = new LinkedList<>();

        for (PreOrderSession preOrderSession : preOrderSessions) {
            Picker picker = new Picker();
            // Capitalizes the day name and appends the date. For example, "MONDAY" with date d
            // becomes "Monday, d". An empty day string makes substring throw.
            picker.setName(preOrderSession.getDay().substring(0, 1).toUpperCase() + preOrderSession.getDay().substring(1).toLowerCase() + ", " + preOrderSession.getDate());
            pickers.add(picker);
        }

        final Dialog dialogDate = new Dialog(activity);

        dialogDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDate.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialogDate.setContentView(R.layout.dialog_picker_view);
        // Back presses and outside taps do not close it. Only the close icon or a finished booking
        // dismisses it.
        dialogDate.setCancelable(false);

        ImageView imgClose = (ImageView) dialogDate.findViewById(R.id.img_close);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogDate.dismiss();
            }
        });

        ListView listView = (ListView) dialogDate.findViewById(R.id.list_view);
        PickerViewDateAdapter pickerViewDateAdapter = new PickerViewDateAdapter(pickers, listView);
        listView.setAdapter(pickerViewDateAdapter);

        Button button = (Button) dialogDate.findViewById(R.id.btn_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChooseDate = false;
                for (Picker picker : pickers) {
                    if (picker.getSelected()) {
                        isChooseDate = true;
                        break;
                    }
                }

                if (isChooseDate) {
                    // positionChooseDate is set by the adapter tap that also marked the picker as
                    // selected, so it is non-null whenever isChooseDate is true.
                    PreOrderSession preOrderSession = (PreOrderSession) preOrderSessions.toArray()[positionChooseDate];
                    showDialogPickerTime(preOrderSession, dialogDate);
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.alert_select_date), Toast.LENGTH_LONG).show();
                }

            }
        });

        dialogDate.show();
    }

    /**
     * Shows the time slots of one session in a second stacked dialog. Next either books the slot
     * on the server or, for a slot without an id, stores the choice directly. Both paths then
     * close both dialogs and show the choice on the later row.
     */
    public void showDialogPickerTime(final PreOrderSession preOrderSession, final Dialog dialogDate) {
        final Collection<PreOrderTimeSlot> preOrderTimeSlots = preOrderSession.getPreOrderTimeSlots();
        final Collection<Picker> pickers = new LinkedList<>();

        for (PreOrderTimeSlot preOrderTimeSlot : preOrderTimeSlots) {
            Picker picker = new Picker();
            picker.setName(preOrderTimeSlot.getTimeSlot());
            pickers.add(picker);
        }

        final Dialog dialogTime = new Dialog(activity);

        dialogTime.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTime.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialogTime.setContentView(R.layout.dialog_picker_view);
        dialogTime.setCancelable(false);

        TextView tvDate = (TextView) dialogTime.findViewById(R.id.tv_date);
        tvDate.setText(activity.getResources().getString(R.string.select_order_time));
        // Back closes only the time list, which returns the user to the date list.
        ImageView imgBack = (ImageView) dialogTime.findViewById(R.id.img_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogTime.dismiss();
            }
        });
        // Close dismisses both dialogs and leaves any earlier choice unchanged.
        ImageView imgClose = (ImageView) dialogTime.findViewById(R.id.img_close);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogTime.dismiss();
                dialogDate.dismiss();
            }
        });

        ListView listView = (ListView) dialogTime.findViewById(R.id.list_view);
        PickerViewTimeAdapter pickerViewDateAdapter = new PickerViewTimeAdapter(pickers);
        listView.setAdapter(pickerViewDateAdapter);

        Button button = (Button) dialogTime.findViewById(R.id.btn_next);


        String order = "DELIVERY";
        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection))) {
            order = "COLLECTION";
        }

        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side))) {
            order = "CURB-SIDE";
        }

        if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering))) {
            order = "CATERING";
        }

        // The button text names the booking for the selected type. For an unrecognized type it
        // keeps the layout's text.
        if (order.equals("DELIVERY")) {
            button.setText(activity.getResources().getString(R.string.book_delivery_time));
        } else if (order.equals("COLLECTION")) {
            button.setText(activity.getResources().getString(R.string.book_collection_time));
        } else if (order.equals("CURB-SIDE")) {
            button.setText(activity.getResources().getString(R.string.book_curbside_time));
        } else if (order.equals("CATERING")) {
            button.setText(activity.getResources().getString(R.string.book_catering_time));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChooseTime = false;
                for (Picker picker : pickers) {
                    if (picker.getSelected()) {
                        isChooseTime = true;
                        break;
                    }
                }

                if (isChooseTime) {
                    final PreOrderTimeSlot preOrderTimeSlot = (PreOrderTimeSlot) preOrderTimeSlots.toArray()[positionChooseTime];
                    // A slot with an id is reserved on the server first. A slot without one is
                    // accepted locally, without a booking call.
                    if (preOrderTimeSlot.getId() != null) {
                        bookPreOrderTimeSlot(dialogDate, dialogTime, preOrderTimeSlot, preOrderSession);
                    } else {
                        preOrderSessionChoose = preOrderSession;
                        preOrderTimeSlotChoose = preOrderTimeSlot;
                        // No progress dialog was opened on this path, so the call only matters if
                        // an older one is still showing.
                        cancelProgressDialog();

                        dialogTime.dismiss();
                        dialogDate.dismiss();

                        rdOrderNow.setChecked(false);
                        rdOrderLate.setChecked(true);
                        firstChooseOrderLater = false;
                        tvSelectDateTime.setVisibility(View.GONE);
                        imgEdit.setVisibility(View.VISIBLE);
                        tvOrderLate.setText(activity.getResources().getString(R.string.order_for_late) + "\n(" + preOrderSessionChoose.getDate() + " " + preOrderTimeSlotChoose.getTimeSlot() + ")");
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.alert_select_time), Toast.LENGTH_LONG).show();
                }

            }
        });

        dialogTime.show();
    }

    /**
     * Reserves the slot for the customer on the server. On true it stores the session and slot,
     * closes both pickers and shows the choice. On false it reports that the slot is taken, and
     * null means the request failed.
     */
    private void bookPreOrderTimeSlot(final Dialog dialogDate, final Dialog dialogTime, final PreOrderTimeSlot preOrderTimeSlot, final PreOrderSession preOrderSession) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final PreOrderingService preOrderingService = new PreOrderingService();
        preOrderingService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Boolean is used so that a failed call can return null, kept apart from a
                    // false answer that means the slot is taken.
                    return preOrderingService.bookPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean results) {
                if (results != null) {
                    if (results) {
                        preOrderSessionChoose = preOrderSession;
                        preOrderTimeSlotChoose = preOrderTimeSlot;

                        cancelProgressDialog();

                        dialogTime.dismiss();
                        dialogDate.dismiss();

                        rdOrderNow.setChecked(false);
                        rdOrderLate.setChecked(true);
                        firstChooseOrderLater = false;
                        tvSelectDateTime.setVisibility(View.GONE);
                        imgEdit.setVisibility(View.VISIBLE);
                        // Shows the chosen date and slot on a second line under the later label.
                        tvOrderLate.setText(activity.getResources().getString(R.string.order_for_late) + "\n(" + preOrderSessionChoose.getDate() + " " + preOrderTimeSlotChoose.getTimeSlot() + ")");

                    } else {
                        cancelProgressDialog();
                        Toast.makeText(activity, activity.getResources().getString(R.string.time_slot_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    cancelProgressDialog();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_LONG).show();
                }

            }
        }.execute();
    }

    /**
     * List adapter for the date picker. A tap stores the position in positionChooseDate and makes
     * that picker the only selected one.
     */
    private class PickerViewDateAdapter extends BaseAdapter {

        private Collection<Picker> pickers;
        private ListView listView;

        public PickerViewDateAdapter(Collection<Picker> pickers, ListView listView) {
            this.pickers = pickers;
            this.listView = listView;
        }

        @Override
        public int getCount() {
            // A null collection shows an empty list rather than failing.
            return pickers == null ? 0 : pickers.size();
        }

        @Override
        public Picker getItem(int position) {
            // Copies the collection to an array on every call. This is linear per item, which is
            // acceptable for short session lists.
            return (Picker) pickers.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses its holder from the tag, so the text view is looked up once
            // per inflated row.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_picker_dialog, parent, false);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tvName.setText("" + getItem(position).getName());

            // Selection is shown only by text color, orange for the chosen row and black for the
            // others.
            if (getItem(position).getSelected()) {
                viewHolder.tvName.setTextColor(activity.getResources().getColor(R.color.orange));
            } else {
                viewHolder.tvName.setTextColor(activity.getResources().getColor(R.color.black));
            }

            // A new listener is set on every bind, so a recycled row always reports its current
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Written before the selection flags, so the Next button can read the index
                    // after checking getSelected.
                    positionChooseDate = position;
                    for (Picker picker : pickers) {
                        picker.setSelected(false);
                    }

                    getItem(position).setSelected(true);
                    // Rebinds all rows, so the old selection turns black and the new one orange.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView tvName;
        }
    }

    /**
     * Same adapter pattern for time slots. A tap stores the position in positionChooseTime and
     * selects that picker alone.
     */
    private class PickerViewTimeAdapter extends BaseAdapter {

        private Collection<Picker> pickers;

        public PickerViewTimeAdapter(Collection<Picker> pickers) {
            this.pickers = pickers;
        }

        @Override
        public int getCount() {
            // A null collection gives zero rows.
            return pickers == null ? 0 : pickers.size();
        }

        @Override
        public Picker getItem(int position) {
            return (Picker) pickers.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_picker_dialog, parent, false);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tvName.setText("" + getItem(position).getName());

            if (getItem(position).getSelected()) {
                viewHolder.tvName.setTextColor(activity.getResources().getColor(R.color.orange));
            } else {
                viewHolder.tvName.setTextColor(activity.getResources().getColor(R.color.black));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read by the time dialog's Next button as an index into the session's slots,
                    // which are in the same order as the pickers.
                    positionChooseTime = position;

                    for (Picker picker : pickers) {
                        picker.setSelected(false);
                    }

                    getItem(position).setSelected(true);
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView tvName;
        }
    }
}
