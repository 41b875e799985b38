/*
 * Runs the checkout screen as a dialog. It lists the order types the branch can serve now, lets
 * the customer pick order type, time, payment method, delivery address, instructions and promo
 * code, and then turns the cart into a CustomerOrder. Pressing Continue starts a chain of
 * background requests in which each AsyncTask callback starts the next step: branch-open check,
 * connectivity check, transaction id, order building and taxes, branch refresh and delivery-zone
 * checks, surcharge, discounts, customer locale update and finally the order summary dialog. The
 * choices live in the fields orderType (a localized label), paymentMethods (a payment code) and
 * orderTime, and most steps map the label back to DELIVERY, COLLECTION or CURB-SIDE by comparing
 * it with string resources. One shared progress dialog spans the chain, and a step that stops the
 * chain early normally cancels it and shows a toast or alert.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import com.selnenix.core.service.OpeningTimeService;
import com.selnenix.core.service.OrderDiscountRuleService;
import com.selnenix.core.service.PaymentMethodRuleService;
import com.selnenix.core.service.PromoCodeDiscountRuleService;
import com.selnenix.core.service.TransIDService;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.DeliveryZoneService;
import com.selnenix.core.service.api.v1.OneSignalCredentialsService;
import com.selnenix.core.service.api.v1.OrderDiscountRuleTransactionService;
import com.selnenix.core.service.api.v1.PromoCodeDiscountRuleTransactionService;
import com.selnenix.core.service.api.v1.ServiceService;
import com.selnenix.core.util.DateUtil;
import com.selnenix.core.util.PostCodeSplitterUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.ordertiger.R;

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
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * DialogFragment that keeps all checkout state in fields, because the steps run in separate
 * AsyncTask callbacks and pass data to each other through them. company, branch, customer and
 * shoppingCart come from the constructor. The host must be a MainActivity, whose public company,
 * branch, customer, city, area, postCode and languageCountry fields are read directly in several
 * steps.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class CheckOutDialog extends DialogFragment implements View.OnClickListener {

    // Shared, non-cancelable waiting dialog. getOrderTypes, checkBranchOpen,
    // getPaymentMethodsFromOrderType and the promo-code OK handler each create and show a new one.
    // Later steps only cancel whichever instance the field holds at that moment, so a step that
    // ends the chain has to cancel it or the screen stays blocked.
    private ProgressDialog mProgressBar;
    // Built in onCreateView from the host activity and used only by continueCheckOut to test
    // mobile connectivity before any order request is sent.
    private CheckConnectInternet checkConnectInternet;
    // Host activity cast to MainActivity in onCreateView. onCreate runs before it is assigned, so
    // code reachable from onCreate has to use getActivity() instead.
    private MainActivity activity;

    // Lines of the selected address. setAddress fills tvAddress from the first two address-field
    // rules and tvPostCode from the rest.
    private TextView tvPostCode;
    private TextView tvAddress;
    private TextView tvDeliveryAddress;
    private TextView tvName;
    private TextView tvEmail;
    private TextView tvPhone;
    private TextView tvOrderTime;

    // Chosen order type as the localized spinner label, such as the storeinfo_collection string,
    // not as the DELIVERY/COLLECTION/CURB-SIDE code. Most steps map it back by comparing it with
    // the collection and curb-side strings and treat anything else, including the initial empty
    // string, as DELIVERY.
    private String orderType = "";
    // Chosen payment type as a code (CARD, CASH, MPESA, PAYPAL or CARDTERMINAL) once
    // eventSpinPaymentMethod has matched the label. A label that matches none of them is kept as
    // the raw label, and the later mappings then fall through to CASH.
    private String paymentMethods = "";
    // Chosen order-time label, such as the localized "ASAP around 30 minutes" text.
    // creatCustomerOrder rewrites it into a fixed English form before it goes into the order.
    private String orderTime = "";

    // Spinners whose drop-downs onClick opens through performClick when the matching row is
    // tapped. Their item listeners copy the choice into orderType, paymentMethods and orderTime.
    private Spinner spinOrderType;
    private Spinner spinPaymentMethod;
    private Spinner spinOrderTime;

    // Adapter data for the three spinners. Each array is rebuilt and its adapter replaced whenever
    // the options change, and the item listeners index into the array by the selected position.
    private String[] strOrderTypes;
    private String[] strPaymentMethods;
    private String[] strOrderTime;
    private LinearLayout lnAddress;
    private LinearLayout lnUserInfo;
    private ImageView imgBack;
    private Button btnContinue;
    // Shown while an address is selected and hidden when the customer has no saved address.
    private LinearLayout lnDetailAddress;
    private LinearLayout lnPaymentMethod;
    private LinearLayout lnOrderTime;

    // Its text goes into the order's specialInstructions for every order type, including when the
    // field is hidden for collection or curb-side.
    private EditText edtInstructions;
    private ShoppingCart shoppingCart;
    private Branch branch;
    private Customer customer;
    private Company company;
    // Branch payment method matched by setPaymentMethod during postData and passed on to
    // OrderSummaryDialog. It is written from postData's background thread and read later on the
    // main thread in updateCustomer.
    private PaymentMethod paymentMethod;
    // First zone returned by the coordinate-based lookup in findDeliveryZones, or null when the
    // lookup found none.
    private DeliveryZone deliveryZoneCityPolygon;
    // Address shown by setAddress. handleProcessCheckOut reads its coordinates and
    // creatCustomerOrder copies its fields. It stays null until setAddress runs with a non-empty
    // address list.
    private Address address;
    // Promo code input. An empty string means no promo code in the discount steps; whitespace-only
    // text does not count as empty.
    private EditText edtPromoCode;

    // Index, in the iteration order of customer.getAddresses(), of the address now shown. It is
    // passed to AddressBookDialog so that the dialog can mark the current choice.
    private int positionSelect = 0;
    // Static list of live dialogs. Entries are added in onCreate and removed in onDestroy and
    // onDetach. getInstances returns this list itself, not a copy.
    private static List<CheckOutDialog> instances = new ArrayList<>();
    private FrameLayout frTitle;

    // Visible only while no address is shown, as the hint that the row leads to adding one.
    private ImageView imgDisclosureAddress;
    // When true, the delivery-zone minimum, zone food minimum and payment-method minimum checks
    // are skipped, and the order goes straight to surcharge handling once the zone and delivery
    // charge are set.
    private boolean isReOrder = false;
    private LinearLayout lnOrderType;
    // Row captions that show the chosen value in bold red under the caption text.
    private TextView tvOrderType;
    private TextView tvPaymentMethod;

    // Public no-argument constructor that Fragment needs in order to re-create the fragment. It
    // leaves company, branch, customer and shoppingCart null.
    public CheckOutDialog() {

    }

    public static List<CheckOutDialog> getInstances() {
        return instances;
    }

    // Main constructor. It keeps references to the given objects, and later steps change customer
    // and read shoppingCart through them. SuppressLint silences the lint rule against fragments
    // having non-default constructors.
    @SuppressLint("ValidFragment")
    public CheckOutDialog(Company company, Branch branch, Customer customer, ShoppingCart shoppingCart, boolean isReOrder) {
        this.shoppingCart = shoppingCart;
        this.branch = branch;
        this.customer = customer;
        this.isReOrder = isReOrder;
        this.company = company;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, which is why it is applied here
        // and not in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // A fragment that goes through both onDetach and onDestroy is removed twice, and the
        // second remove on the list just returns false.
        instances.add(this);

        // company must already be set here. This runs before onCreateView assigns activity, so the
        // host is read with getActivity() for OneSignal.startInit.
        if (company.isClientSendPushNotification()) {
            // Sets OneSignal to show pushes as system notifications even while the app is in the
            // foreground, and to drop the subscription when the user turns notifications off.
            OneSignal.startInit(getActivity())
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();

            // Links the customer's email to this device's push registration.
            OneSignal.syncHashedEmail(customer.getEmail());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        // getDialog() is null when the fragment is embedded in a layout instead of shown as a
        // dialog, so the fade animation is applied only in the dialog case.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Throws ClassCastException under any other host activity. The MainActivity fields are
        // read throughout the checkout chain.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);

        // attachToRoot is false because DialogFragment adds the returned view to the dialog window
        // itself.
        View view = inflater.inflate(R.layout.dialog_check_out, container, false);
        init(view);
        // Works as a one-shot delay of about 300 ms: the 1000 ms tick interval is longer than the
        // whole duration, so onTick does no work and onFinish starts loading order types.
        CountDownTimer countDownTimer = new CountDownTimer(300, 1000) {
            public void onTick(long l) {

            }

            public void onFinish() {
                getOrderTypes();
            }
        };
        countDownTimer.start();
        return view;
    }

    // Looks up every view in the inflated layout and wires the click handlers. It must run before
    // getOrderTypes or setData touch any of these fields.
    private void init(View view) {

        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);

        lnOrderType = (LinearLayout) view.findViewById(R.id.ln_order_type);
        lnOrderTime = (LinearLayout) view.findViewById(R.id.ln_order_time);
        lnPaymentMethod = (LinearLayout) view.findViewById(R.id.ln_payment_method);

        lnDetailAddress = (LinearLayout) view.findViewById(R.id.ln_detail_address);
        spinOrderType = (Spinner) view.findViewById(R.id.spin_order_type);
        spinPaymentMethod = (Spinner) view.findViewById(R.id.spin_payment_method);
        spinOrderTime = (Spinner) view.findViewById(R.id.spin_order_time);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgDisclosureAddress = (ImageView) view.findViewById(R.id.img_disclosure_address);

        tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        tvDeliveryAddress = (TextView) view.findViewById(R.id.tv_delivery_address);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);

        btnContinue = (Button) view.findViewById(R.id.btn_continue);

        lnAddress = (LinearLayout) view.findViewById(R.id.ln_delivery_address);
        lnUserInfo = (LinearLayout) view.findViewById(R.id.ln_contact_details);
        edtInstructions = (EditText) view.findViewById(R.id.edt_instructions);
        edtPromoCode = (EditText) view.findViewById(R.id.edt_promotional_code);

        //Text button
        tvOrderType = (TextView) view.findViewById(R.id.tv_order_type);
        tvPaymentMethod = (TextView) view.findViewById(R.id.tv_payment_method);
        tvOrderTime = (TextView) view.findViewById(R.id.tv_order_time);

        //Event
        imgBack.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        lnAddress.setOnClickListener(this);
        lnUserInfo.setOnClickListener(this);
        lnOrderType.setOnClickListener(this);
        lnOrderTime.setOnClickListener(this);
        lnPaymentMethod.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The chat button is hidden when the screen opens. Its listener starts the chat activity
        // only after the button is shown again.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent openZopimChat = new Intent(activity, com.zopim.android.sdk.prechat.ZopimChatActivity.class);
                startActivity(openZopimChat);
            }
        });
    }

    // Fills the contact rows and the address section, and registers this device's push player ID
    // for the customer when the company sends pushes. getDataFromOrderTypes calls it after the
    // order-type spinner has been set up.
    private void setData() {

        tvName.setText(customer.getFirstName() + " " + customer.getLastName());
        tvEmail.setText(customer.getEmail());
        tvPhone.setText(customer.getPhone());

        // The first saved address in iteration order is shown by default, and setAddress(0) also
        // sets positionSelect to 0.
        if (customer.getAddresses() != null && customer.getAddresses().size() > 0) {
            setAddress(0);
        } else {
            // With no saved address the row turns into a bold "add new address" prompt. onClick
            // then opens the add-address screen instead of the address book.
            tvDeliveryAddress.setText(activity.getResources().getString(R.string.add_new_address));
            tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
            imgDisclosureAddress.setVisibility(View.VISIBLE);
            lnDetailAddress.setVisibility(View.GONE);
        }

        // save player id onesignal to customer
        if (activity.company.isClientSendPushNotification()) {
            boolean isExisted = false;
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            if (status != null) {
                // The player ID comes from OneSignal's current subscription state for this device.
                String playerID = status.getSubscriptionStatus().getUserId();
                if (customer.getOneSignalCredentials() != null) {
                    for (OneSignalCredentials obj : customer.getOneSignalCredentials()) {
                        // The device counts as already registered when any stored credential
                        // carries exactly this player ID.
                        if (obj.getPlayerID().equals(playerID)) {
                            isExisted = true;
                            break;
                        }
                    }
                }

                // Only an unregistered device is posted, so opening checkout again on the same
                // device does not add a duplicate credential.
                if (!isExisted) {
                    OneSignalCredentials oneSignalCredentials = new OneSignalCredentials();
                    oneSignalCredentials.setPlayerID(playerID);
                    oneSignalCredentials.setCustomerID(customer.getId());
                    createOneSignalCredentials(oneSignalCredentials);
                }

            }
        }
    }

    // Posts a new push credential on a background thread. The returned object is not used; the
    // callback only cancels the progress dialog.
    private void createOneSignalCredentials(OneSignalCredentials oneSignalCredentials ) {

        OneSignalCredentialsService oneSignalCredentialsService = new OneSignalCredentialsService();
        oneSignalCredentialsService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, OneSignalCredentials> task = new AsyncTask<Void, Void, OneSignalCredentials>() {
            @Override
            protected OneSignalCredentials doInBackground(Void... voids) {
                OneSignalCredentials result = null;
                try {
                    // Any exception is swallowed and leaves result null, and the callback behaves
                    // the same either way.
                    result = oneSignalCredentialsService.createOneSignalCredentials(oneSignalCredentials);
                } catch (Exception e) {

                }
                return result;
            }

            @Override
            protected void onPostExecute(OneSignalCredentials result) {
                // Returns early once the fragment has been detached, so no dialog is touched after
                // that.
                if (isDetached()) return;
                // Cancels whichever progress dialog the shared field holds when this request
                // finishes.
                mProgressBar.cancel();
            }
        };
        task.execute();
    }

    // Decides whether an order type is open by using the first active service of that type:
    // OpeningTimeService.isBranchOpenLocal checks the branch with that service's minsBeforeClose.
    // With no active service of the type it returns false. getDataFromBranch uses it.
    private boolean checkBranchOpenByOrderType(String orderType) {
        OpeningTimeService openingTimeService = new OpeningTimeService();
        Collection<Service> services = branch.getServices();

        for (Service service : services) {
            if (!service.isActive()) {
                continue;
            }
            if (service.getOrderType().equals(orderType)) {
                return openingTimeService.isBranchOpenLocal(branch, service.getMinsBeforeClose(), orderType);
            }
        }

        return false;
    }

    // Finds which order types the branch can take now and fills the order-type spinner. It starts
    // one background isBranchOpen request per branch service and collects the results in a shared
    // list. When the callback for the last service in the collection runs, it either shows "shop
    // is closed" or hands the list to getDataFromOrderTypes.
    private void getOrderTypes() {

        // The waiting dialog is shown before any request starts and is cancelled by the callback
        // that handles the last service.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        // Filled only inside onPostExecute, which runs on the main thread, so the callbacks need
        // no locking.
        final ArrayList<String> orderTypes = new ArrayList<>();
        final Collection<Service> services = branch.getServices();

        for (final Service thisService : services) {

            final OpeningTimeService openingTimeService = new OpeningTimeService();
            openingTimeService.setRestTemplate(new RestTemplate());
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    Boolean result = false;
                    try {
                        // Passes the service's minsBeforeClose and order type. An exception is
                        // printed and leaves the result false, so that service counts as closed.
                        result = openingTimeService.isBranchOpen(branch, thisService.getMinsBeforeClose(), thisService.getOrderType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    // A type is added once, when the service is active and the branch is open now
                    // or takes pre-orders. For example, an active DELIVERY service on a closed
                    // branch is added only if getHasPreOrdering() is true.
                    if ((branch.getHasPreOrdering() || result) && thisService.isActive() && !orderTypes.contains(thisService.getOrderType())) {
                        orderTypes.add(thisService.getOrderType());
                    }

                    // Completion is detected by matching the id of the collection's last service.
                    // execute() runs tasks on AsyncTask's serial executor, so the callbacks arrive
                    // in submission order and this one sees every earlier result.
                    if (thisService.getId() == ((Service) services.toArray()[services.size() - 1]).getId()) {
                        // An empty list means no active service is open and pre-ordering is off,
                        // so the dialog shows "shop is closed" and no spinner is filled.
                        if (orderTypes.size() == 0) {
                            mProgressBar.cancel();
                            Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                        } else {
                            mProgressBar.cancel();
                            getDataFromOrderTypes(orderTypes);
                        }
                    }

                }
            };
            // Each service gets its own task and its own OpeningTimeService with a new
            // RestTemplate.
            task.execute();
        }
    }

    // Turns order-type codes into localized spinner labels in strOrderTypes, then sets up the
    // spinner and the contact and address rows.
    private void getDataFromOrderTypes(ArrayList<String> orderTypes) {
        strOrderTypes = new String[orderTypes.size()];

        // The exact pair collection and delivery, without curb-side, is always shown delivery
        // first. For example, ["COLLECTION","DELIVERY"] becomes [delivery label, collection
        // label], so delivery is the default selection.
        if (orderTypes.contains("COLLECTION") && orderTypes.contains("DELIVERY") && !orderTypes.contains("CURB-SIDE")) {
            strOrderTypes[0] = getString(R.string.storeinfo_delivery);
            strOrderTypes[1] = getString(R.string.storeinfo_collection);
        } else {
            // Any other set keeps the order in which the callbacks added the codes, with each
            // index mapped to its own label.
            for (int i = 0; i < orderTypes.size(); i++) {
                if (orderTypes.get(i).equals("DELIVERY")) {
                    strOrderTypes[i] = getString(R.string.storeinfo_delivery);
                }
                if (orderTypes.get(i).equals("COLLECTION")) {
                    strOrderTypes[i] = getString(R.string.storeinfo_collection);
                }

                if (orderTypes.get(i).equals("CURB-SIDE")) {
                    strOrderTypes[i] = getString(R.string.storeinfo_curb_side);
                }
            }
        }

        // Setting the adapter makes the spinner report its first item once laid out, which runs
        // eventSpinOrderType and loads payment methods for that type.
        setSpinOrderType();
        setData();
    }

    // Builds order-type labels and payment-type codes from the branch's enabled payment methods
    // alone, without a network request. Order types are kept only when checkBranchOpenByOrderType
    // finds them open now.
    private void getDataFromBranch() {

        Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();

        ArrayList<String> orderTypes = new ArrayList<>();
        ArrayList<String> paymentMethodTypes = new ArrayList<>();

        for (int i = 0; i < paymentMethods.size(); i++) {

            // Indexes a fresh toArray() copy to reach the i-th payment method in iteration order.
            PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
            if (paymentMethod.getStatus().equals("ENABLED")) {
                String orderType = paymentMethod.getOrderType();
                String paymentMethodType = paymentMethod.getPaymentType();
                // An order type is added once and only while open, so a closed type is left out
                // even when it has enabled payment methods.
                if (!orderTypes.contains(orderType) && checkBranchOpenByOrderType(orderType)) {
                    orderTypes.add(orderType);
                }

                // Payment types are collected whether or not their order type turned out to be
                // open.
                if (!paymentMethodTypes.contains(paymentMethodType)) {
                    paymentMethodTypes.add(paymentMethodType);
                }
            }
        }

        strOrderTypes = new String[orderTypes.size()];
        strPaymentMethods = new String[paymentMethodTypes.size()];

        //DisplayOrderType
        if (orderTypes.contains("COLLECTION") && orderTypes.contains("DELIVERY") && !orderTypes.contains("CURB-SIDE")) {
            strOrderTypes[0] = getString(R.string.storeinfo_delivery);
            strOrderTypes[1] = getString(R.string.storeinfo_collection);
        } else {
            for (int i = 0; i < orderTypes.size(); i++) {
                if (orderTypes.get(i).equals("DELIVERY")) {
                    strOrderTypes[i] = getString(R.string.storeinfo_delivery);
                }
                if (orderTypes.get(i).equals("COLLECTION")) {
                    strOrderTypes[i] = getString(R.string.storeinfo_collection);
                }

                if (orderTypes.get(i).equals("CURB-SIDE")) {
                    strOrderTypes[i] = getString(R.string.storeinfo_curb_side);
                }
            }
        }

        // Payment entries stay as raw codes here. setPaymentMethods is where codes become
        // localized labels.
        for (int i = 0; i < paymentMethodTypes.size(); i++) {
            strPaymentMethods[i] = paymentMethodTypes.get(i);
        }
    }

    // Builds the order-time choices for an order-type label. The label is mapped to its code, and
    // the first service of that type, active or not, supplies its orderTime in minutes. The result
    // holds one "ASAP around N minutes" entry, or is empty when no service has that type.
    private ArrayList<String> getOrderTime(String strOrderType) {
        // Any label other than the collection or curb-side strings is treated as DELIVERY.
        String orderType = "DELIVERY";
        if (strOrderType.equals(getResources().getString(R.string.storeinfo_collection))) {
            orderType = "COLLECTION";
        }
        if (strOrderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            orderType = "CURB-SIDE";
        }

        DecimalFormat oTwoPlaces = new DecimalFormat("00");

        Collection<Service> services = branch.getServices();
        for (Service service : services) {
            if (service.getOrderType().equals(orderType)) {
                int orderTime = service.getOrderTime();
                ArrayList<String> lst = new ArrayList<>();

                //Current date
                Date date = new Date();

                //Hour
                GregorianCalendar currentDate = new GregorianCalendar();
                Calendar cal = Calendar.getInstance();
                int year = currentDate.get(Calendar.YEAR);
                int month = currentDate.get(Calendar.MONTH);
                int dayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH);
                int hour24hrs = currentDate.get(Calendar.HOUR_OF_DAY);
                int minute = currentDate.get(Calendar.MINUTE);
                float round = (float) Math.ceil(((float) minute) / 5);
                GregorianCalendar gregorianCalendar1 = new GregorianCalendar();
                gregorianCalendar1.set(year, month, dayOfMonth ,hour24hrs, (int) (round * 5 + orderTime),0);
                String hms = oTwoPlaces.format(gregorianCalendar1.get(Calendar.HOUR_OF_DAY)) +
                        ":" + oTwoPlaces.format(gregorianCalendar1.get(Calendar.MINUTE));
                //Add text
                lst.add(getString(R.string.asap_around) +  " "  + orderTime  + " " +  getString(R.string.minutes));
                return lst;
            }
        }

        // No service of the type gives an empty list, so the time spinner has no items and
        // orderTime keeps its previous value, which is "" at first.
        return new ArrayList<>();
    }

    //region Spinner
    private void setSpinOrderType() {

        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, strOrderTypes);
        CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(activity, strOrderTypes);
        adapter.setDropDownViewResource((android.R.layout.simple_spinner_dropdown_item));
        spinOrderType.setAdapter(customAdapter);
        spinOrderType.setOnItemSelectedListener(new CheckOutDialog.eventSpinOrderType());
    }

    // Reacts to an order-type choice. It stores the label, updates the caption, shows or hides the
    // address and instructions, rebuilds the order-time spinner and loads the payment methods for
    // the mapped code.
    public class eventSpinOrderType implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            // Stores the label itself, not a code. Later steps compare it against the string
            // resources again.
            orderType = strOrderTypes[i];

            //Display text
            tvOrderType.setText(Html.fromHtml(activity.getResources().getString(R.string.order_type) + "\r\n<br><b><font color='red'>" + orderType + "</font></b></br>"));

            //Hidden or display delivery address
            if (orderType.equals(getResources().getString(R.string.storeinfo_collection)) || orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
                lnAddress.setVisibility(View.GONE);
                edtInstructions.setVisibility(View.GONE);
            } else {
                lnAddress.setVisibility(View.VISIBLE);
                edtInstructions.setVisibility(View.VISIBLE);
            }

            // Grocery-portal companies never show the instructions field. This runs after the
            // visibility choice above and overrides it.
            if (company.getCompanyType().equals("GROCERYPORTAL")) {
                edtInstructions.setVisibility(View.GONE);
            }

            // Copies the single-entry (or empty) time list into the array that backs the time
            // spinner.
            final ArrayList<String> list = getOrderTime(orderType);
            strOrderTime = new String[list.size()];
            for (int i1 = 0; i1 < list.size(); i1++) {
                strOrderTime[i1] = list.get(i1);
            }

            // Replacing the time adapter makes eventSpinOrderTime store the first entry into
            // orderTime.
            setSpinOrderTime();

            String orderTypeTmp = "DELIVERY";
            if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
                orderTypeTmp = "COLLECTION";
            }
            if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
                orderTypeTmp = "CURB-SIDE";
            }
            // Each order-type change starts a network fetch of that type's payment methods, which
            // rebuilds the payment spinner when it returns.
            getPaymentMethodsFromOrderType(orderTypeTmp);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    // Puts strPaymentMethods into the payment spinner through CustomSpinnerAdapter and attaches
    // eventSpinPaymentMethod, whose first callback sets paymentMethods.
    private void setSpinPaymentMethod() {

        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, strPaymentMethods);
        CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(activity, strPaymentMethods);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
        spinPaymentMethod.setAdapter(customAdapter);
        spinPaymentMethod.setOnItemSelectedListener(new CheckOutDialog.eventSpinPaymentMethod());
    }

    // Turns the chosen payment label back into the code that the minimum checks, surcharge
    // matching and the order use.
    public class eventSpinPaymentMethod implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            // Starts from the label itself, which stays in place when none of the comparisons
            // below match.
            paymentMethods = strPaymentMethods[i];

            // For example, choosing the label from R.string.cash stores "CASH". The checks run in
            // this order and the first match wins.
            if (strPaymentMethods[i].equals(getResources().getString(R.string.card))) {
                paymentMethods = "CARD";
            } else if (strPaymentMethods[i].equals(getResources().getString(R.string.cash))) {
                paymentMethods = "CASH";
            } else if (strPaymentMethods[i].equals(getResources().getString(R.string.mpesa))) {
                paymentMethods = "MPESA";
            } else if (strPaymentMethods[i].equals("PAYPAL")) {
                paymentMethods = "PAYPAL";
            } else if (strPaymentMethods[i].equals(getResources().getString(R.string.card_terminal))) {
                paymentMethods = "CARDTERMINAL";
            }

            // The caption shows the localized label, not the stored code.
            tvPaymentMethod.setText(Html.fromHtml(activity.getResources().getString(R.string.payment_method) + "\r\n<br><b><font color='red'>" + strPaymentMethods[i] + "</font></b></br>"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    // Puts strOrderTime into the time spinner through CustomSpinnerAdapter and attaches
    // eventSpinOrderTime.
    private void setSpinOrderTime() {

        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, strOrderTime);
        CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(activity, strOrderTime);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
        spinOrderTime.setAdapter(customAdapter);
        spinOrderTime.setOnItemSelectedListener(new CheckOutDialog.eventSpinOrderTime());
    }

    public class eventSpinOrderTime implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            // Stores the label exactly as shown. creatCustomerOrder replaces its localized parts
            // when building the order.
            orderTime = strOrderTime[i];
            //Display text
            tvOrderTime.setText(Html.fromHtml(activity.getResources().getString(R.string.order_time) + "\r\n<br><b><font color='red'>" + orderTime + "</font></b></br>"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    //endregion
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnContinue) {
            // Starts the checkout chain. The first step asks the server whether the selected
            // service is open.
            checkBranchOpen(branch);
        } else if (v == lnAddress) {
            // A customer with saved addresses gets the address book with the current choice
            // marked. With a null or empty list the host opens the add-address screen.
            if (customer.getAddresses() != null) {
                if (customer.getAddresses().size() > 0) {
                    AddressBookDialog dialog = new AddressBookDialog(customer.getAddresses(), positionSelect);
                    dialog.show(getChildFragmentManager(), "");
                } else {
                    activity.openAddNewAddress();
                }
            } else {
                activity.openAddNewAddress();
            }
        } else if (v == lnUserInfo) {
            // Opens the contact-details dialog as a child of this fragment, so it is dismissed
            // together with the checkout dialog.
            UserInfoDialog dialog = new UserInfoDialog(customer);
            dialog.show(getChildFragmentManager(), "");
        } else if (v == lnOrderType) {
            // The rows act as large tap targets that open the matching spinner's drop-down.
            spinOrderType.performClick();
        } else if (v == lnOrderTime) {
            spinOrderTime.performClick();
        } else if (v == lnPaymentMethod) {
            spinPaymentMethod.performClick();
        }
    }

    // Checks with the server that the branch serves the selected order type now. It maps the label
    // to a code, shows the waiting dialog and fetches the branch's services of that type in its
    // time zone. The result is passed to handleProcessCheckOut, and a failed request ends the
    // chain with a toast.
    private void checkBranchOpen(Branch branch) {

        // Labels that match neither collection nor curb-side, including "", are checked as
        // DELIVERY.
        String orderTypeTmp = "DELIVERY";
        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
            orderTypeTmp = "COLLECTION";
        }
        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            orderTypeTmp = "CURB-SIDE";
        }
        String finalOrderTypeTmp = orderTypeTmp;
        Collection<Service> services = branch.getServices();
        int timeOpenBeforeClosing = 0;
        for (Service service : services) {
            if (service.isActive() && service.getOrderType().equals(finalOrderTypeTmp)) {
                timeOpenBeforeClosing = service.getMinsBeforeClose();
                break;
            }
        }

        // Progress bar
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Collection<Service>> task = new AsyncTask<Void, Void, Collection<Service>>() {
            @Override
            protected Collection<Service> doInBackground(Void... voids) {
                Collection<Service> result = null;
                try {
                    // ServiceService.findServices is queried for this branch id, order-type code
                    // and branch time zone. An exception is printed and leaves result null.
                    result = serviceService.findServices(0, 10, branch.getId(), finalOrderTypeTmp, branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Collection<Service> result) {
                boolean isBranchOpen = false;

                if (result != null) {
                    for (Service service : result) {
                        // The branch counts as open when one returned service is active, has the
                        // chosen type and is serving now, or the branch takes pre-orders. The loop
                        // stops at the first such service.
                        if ((service.isServingNow() || branch.getHasPreOrdering())  && service.isActive() && service.getOrderType().equals(finalOrderTypeTmp)) {
                            isBranchOpen = true;
                            break;
                        }
                    }

                    // The waiting dialog stays up here; handleProcessCheckOut cancels it on the
                    // paths that stop checkout.
                    handleProcessCheckOut(isBranchOpen);
                } else {
                    // A null result means the request failed, so the chain ends with an error
                    // toast.
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute();
    }

    // Decides whether checkout can go on. When open, delivery orders need a saved address, and
    // coordinate-based zone types also need non-empty coordinates on the selected address.
    // Collection and curb-side go straight on. When closed, only branches that take pre-orders go
    // on. Each stopping path cancels the waiting dialog.
    private void handleProcessCheckOut(Boolean isBranchOpen) {
        if (isBranchOpen) {

            if (orderType != null) {

                // Any label that is neither collection nor curb-side takes the delivery path,
                // including the initial "".
                if (!orderType.equals(getString(R.string.storeinfo_collection)) &&
                        !orderType.equals(getString(R.string.storeinfo_curb_side))) {

                    // Check if addresses not empty
                    boolean isValidToContinueCheckOut = true;

                    if (customer.getAddresses() != null) {
                        if (customer.getAddresses().size() > 0) {

                            // polygon and radius zones need the address coordinates
                            if (company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                                    company.getDeliveryZoneType().equals("POLYGON") ||
                                    company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                                    company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                                // Coordinate-based zone types start as invalid and pass only when
                                // the shown address has a non-empty field named "coordinates" in
                                // any letter case.
                                isValidToContinueCheckOut = false;

                                if (address.getAddressFields() != null) {
                                    for (AddressField addressField : address.getAddressFields()) {
                                        if (addressField.getFieldName().toLowerCase().equals("coordinates")) {
                                            if (!addressField.getFieldValue().equals("")) {
                                                isValidToContinueCheckOut = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // On success the waiting dialog is left showing for the next steps.
                            if (isValidToContinueCheckOut) {
                                continueCheckOut();
                            } else {
                                mProgressBar.cancel();
                                // Explains that the address has no coordinates. The customer stays
                                // on this screen to pick or fix an address.
                                showAllergy();
                            }
                        } else {
                            // An empty address list stops checkout and opens the add-address
                            // screen on the host.
                            mProgressBar.cancel();
                            Toast.makeText(activity, getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                            activity.openAddNewAddress();
                        }
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                        activity.openAddNewAddress();
                    }
                } else {
                    // Collection and curb-side orders need no address, so no address checks run.
                    continueCheckOut();
                }

            } else {
                mProgressBar.cancel();
                Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            }

        } else {
            // When the server reports no open service, checkout can still go on as a pre-order.
            // This reads the flag from the host activity's branch, not from this.branch.
            if (orderType != null) {
                if (activity.branch.getHasPreOrdering()) {
                    continueCheckOut();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                }
            } else {
                mProgressBar.cancel();
                Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            }

        }
    }

    // Shows a non-cancelable alert with the no-coordinates message. Its OK button only closes the
    // alert.
    private void showAllergy() {
        new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.alert_no_coordinate))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    // Loads the branch's payment methods that apply to an order-type code on a background thread,
    // under a new waiting dialog, and rebuilds the payment spinner from them.
    private void getPaymentMethodsFromOrderType(String strOrderType) {

        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        PaymentMethodRuleService paymentMethodRuleService = new PaymentMethodRuleService();
        paymentMethodRuleService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Collection<PaymentMethod>> task = new AsyncTask<Void, Void, Collection<PaymentMethod>>() {
            @Override
            protected Collection<PaymentMethod> doInBackground(Void... voids) {
                Collection<PaymentMethod> result = null;
                try {
                    // PaymentMethodRuleService filters branch.getPaymentMethods() by the code. An
                    // exception is printed and leaves result null.
                    result = paymentMethodRuleService.getPaymentMethodsByOrderType(branch.getPaymentMethods(), strOrderType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Collection<PaymentMethod> result) {
                // On success the dialog is cancelled before the spinner is rebuilt. A null result
                // shows an error toast and leaves the old payment choices in place.
                if (result != null) {
                    mProgressBar.cancel();
                    setPaymentMethods(result);

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };

        task.execute();

    }

    // Turns the enabled payment methods into localized spinner labels. Entries keep their order
    // and duplicates are not removed.
    private void setPaymentMethods(Collection<PaymentMethod> paymentMethods) {

        ArrayList<String> paymentMethodTypes = new ArrayList<>();

        for (PaymentMethod paymentMethod : paymentMethods) {

            // Disabled methods are dropped here, before any label mapping.
            if (paymentMethod.getStatus().equals("ENABLED")) {
                paymentMethodTypes.add(paymentMethod.getPaymentType());
            }
        }

        strPaymentMethods = new String[paymentMethodTypes.size()];
        for (int i = 0; i < paymentMethodTypes.size(); i++) {

            // Codes are matched one by one. For example, "CARDTERMINAL" becomes the card_terminal
            // string and "PAYPAL" stays the literal text.
            if (paymentMethodTypes.get(i).equals("CASH")) {
                strPaymentMethods[i] = getString(R.string.cash);
            }
            if (paymentMethodTypes.get(i).equals("CARD")) {
                strPaymentMethods[i] = getString(R.string.card);
            }
            if (paymentMethodTypes.get(i).equals("MPESA")) {
                strPaymentMethods[i] = getString(R.string.mpesa);
            }
            if (paymentMethodTypes.get(i).equals("PAYPAL")) {
                strPaymentMethods[i] = "PAYPAL";
            }

            if (paymentMethodTypes.get(i).equals("CARDTERMINAL")) {
                strPaymentMethods[i] = getString(R.string.card_terminal);
            }

        }

        // Rebuilding the adapter makes eventSpinPaymentMethod store the code of the first entry
        // into paymentMethods.
        setSpinPaymentMethod();
    }

    // Goes on to order creation only when CheckConnectInternet reports a mobile connection.
    // Otherwise it cancels the waiting dialog and shows the no-internet toast.
    private void continueCheckOut() {

        if (checkConnectInternet.checkMobileInternetConnect()) {
            insertNewTransaction();
        } else {
            mProgressBar.cancel();
            Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }


    // Gets a new transaction id for the branch's time zone from TransIDService on a background
    // thread and passes it to creatCustomerOrder. A null result ends the chain with an error
    // toast.
    private void insertNewTransaction() {
        TransIDService transIDService = new TransIDService();
        transIDService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String result = null;
                try {
                    result=transIDService.insertNewTransaction(branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (isDetached()) return;

                if (result != null) {
                    // Removes every double-quote character from the response, so a quoted value
                    // such as "T1" becomes T1 before it is stored on the order.
                    creatCustomerOrder(result.replace("\"", ""));

                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };

        task.execute();
    }

    // Builds the CustomerOrder from the screen state: delivery address fields, customer and branch
    // ids, cart value, notification flags, instructions, device IP, order type and payment codes,
    // order time and promo code. It then computes taxes and continues with the branch refresh.
    private void creatCustomerOrder(String transID) {

        CustomerOrder customerOrder = new CustomerOrder();

        // Only delivery orders, meaning any label other than collection or curb-side, get an
        // address copied into the order.
        if (!orderType.equals(getString(R.string.storeinfo_collection)) && !orderType.equals(getString(R.string.storeinfo_curb_side))) {
            CustomerOrderAddress customerOrderAddress = new CustomerOrderAddress();
            // The selected address's id is kept so that later steps can find the saved address
            // again in customer.getAddresses().
            customerOrderAddress.setId(address.getId());
            Collection<CustomerOrderAddressField> customerOrderAddressFields = new LinkedList<>();
            Collection<AddressField> addressFields = address.getAddressFields();

            // Which fields are copied depends on the host company's delivery-zone type.
            String deliveryZoneType = activity.company.getDeliveryZoneType();
            if (deliveryZoneType.equals("CITYAREA")) {
                AddressField addressFieldAddressline1 = (AddressField) addressFields.toArray()[0];
                AddressField addressFieldAddressline2 = (AddressField) addressFields.toArray()[1];

                CustomerOrderAddressField customerOrderAddressFieldAddressline1 = new CustomerOrderAddressField();
                // Field names use camel case (addressLine1) while labels are lower case; the later
                // lookups compare names case-insensitively.
                customerOrderAddressFieldAddressline1.setFieldName("addressLine1");
                customerOrderAddressFieldAddressline1.setFieldValue(addressFieldAddressline1.getFieldValue());
                customerOrderAddressFieldAddressline1.setLabel("addressline1");
                customerOrderAddressFields.add(customerOrderAddressFieldAddressline1);

                CustomerOrderAddressField customerOrderAddressFieldAddressline2 = new CustomerOrderAddressField();
                customerOrderAddressFieldAddressline2.setFieldName("addressLine2");
                customerOrderAddressFieldAddressline2.setFieldValue(addressFieldAddressline2.getFieldValue());
                customerOrderAddressFieldAddressline2.setLabel("addressline2");
                customerOrderAddressFields.add(customerOrderAddressFieldAddressline2);

                // A third field is copied only when its name is exactly "city" or "postCode". Any
                // other name at index 2 is left out.
                if (addressFields.size() > 2) {
                    AddressField addressField3 = (AddressField) addressFields.toArray()[2];
                    if (addressField3.getFieldName().equals("city")) {

                        CustomerOrderAddressField customerOrderAddressField3 = new CustomerOrderAddressField();
                        customerOrderAddressField3.setFieldName("city");
                        customerOrderAddressField3.setFieldValue(addressField3.getFieldValue());
                        customerOrderAddressField3.setLabel("city");

                        customerOrderAddressFields.add(customerOrderAddressField3);

                    } else if (addressField3.getFieldName().equals("postCode")) {

                        CustomerOrderAddressField customerOrderAddressField3 = new CustomerOrderAddressField();
                        // postCode is stored under the lower-case name "postcode", the name that
                        // the post-code lookups search for.
                        customerOrderAddressField3.setFieldName("postcode");
                        customerOrderAddressField3.setFieldValue(addressField3.getFieldValue());
                        customerOrderAddressField3.setLabel("postcode");

                        customerOrderAddressFields.add(customerOrderAddressField3);
                    }
                }

                // A fourth field is always stored as "area", whatever name it has in the saved
                // address.
                if (addressFields.size() > 3) {
                    AddressField addressField4 = (AddressField) addressFields.toArray()[3];
                    CustomerOrderAddressField customerOrderAddressField4 = new CustomerOrderAddressField();
                    customerOrderAddressField4.setFieldName("area");
                    customerOrderAddressField4.setFieldValue(addressField4.getFieldValue());
                    customerOrderAddressField4.setLabel("area");

                    customerOrderAddressFields.add(customerOrderAddressField4);
                }

            } else {

                boolean isExisted = false;

                // Non-city-area types need at least three fields. Index 2 is taken as the post
                // code or zip code by position.
                AddressField addressFieldAddressline1 = (AddressField) addressFields.toArray()[0];
                AddressField addressFieldAddressline2 = (AddressField) addressFields.toArray()[1];
                AddressField addressField3 = (AddressField) addressFields.toArray()[2];

                CustomerOrderAddressField customerOrderAddressFieldAddressline1 = new CustomerOrderAddressField();
                customerOrderAddressFieldAddressline1.setFieldName("addressLine1");
                customerOrderAddressFieldAddressline1.setFieldValue(addressFieldAddressline1.getFieldValue());
                customerOrderAddressFieldAddressline1.setLabel("addressline1");
                customerOrderAddressFields.add(customerOrderAddressFieldAddressline1);

                CustomerOrderAddressField customerOrderAddressFieldAddressline2 = new CustomerOrderAddressField();
                customerOrderAddressFieldAddressline2.setFieldName("addressLine2");
                customerOrderAddressFieldAddressline2.setFieldValue(addressFieldAddressline2.getFieldValue());
                customerOrderAddressFieldAddressline2.setLabel("addressline2");
                customerOrderAddressFields.add(customerOrderAddressFieldAddressline2);

                // A company address rule named "zipCode" switches the third field to zip-code
                // naming.
                for (AddressFieldRule addressFieldRule : activity.company.getAddressFieldRules()){
                    if (addressFieldRule.getFieldName().equals("zipCode")) {
                        isExisted = true;
                        break;
                    }
                }

                CustomerOrderAddressField customerOrderAddressField3 = new CustomerOrderAddressField();
                // With that rule the field is named "zipCode" and labelled "zipcode"; without it
                // both are "postcode". The value is the same either way.
                customerOrderAddressField3.setFieldName(isExisted == false ?   "postcode" : "zipCode");
                customerOrderAddressField3.setFieldValue(addressField3.getFieldValue());
                customerOrderAddressField3.setLabel(isExisted == false ? "postcode" : "zipcode");
                customerOrderAddressFields.add(customerOrderAddressField3);

                if (deliveryZoneType.equals("CITYPOLYGON") || deliveryZoneType.equals("POLYGON") || deliveryZoneType.equals("RADIUS_KILOMETRES")
                        || deliveryZoneType.equals("RADIUS_MILES")) {
                    AddressField addressFieldCoordinates = null;
                    for (AddressField addressFieldItem : addressFields) {
                        // Matches the field name exactly, with no case folding.
                        if (addressFieldItem.getFieldName().equals("coordinates")) {
                            addressFieldCoordinates = addressFieldItem;
                            break;
                        }
                    }

                    // Without a coordinates field the order address simply has none.
                    // checkDeliveryZones reads the coordinates from the saved address, not from
                    // this list.
                    if (addressFieldCoordinates != null) {
                        CustomerOrderAddressField customerOrderAddressFieldCoordinate = new CustomerOrderAddressField();
                        customerOrderAddressFieldCoordinate.setFieldName("coordinates");
                        customerOrderAddressFieldCoordinate.setFieldValue(addressFieldCoordinates.getFieldValue());
                        customerOrderAddressFieldCoordinate.setLabel("coordinates");
                        customerOrderAddressFields.add(customerOrderAddressFieldCoordinate);

                    }
                }
            }

            customerOrderAddress.setCustomerOrderAddressFields(customerOrderAddressFields);

            customerOrder.setCustomerOrderAddress(customerOrderAddress);
        }

        customerOrder.setCustomerId(customer.getId());
        customerOrder.setBranchId(branch.getId());
        // Amount and subtotal both start at the cart value. The subtotal later gains the delivery
        // charge and surcharge and loses the order and promo discounts.
        customerOrder.setAmount(shoppingCart.getValue());
        customerOrder.setSubTotal(shoppingCart.getValue());
        customerOrder.setOrderStatus("PENDING");
        customerOrder.setTransId(transID);
        // Copies the branch's fax, SMS and phone-notify flags onto the order.
        setCustomerOrderSendSettings(customerOrder, branch);
        customerOrder.setCustomerPhone(customer.getPhone());
        customerOrder.setCustomerFirstName(customer.getFirstName());
        customerOrder.setCustomerLastName(customer.getLastName());
        customerOrder.setSpecialInstructions(edtInstructions.getText().toString());
        // May be null when no non-loopback interface is found.
        customerOrder.setIpAddress(getLocalIpAddress());

        // Maps the label back to a code. A label that matches none of the three strings is stored
        // as it is.
        if(orderType.equals(getString(R.string.storeinfo_collection))) {
            customerOrder.setOrderType("COLLECTION");
        }else if (orderType.equals(getString(R.string.storeinfo_delivery))) {
            customerOrder.setOrderType("DELIVERY");
        } else if (orderType.equals(getString(R.string.storeinfo_curb_side))) {
            customerOrder.setOrderType("CURB-SIDE");
        }else{
            customerOrder.setOrderType(orderType);
        }

        customerOrder.setPaymentType(paymentMethods);
        // Rewrites the localized parts into fixed English, so "<asap_around> 30 <minutes>" becomes
        // "ASAP (AROUND 30 minutes)".
        customerOrder.setOrderTime(orderTime.replace(getResources().getString(R.string.asap_around), "ASAP (AROUND").replace(getResources().getString(R.string.minutes), "minutes)"));
        customerOrder.setPromoCode(edtPromoCode.getText().toString());
        // Starts at zero; only calculatePromoCodeDiscounts sets a promo discount.
        customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);

        // At this point amount and subtotal both still equal the cart value.
        setCustomerOrderTaxes(customerOrder);

        // Continues with a fresh copy of the branch from the server, whose delivery zones the zone
        // checks use.
        findBranchByID(customerOrder);
    }

    // Builds one CustomerOrderTax per branch tax that applies to the order's type code or to ALL,
    // and replaces the order's tax collection with them.
    private void setCustomerOrderTaxes(CustomerOrder customerOrder) {

        BigDecimal taxAmount = BigDecimal.ZERO;
        Collection<CustomerOrderTax> customerOrderTaxes = new LinkedList<>();

        for (Tax tax : branch.getTaxes()) {

            // A tax is skipped unless its order type equals the order's code or is ALL. For
            // example, a COLLECTION-only tax is skipped for a DELIVERY order.
            if (!tax.getOrderType().equals(customerOrder.getOrderType()) && !tax.getOrderType().equals(OrderType.ALL.toString())) {
                continue;
            }

            // charge mode 2 is a percentage, 1 a fixed rate
            if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD.toString())) {
                // The rate is used as a fraction. With amount 20.00 and rate 0.10 the tax is 20.00
                // × 0.10 = 2.0000, as BigDecimal multiplication adds the scales (2 + 2).
                if (tax.getChargeMode() == 2) {
                    // take value from cart
                    taxAmount = customerOrder.getAmount().multiply(tax.getRate());
                }
            } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_SUBTOTAL.toString())) {
                if (tax.getChargeMode() == 2) {
                    // take value from cart
                    taxAmount = customerOrder.getSubTotal().multiply(tax.getRate());
                }
            } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_DELIVERY_FEE.toString())) {
                // The delivery charge is added to the food amount before the rate is applied.
                if (tax.getChargeMode() == 2) {
                    // take value from cart
                    taxAmount = customerOrder.getAmount().add(customerOrder.getDeliveryCharge()).multiply(tax.getRate());
                }
            } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_CARD_FEE.toString())) {
                // The card surcharge is added to the food amount before the rate is applied.
                if (tax.getChargeMode() == 2) {
                    // take value from cart
                    taxAmount = customerOrder.getAmount().add(customerOrder.getSurCharge()).multiply(tax.getRate());
                }
            }

            // A fixed-rate tax uses the rate itself as the amount, whatever the tax rule.
            if (tax.getChargeMode() == 1) {
                taxAmount = tax.getRate();
            }

            CustomerOrderTax customerOrderTax = new CustomerOrderTax();
            customerOrderTax.setOrderType(customerOrder.getOrderType());
            customerOrderTax.setTaxRule(tax.getTaxRule());
            customerOrderTax.setTaxLabel(tax.getTaxLabel());
            // The rate is stored along with the computed amount and charge mode, so both kinds of
            // tax can be shown later.
            customerOrderTax.setRate(tax.getRate());
            customerOrderTax.setTaxAmount(taxAmount);
            customerOrderTax.setChargeMode(tax.getChargeMode());
            customerOrderTax.setCustomerOrderId(customerOrder.getId());
            customerOrderTaxes.add(customerOrderTax);
        }

        customerOrder.setCustomerOrderTaxes(customerOrderTaxes);

    }

    // Fetches the branch again by id on a background thread. The fresh branch feeds the zone
    // checks: coordinate-based zone types for delivery go to checkDeliveryZones, and every other
    // case goes to createBrachDeliveryZone.
    private void findBranchByID(final CustomerOrder customerOrder) {

        BranchService newBranchService = new BranchService();
        newBranchService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Branch> task = new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                Branch result = null;
                try {
                    result = newBranchService.findBranchByID(false, branch.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Branch result) {
                if (isDetached()) return;

                if (result != null) {

                    // Only DELIVERY orders on polygon or radius zone types need the server-side
                    // coordinate lookup.
                    if ("DELIVERY".equals(customerOrder.getOrderType()) && (company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                            company.getDeliveryZoneType().equals("POLYGON") ||
                            company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                            company.getDeliveryZoneType().equals("RADIUS_MILES"))) {

                        checkDeliveryZones(result, customerOrder);
                    } else {
                        createBrachDeliveryZone(result, customerOrder);
                    }
                } else {
                    // A failed branch fetch ends the chain with an error toast.
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        task.execute();
    }

    // Takes the coordinates from the customer's saved address whose id matches the order address,
    // splits them into two parts and starts the zone lookup. If no usable coordinates are found,
    // it shows "we don't deliver to your area" and cancels the waiting dialog.
    private void checkDeliveryZones(Branch brnch, CustomerOrder customerOrder) {

        String[] coordinates;
        boolean isProcess = false;
        if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getId() != null) {

            for (Address address : customer.getAddresses()) {
                // Compares the ids as strings, so the comparison is by value whatever boxed type
                // each id has.
                if (address.getId().toString().equals(customerOrder.getCustomerOrderAddress().getId().toString())) {
                    for (AddressField addressField : address.getAddressFields()) {
                        if (addressField.getFieldName().toLowerCase().equals("coordinates")) {
                            if (addressField.getFieldValue() != null) {
                                // Splits on commas first. For example, "51.5,-0.12" gives two
                                // parts. split keeps spaces, so "51.5, -0.12" gives "51.5" and "
                                // -0.12".
                                coordinates = addressField.getFieldValue().split(",");

                                // With no comma the value is split on spaces instead, so "51.5
                                // -0.12" also gives two parts.
                                if (coordinates.length == 1) {
                                    coordinates = addressField.getFieldValue().split(" ");
                                }

                                // At least two parts are needed. Only the first two reach the zone
                                // query, and the lookup then continues asynchronously.
                                if (coordinates != null && coordinates.length > 1) {
                                    findDeliveryZones(coordinates, brnch, customerOrder);
                                    isProcess = true;
                                }
                            }
                            // Stops at the first field named coordinates, whether or not its value
                            // was usable.
                            break;
                        }
                    }
                }
            }
        }

        if (!isProcess) {
            Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
            mProgressBar.cancel();
        }
    }

    // Asks DeliveryZoneService which zones of the company's type contain the coordinates and takes
    // the first one. It then checks the minimums, sets the delivery charge and passes the order to
    // postData. A failing check cancels the waiting dialog and shows a toast.
    private void findDeliveryZones(String[] coordinates, Branch newBranch, final CustomerOrder customerOrder) {

        DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        deliveryZoneService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Collection<DeliveryZone>> task = new AsyncTask<Void, Void, Collection<DeliveryZone>>() {
            @Override
            protected Collection<DeliveryZone> doInBackground(Void... voids) {
                Collection<DeliveryZone> result = null;
                try {
                    // The first two coordinate parts are passed as strings, unparsed, together
                    // with the company's zone type and the refreshed branch id.
                    result = deliveryZoneService.findDeliveryZones(0, 20, company.getDeliveryZoneType(), newBranch.getId(), null, coordinates[0], coordinates[1], null, null, null, null, null, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> result) {
                if (result != null) {
                    // Catch deliver zone.
                    if (result.size() > 0) {
                        // Uses the first zone in the returned collection's iteration order.
                        deliveryZoneCityPolygon = (DeliveryZone) result.toArray()[0];
                    } else {
                        deliveryZoneCityPolygon = null;
                    }
                    if (deliveryZoneCityPolygon == null) {
                        Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    } else {

                        if (!isReOrder) {
                            // The cart value has to be at least the zone's minimumDelivery. The
                            // minimum in the message comes from getMinOrder, which reads the
                            // branch's first zone for these types.
                            if (!validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZoneCityPolygon)) {

                                Toast.makeText(activity, getResources().getString(R.string.value_minimum_is) + " " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                                mProgressBar.cancel();
                                return;
                            }
                        }

                        // calculate delivery charge
                        if ("DELIVERY".equals(customerOrder.getOrderType())) {
                            // take value from delivery zone base on DeliveryZoneType
                            BigDecimal deliveryCharge = getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZoneCityPolygon);
                            customerOrder.setDeliveryCharge(deliveryCharge);
                            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
                        } else {
                            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
                        }

                        // validate minimum
                        if (!isReOrder) {
                            // This overload checks the outward-code zone minimum. For collection
                            // and curb-side it returns zero, which counts as passing.
                            if (validateMinimumAmountPaymentMethod(shoppingCart.getValue(), customerOrder).compareTo(BigDecimal.ZERO) > 0) {
                                Toast.makeText(activity, "The minimum food order value is " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                                mProgressBar.cancel();
                                return;
                            } else {
                                // Maps the label to a code again, with DELIVERY as the default.
                                String orderTypeTmp = "DELIVERY";
                                if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
                                    orderTypeTmp = "COLLECTION";
                                }

                                if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
                                    orderTypeTmp = "CURB-SIDE";
                                }

                                // Anything other than the card, M-Pesa, PayPal or card-terminal
                                // forms counts as CASH.
                                String paymentMethodTmp = "CARD";
                                if (paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))) {
                                    paymentMethodTmp = "CARD";
                                } else if (paymentMethods.equals("MPESA")) {
                                    paymentMethodTmp = "MPESA";
                                } else if (paymentMethods.equals("PAYPAL")) {
                                    paymentMethodTmp = "PAYPAL";
                                } else if (paymentMethods.equals("CARDTERMINAL") || paymentMethods.equals(getResources().getString(R.string.card_terminal))) {
                                    paymentMethodTmp = "CARDTERMINAL";
                                } else {
                                    paymentMethodTmp = "CASH";
                                }

                                // A positive result is the unmet minimum of the matching enabled
                                // payment method; zero means it passes.
                                BigDecimal minAmountPaymentMethod = validateMinimumAmountPaymentMethod(shoppingCart.getValue(), orderTypeTmp, paymentMethodTmp);
                                if (minAmountPaymentMethod.compareTo(BigDecimal.ZERO) > 0) {
                                    Toast.makeText(activity, "The minimum order amount for " + paymentMethodTmp + " and " + orderTypeTmp + " is " + Util.convertStringCurrencyFomatter(activity, activity.company, minAmountPaymentMethod), Toast.LENGTH_SHORT).show();
                                    mProgressBar.cancel();
                                    return;
                                }

                                // All checks passed, so the order goes on to surcharge handling.
                                postData(customerOrder);
                            }
                        } else {
                            // Re-orders skip every minimum check.
                            postData(customerOrder);
                        }

                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        task.execute();
    }

    // Handles orders that don't need the coordinate lookup: delivery orders on city-area or
    // zip-code zone types, and every collection and curb-side order. It finds the delivery zone
    // locally, checks the minimums and the non-empty cart, sets the delivery charge and passes the
    // order to postData.
    private void createBrachDeliveryZone(Branch brnch, CustomerOrder customerOrder) {

        DeliveryZone deliveryZoneTmp = null;
        DeliveryZone deliveryZone;

        if ("DELIVERY".equals(customerOrder.getOrderType())) {
            deliveryZoneTmp = findDeliveryZoneByBranch(activity.company, brnch, customerOrder);

            // validate minimum delivery by delivery zone
            if (deliveryZoneTmp == null) {
                // Removes whitespace on both sides before a case-insensitive compare, so "City
                // Area" matches the CITYAREA value's text.
                if (activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                } else if (activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_zipcode), Toast.LENGTH_SHORT).show();
                } else if (activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_zipcode2), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                }
                // With no matching zone the chain stops after the type-specific toast.
                mProgressBar.cancel();
                return;
            }

            if (!isReOrder) {
                // The cart value has to be at least the zone's minimumDelivery, with equal values
                // passing.
                if (!validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZoneTmp)) {
                    Toast.makeText(activity, getResources().getString(R.string.value_minimum_is) + " " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                    return;
                }
            }
        }

        // Collection and curb-side orders only need a positive cart value.
        if (("COLLECTION".equals(customerOrder.getOrderType()) || "CURB-SIDE".equals(customerOrder.getOrderType())) && !validateMinimumCollection(shoppingCart)) {
            Toast.makeText(activity, "Your shopping cart is empty.", Toast.LENGTH_SHORT).show();
            mProgressBar.cancel();
            return;
        }

        // calculate delivery charge
        if ("DELIVERY".equals(customerOrder.getOrderType())) {
            // Looks the zone up again with the same inputs, so it finds the same zone that passed
            // the checks above.
            deliveryZone = findDeliveryZoneByBranch(activity.company, brnch, customerOrder);
            // take value from delivery zone base on DeliveryZoneType
            BigDecimal deliveryCharge = getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZone);
            customerOrder.setDeliveryCharge(deliveryCharge);
            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
        } else {
            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
        }

        // validate minimum
        if (!isReOrder) {
            // Checks the minimum of the zone matching the post code's outward part. Collection and
            // curb-side always pass here.
            if (validateMinimumAmountPaymentMethod(shoppingCart.getValue(), customerOrder).compareTo(BigDecimal.ZERO) > 0) {
                Toast.makeText(activity, "The minimum food order value is " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                mProgressBar.cancel();
                return;
            } else {
                String orderTypeTmp = "DELIVERY";
                if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
                    orderTypeTmp = "COLLECTION";
                }

                if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
                    orderTypeTmp = "CURB-SIDE";
                }

                String paymentMethodTmp = "CARD";
                if (paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))) {
                    paymentMethodTmp = "CARD";
                } else if (paymentMethods.equals("MPESA")) {
                    paymentMethodTmp = "MPESA";
                } else if (paymentMethods.equals("PAYPAL")) {
                    paymentMethodTmp = "PAYPAL";
                } else if (paymentMethods.equals("CARDTERMINAL") || paymentMethods.equals(getResources().getString(R.string.card_terminal))) {
                    paymentMethodTmp = "CARDTERMINAL";
                } else {
                    paymentMethodTmp = "CASH";
                }

                // The message shows the unmet minimum formatted in the company's currency.
                BigDecimal minAmountPaymentMethod = validateMinimumAmountPaymentMethod(shoppingCart.getValue(), orderTypeTmp, paymentMethodTmp);
                if (minAmountPaymentMethod.compareTo(BigDecimal.ZERO) > 0) {
                    Toast.makeText(activity, "The minimum order amount for " + paymentMethodTmp + " and " + orderTypeTmp + " is " + Util.convertStringCurrencyFomatter(activity, activity.company, minAmountPaymentMethod), Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                    return;
                }

                postData(customerOrder);
            }
        } else {
            postData(customerOrder);
        }
    }

    // Returns the minimum order amount that the food total fails to reach for the first enabled
    // branch payment method matching both codes, or zero when the total is high enough or nothing
    // matches.
    private BigDecimal validateMinimumAmountPaymentMethod(BigDecimal termTotalFoodAmount, String titleOrderType, String paymentMethod) {

        for (PaymentMethod paymentMethodTmp : branch.getPaymentMethods()) {
            if (paymentMethodTmp.getStatus().equals("ENABLED")
                    && paymentMethodTmp.getOrderType().equals(titleOrderType)
                    && paymentMethodTmp.getPaymentType().equals(paymentMethod)) {

                // For example, a total of 8.00 against a minimum of 10.00 returns 10.00, while
                // 12.00 returns zero.
                if (termTotalFoodAmount.compareTo(paymentMethodTmp.getMinimumAmount()) < 0) {
                    return paymentMethodTmp.getMinimumAmount();
                }
                // Only the first matching method is considered, even when it passes.
                break;
            }
        }
        return BigDecimal.ZERO;
    }

    // True when the cart value is at least the zone minimum. For example, a 15.00 cart against a
    // 15.00 minimum passes.
    private boolean validateMinimumDeliveryAmountByDeliveryZone(ShoppingCart shoppingCart, DeliveryZone deliveryZone) {
        if (shoppingCart.getValue().compareTo(deliveryZone.getMinimumDelivery()) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    // A null cart and a zero or negative value both fail.
    private boolean validateMinimumCollection(ShoppingCart shoppingCart) {
        if (shoppingCart == null) {
            return false;
        }

        if (shoppingCart.getValue().compareTo(BigDecimal.ZERO) > 0) {
            return true;
        } else {
            return false;
        }
    }

    // The zone is matched against the outward part of the delivery address's post code, as
    // getMinOrder reads it. Zones with an empty or null first part never match.
    private BigDecimal validateMinimumAmountPaymentMethod(BigDecimal termTotalFoodAmount, CustomerOrder customerOrder) {

        // Collection and curb-side orders have no zone minimum.
        if (orderType.equals(getString(R.string.storeinfo_collection)) || orderType.equals(getString(R.string.storeinfo_curb_side))) {
            return BigDecimal.ZERO;
        }

        String postCode = "";
        // The last field whose name equals "postcode" in any case wins. A field named "zipCode"
        // doesn't match, which leaves the code empty.
        for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
            if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                postCode = customerOrderAddressField.getFieldValue();
            }
        }
        // PostCodeSplitterUtil works out the outward part. A null result is turned into "" so that
        // the comparison below can run.
        PostCodeSplitterUtil postCodeSplitterUtil = new PostCodeSplitterUtil(postCode);
        String postCodeTmp = postCodeSplitterUtil.getOutCode();
        if (postCodeTmp == null) {
            postCodeTmp = "";
        }

        for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {

            // check in/out code
            String deliveryZoneCode = "";
            if (deliveryZone.getFirstPartZipCode() != null) {
                deliveryZoneCode = deliveryZone.getFirstPartZipCode();
            }
            // The first zone whose first part equals the outward code (case-insensitive) and whose
            // minimum exceeds the food total decides. For example, outward code XY1, zone XY1 with
            // minimum 12.00 and a total of 10.00 return 12.00.
            if (deliveryZoneCode.toLowerCase().equals(postCodeTmp.toLowerCase()) && !deliveryZoneCode.equals("")) {
                if (termTotalFoodAmount.compareTo(deliveryZone.getMinimumDelivery()) < 0) {
                    return deliveryZone.getMinimumDelivery();
                }
            }
        }

        return BigDecimal.ZERO;
    }

    // Finds the branch zone for the delivery address according to the company's zone type: city
    // and area, full zip code, or post code split into outward and inward parts. It returns null
    // when nothing matches or the needed address data is missing.
    private DeliveryZone findDeliveryZoneByBranch(Company company, Branch newBranch, CustomerOrder customerOrder) {

        DeliveryZone deliveryZone = null;

        String deliveryZoneType = company.getDeliveryZoneType();

        if (deliveryZoneType.replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+", ""))) {
            String city = "";
            String area = "";
            // The order's address fields are read again for each zone. The city and area found are
            // the same on every pass.
            for (DeliveryZone deliveryZoneTmp : newBranch.getDeliveryZones()) {
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                if (customerOrderAddressFields != null && !customerOrderAddressFields.isEmpty()) {

                    // Unboxes the order address id, which has to be non-null here.
                    int orderAddressId = customerOrder.getCustomerOrderAddress().getId();

                    for (Address address : customer.getAddresses()) {
                        if (address.getId().intValue() == orderAddressId) {
                            for (AddressField addressField : address.getAddressFields()) {
                                // City and area come from the matching saved address; field names
                                // are compared ignoring case.
                                if (addressField.getFieldName().equalsIgnoreCase("city")) {
                                    city = addressField.getFieldValue();
                                } else if (addressField.getFieldName().equalsIgnoreCase("area")) {
                                    area = addressField.getFieldValue();
                                }
                            }
                        }
                    }
                } else {
                    // Without order address fields the host's selected city and area are used, and
                    // when both are null no zone is returned.
                    city = activity.city.getCity();
                    area = activity.area.getArea();

                    if (city == null && area == null) {
                        return deliveryZone;
                    }
                }

                // The loop does not stop at a match, so the last matching zone wins.
                if (deliveryZoneTmp.getArea().equalsIgnoreCase(area) && deliveryZoneTmp.getCity().equalsIgnoreCase(city)) {
                    deliveryZone = deliveryZoneTmp;
                }
            }
        } else if (company.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString())) {
            String deliveryPostCode = "";
            for (DeliveryZone deliveryZoneTmp : newBranch.getDeliveryZones()) {
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                if (customerOrderAddressFields == null || customerOrderAddressFields.isEmpty()) {
                    // Without order address fields the host's postCode is used, and a null value
                    // gives no zone.
                    deliveryPostCode = activity.postCode;

                    if (deliveryPostCode == null) {
                        return deliveryZone;
                    }
                } else {
                    for (CustomerOrderAddressField customerOrderAddressField : customerOrderAddressFields) {
                        // The last field named zipcode or postcode, in any case, supplies the
                        // code.
                        if (customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode") || customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                            deliveryPostCode = customerOrderAddressField.getFieldValue();
                        }
                    }
                }

                if (deliveryZoneTmp.getZipCode().equalsIgnoreCase(deliveryPostCode)) {
                    deliveryZone = deliveryZoneTmp;
                }
            }
        } else if (company.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString())) {
            String deliveryPostCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                    deliveryPostCode = customerOrderAddressField.getFieldValue();
                }
            }
            String firstPartPostCode = new PostCodeSplitterUtil(deliveryPostCode).getOutCode();
            String secondPartPostCode = new PostCodeSplitterUtil(deliveryPostCode).getInCode();
            boolean isExist = false;

            // Only the first character of the inward part is matched. For example, "XY1 2ZW" gives
            // outward XY1 and letter "2". The inward part has to be non-empty.
            String firstLetterZipCode = String.valueOf(secondPartPostCode.charAt(0));

            for (DeliveryZone deliveryZoneTmp : newBranch.getDeliveryZones()) {
                // An exact match needs the zone's first part equal to the outward code and its
                // second part equal to that letter. The last such zone wins.
                if (deliveryZoneTmp.getFirstPartZipCode().equalsIgnoreCase(firstPartPostCode) &&
                        deliveryZoneTmp.getSecondPartZipCode().equalsIgnoreCase(firstLetterZipCode)) {
                    isExist = true;
                    deliveryZone = deliveryZoneTmp;
                }
            }

            // A branch with no zones returns null.
            if (newBranch.getDeliveryZones().size() == 0) {
                return deliveryZone;
            } else if (!isExist) {
                // fall back to a zone matching the outward code only
                for (DeliveryZone deliveryZoneTmp : newBranch.getDeliveryZones()) {
                    // Example: with no exact match for XY1 and "2", a zone (XY1, "") is accepted,
                    // and so is (XY1, "2").
                    if (deliveryZoneTmp.getFirstPartZipCode().equalsIgnoreCase(firstPartPostCode) &&
                            (deliveryZoneTmp.getSecondPartZipCode().length() == 0 || firstLetterZipCode.contains(deliveryZoneTmp.getSecondPartZipCode()))) {
                        deliveryZone = deliveryZoneTmp;
                    }
                }
            }
        }

        return deliveryZone;
    }

    // Picks the delivery charge by comparing the cart value with minimumFreeDelivery. With a
    // threshold of 20.00, a 25.00 cart returns deliveryFee and a 20.00 cart returns
    // lessThanFreeDeliveryCharge, since the test is strictly greater.
    private BigDecimal getDeliveryChargeByDeliveryZoneAndAmount(ShoppingCart shoppingCart, DeliveryZone deliveryZone) {

        if (shoppingCart.getValue().compareTo(deliveryZone.getMinimumFreeDelivery()) > 0) {
            return deliveryZone.getDeliveryFee();
        } else {
            return deliveryZone.getLessThanFreeDeliveryCharge();
        }
    }

    // Returns the first branch payment method whose payment type and order type match the codes,
    // whatever its status, and also stores it in the paymentMethod field. Returns null when none
    // match.
    private PaymentMethod setPaymentMethod(Branch branch, String strPaymentMethod, String strOrderType) {

        for (PaymentMethod paymentMethodTmp : branch.getPaymentMethods()) {
            if (paymentMethodTmp.getPaymentType().toString().equals(strPaymentMethod) &&
                    paymentMethodTmp.getOrderType().toString().equals(strOrderType)) {
                paymentMethod = paymentMethodTmp;
                return paymentMethodTmp;
            }
        }

        return null;
    }

    //region : processSurcharge

    private void postData(final CustomerOrder customerOrder) {

        String orderTypeTmp = "DELIVERY";

        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
            orderTypeTmp = "COLLECTION";
        }

        // The curb-side label overrides the default; collection was already handled above.
        String finalStrOrderType = orderTypeTmp;
        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            finalStrOrderType = "CURB-SIDE";
        }

        String paymentMethodTmp = "CARD";
        if (paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))) {
            paymentMethodTmp = "CARD";
        } else if (paymentMethods.equals("MPESA")) {
            paymentMethodTmp = "MPESA";
        } else if (paymentMethods.equals("PAYPAL")) {
            paymentMethodTmp = "PAYPAL";
        } else if (paymentMethods.equals("CARDTERMINAL") || paymentMethods.equals(getResources().getString(R.string.card_terminal))) {
            paymentMethodTmp = "CARDTERMINAL";
        } else {
            paymentMethodTmp = "CASH";
        }

        // Final copies are needed because the values are read inside the AsyncTask.
        final String finalStrPaymentMethods = paymentMethodTmp;
        final String finalOrderType = finalStrOrderType;

        PaymentMethodRuleService paymentMethodRuleService = new PaymentMethodRuleService();
        paymentMethodRuleService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, CustomerOrder> task = new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                CustomerOrder result = null;
                try {
                    // setPaymentMethod runs on the background thread and fills the paymentMethod
                    // field as a side effect. Exceptions are swallowed and leave result null.
                    result = paymentMethodRuleService.chargeSurcharge(customerOrder, setPaymentMethod(branch, finalStrPaymentMethods, finalOrderType));
                } catch (Exception e) {

                }
                return result;
            }

            @Override
            protected void onPostExecute(CustomerOrder result) {
                if (isDetached()) return;

                if (result != null) {
                    // Continues with the order returned by the service, which carries the
                    // surcharge.
                    calculateDiscounts(result);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };

        task.execute();
    }

    // Sets the order's surcharge from a payment method and adds it to the subtotal.
    private CustomerOrder processSurcharge(CustomerOrder customerOrder, PaymentMethod paymentMethod) {
        BigDecimal surcharge = paymentMethod.getCharge();

        // charge mode 1 is a fixed rate, 2 a percentage
        if (customerOrder.getSubTotal().compareTo(paymentMethod.getFreeAmount()) < 0 && paymentMethod.getFreeAmount().compareTo(paymentMethod.getMinimumAmount()) >= 0) {
            customerOrder.setSurCharge(BigDecimal.ZERO);
        } else if (paymentMethod.getChargeMode() == 1) {
            customerOrder.setSurCharge(surcharge);
        } else if (paymentMethod.getChargeMode() == 2) {
            // Mode 2 takes charge × amount. For example, charge 0.02 on an amount of 50.00 gives
            // 1.0000.
            customerOrder.setSurCharge(customerOrder.getAmount().multiply(surcharge));
        } else {
            customerOrder.setSurCharge(BigDecimal.ZERO);
        }

        // The subtotal grows by whatever surcharge was set above, zero included.
        customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getSurCharge()));

        return customerOrder;
    }
    //endregion

    //region : checkDiscounts

    private void checkDiscounts(CustomerOrder order) {

        final CustomerOrder customerOrder = order;
        customerOrder.setOrderDiscount(BigDecimal.ZERO);

        // Passes the label in orderType and the code in paymentMethods as the matching keys.
        OrderDiscountRule orderDiscountRuleByOrderTypeAndPaymentType = getOrderDiscountRuleByOrderTypeAndPaymentType(customerOrder, branch.getOrderDiscountRules(), orderType, paymentMethods);

        if (orderDiscountRuleByOrderTypeAndPaymentType == null || !orderDiscountRuleByOrderTypeAndPaymentType.getActive() || orderDiscountRuleByOrderTypeAndPaymentType.getArchive()) {
            checkPromoCodeDiscounts(customerOrder);
            return;
        }

        //expiry date
        Date dateExpiry = new Date();
        Date currentDate = new Date();
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // A rule without an expiry date is given today's date in the branch time zone, so it
            // never counts as expired.
            String expiryDate = orderDiscountRuleByOrderTypeAndPaymentType.getExpiryDate() != null ? orderDiscountRuleByOrderTypeAndPaymentType.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone());
            dateExpiry = curFormater.parse(expiryDate);
            currentDate = curFormater.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both dates are day-only yyyy-MM-dd values, so a rule whose expiry is today still
        // applies.
        if (dateExpiry.compareTo(currentDate) < 0) {
            checkPromoCodeDiscounts(customerOrder);
            return;
        }

        // Use-once rules need the server's record of earlier use before any discount is computed.
        if (orderDiscountRuleByOrderTypeAndPaymentType.isUseOnceOnly()) {
            findOrderDiscountRuleTransactions(orderDiscountRuleByOrderTypeAndPaymentType.getId(), customerOrder);
            return;
        }

        calculateDiscounts(customerOrder);
    }

    // Asks OrderDiscountRuleService for the order discount on a background thread, subtracts it
    // from the subtotal and moves on to the promo code. Exceptions are swallowed, so a failure
    // shows up as a null result and an error toast.
    private void calculateDiscounts(final CustomerOrder customerOrder) {

        // The discount is reset first, so that a retry does not subtract an earlier value twice
        // through the service's view of the order.
        customerOrder.setOrderDiscount(BigDecimal.ZERO);

        OrderDiscountRuleService orderDiscountRuleService = new OrderDiscountRuleService();
        orderDiscountRuleService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, CustomerOrder> task = new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                CustomerOrder result = null;
                try {
                    result = orderDiscountRuleService.calculateDiscounts(branch, customerOrder);
                } catch (Exception e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(CustomerOrder result) {
                if (isDetached()) return;

                if (result != null) {
                    BigDecimal orderDiscountAmount = result.getOrderDiscount();
                    // Set order discount.
                    customerOrder.setOrderDiscount(orderDiscountAmount);

                    // Re-set sub total by order discount
                    customerOrder.setSubTotal(customerOrder.getSubTotal().subtract(orderDiscountAmount));

                    // Goes on with the promo-code calculation, which returns early when no code
                    // was entered.
                    calculatePromoCodeDiscounts(customerOrder);

                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };

        task.execute();
    }

    // Looks up whether this customer has already used the given order-discount rule. Any earlier
    // use skips the order discount and goes on to the promo-code check; none goes to
    // calculateDiscounts.
    private void findOrderDiscountRuleTransactions(Integer orderDiscountRuleId, final CustomerOrder customerOrder) {

        OrderDiscountRuleTransactionService orderDiscountRuleTransactionService = new OrderDiscountRuleTransactionService();
        orderDiscountRuleTransactionService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<OrderDiscountRuleTransaction>> task = new AsyncTask<Void, Void, Collection<OrderDiscountRuleTransaction>>() {
            @Override
            protected Collection<OrderDiscountRuleTransaction> doInBackground(Void... voids) {
                Collection<OrderDiscountRuleTransaction> result = null;
                try {
                    // Queries the transactions for this rule id and the customer's id.
                    result = orderDiscountRuleTransactionService.findOrderDiscountRuleTransactions(orderDiscountRuleId, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Collection<OrderDiscountRuleTransaction> result) {
                if (isDetached()) return;

                if (result != null) {

                    if (result.size() > 0) {
                        // this discount was already used, go on with the promo code
                        checkPromoCodeDiscounts(customerOrder);
                    } else {
                        calculateDiscounts(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };

        task.execute();
    }

    // Validates the typed promo code before the discount is calculated. With no code, or no active
    // non-archived matching rule, the order goes on to the locale step. An expired code shows a
    // notice dialog, and a use-once code first checks past use.
    private void checkPromoCodeDiscounts(CustomerOrder order) {

        final CustomerOrder customerOrder = order;

        // An empty field skips every promo step.
        if (edtPromoCode.getText().toString().equals("")) {
            checkLanguageLocale(customerOrder);
            return;
        }

        customerOrder.setPromoCode(edtPromoCode.getText().toString());
        // Stores the code and resets the discount, so that paths ending without a discount carry
        // zero.
        customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);

        // The rule has to match the order amount threshold, the order-type label, the payment code
        // and the code text.
        PromoCodeDiscountRule promoCodeDiscountRuleByOrderTypeAndPaymentType = getPromoCodeDiscountRuleByOrderTypeAndPaymentType(customerOrder, branch.getPromoCodeDiscountRules(), orderType, paymentMethods, edtPromoCode.getText().toString());

        if (promoCodeDiscountRuleByOrderTypeAndPaymentType == null || !promoCodeDiscountRuleByOrderTypeAndPaymentType.getActive() || promoCodeDiscountRuleByOrderTypeAndPaymentType.getArchive()) {
            checkLanguageLocale(customerOrder);
            return;
        }

        //expiry date
        Date dateExpiry = new Date();
        Date currentDate = new Date();
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // A rule without an expiry date is given today's date, so it never counts as expired.
            String expiryDate = promoCodeDiscountRuleByOrderTypeAndPaymentType.getExpiryDate() != null ? promoCodeDiscountRuleByOrderTypeAndPaymentType.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone());
            dateExpiry = curFormater.parse(expiryDate);
            currentDate = curFormater.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dateExpiry.compareTo(currentDate) < 0) {
            // The dialog explains the expired coupon and then carries on without a promo discount.
            showDialogPromoCodeNotAllow(getResources().getString(R.string.this_coupon_expired), customerOrder);
            return;
        }

        if (promoCodeDiscountRuleByOrderTypeAndPaymentType.isUseOnceOnly()) {
            findPromoCodeDiscountRuleTransactions(promoCodeDiscountRuleByOrderTypeAndPaymentType.getId(), customerOrder);
            return;
        }

        calculatePromoCodeDiscounts(customerOrder);
    }

    // Asks PromoCodeDiscountRuleService for the promo discount on a background thread, subtracts
    // it from the subtotal and moves on to the locale step. With an empty code field it goes
    // straight to the locale step.
    private void calculatePromoCodeDiscounts(final CustomerOrder customerOrder) {

        if (edtPromoCode.getText().toString().equals("")) {
            checkLanguageLocale(customerOrder);
            return;
        }

        customerOrder.setPromoCode(edtPromoCode.getText().toString());
        // Reset first, so the subtraction below uses only the value returned now.
        customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);

        PromoCodeDiscountRuleService promoCodeDiscountRuleService = new PromoCodeDiscountRuleService();
        promoCodeDiscountRuleService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, CustomerOrder> task = new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                CustomerOrder result = null;
                try {
                    // Exceptions are swallowed and leave result null, which ends the chain with an
                    // error toast.
                    result = promoCodeDiscountRuleService.calculatePromoCodeDiscounts(branch, customerOrder);
                } catch (Exception e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(CustomerOrder result) {
                if (isDetached()) return;

                if (result != null) {
                    BigDecimal promoCodeAmount = result.getPromoCodeDiscount();
                    // Set promo code discount.
                    customerOrder.setPromoCodeDiscount(promoCodeAmount);

                    // Re-set sub total by promo code discount
                    customerOrder.setSubTotal(customerOrder.getSubTotal().subtract(promoCodeAmount));
                    checkLanguageLocale(customerOrder);

                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };

        task.execute();
    }

    // Looks up whether this customer has already used the promo-code rule. Earlier use shows the
    // "already used" notice; none goes on to calculatePromoCodeDiscounts.
    private void findPromoCodeDiscountRuleTransactions(Integer promoCodeDiscountRuleId, final CustomerOrder customerOrder) {

        PromoCodeDiscountRuleTransactionService promoCodeDiscountRuleTransactionService = new PromoCodeDiscountRuleTransactionService();
        promoCodeDiscountRuleTransactionService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<PromoCodeDiscountRuleTransaction>> task = new AsyncTask<Void, Void, Collection<PromoCodeDiscountRuleTransaction>>() {
            @Override
            protected Collection<PromoCodeDiscountRuleTransaction> doInBackground(Void... voids) {
                Collection<PromoCodeDiscountRuleTransaction> result = null;
                try {
                    result = promoCodeDiscountRuleTransactionService.findPromoCodeDiscountRuleTransactions(promoCodeDiscountRuleId, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Collection<PromoCodeDiscountRuleTransaction> result) {
                if (isDetached()) return;

                if (result != null) {

                    if (result.size() > 0) {
                        // The notice lets checkout go on without the promo discount after OK.
                        showDialogPromoCodeNotAllow(getResources().getString(R.string.you_already_used_coupon), customerOrder);
                    } else {
                        calculatePromoCodeDiscounts(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };

        task.execute();
    }

    // Cancels the waiting dialog and shows a non-cancelable message. OK shows a new waiting dialog
    // and continues at the locale step, with the promo discount left at the zero set earlier.
    private void showDialogPromoCodeNotAllow( String message, final CustomerOrder customerOrder){
        mProgressBar.cancel();

        android.app.AlertDialog.Builder builder  =  new android.app.AlertDialog.Builder(activity);
        builder.setTitle(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mProgressBar = new ProgressDialog(getActivity());
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                mProgressBar.show();
                checkLanguageLocale(customerOrder);
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void checkLanguageLocale(CustomerOrder customerOrder) {

        // A subscribed device turns the customer's push flag on. Nothing here turns it off.
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        if (status != null) {
            // getSubscriptionStatus() is read without a null check, so it has to be non-null
            // whenever the state object exists.
            if (status.getSubscriptionStatus().getSubscribed()) {
                customer.setReceivePushNotification(true);
            }
        }

        // A host languageCountry that is not empty picks the company locale with the same
        // "language_COUNTRY" text. An empty one uses the company's default locale.
        if (!activity.languageCountry.equals("")) {

            if (activity.company.getLanguageLocales() != null) {
                for (int i = 0; i < activity.company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) activity.company.getLanguageLocales().toArray()[i];

                    // Builds the locale key as language, underscore, country.
                    String local = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    if (local.equals(activity.languageCountry)) {
                        if (customer.getLanguage() != null && customer.getCountry() != null) {
                            // Both parts have to differ before the customer is updated. For
                            // example, a customer with language en and country GB keeps them
                            // against locale en_US, because the language is the same.
                            if (!customer.getCountry().equals(languageLocale.getCountry()) && !customer.getLanguage().equals(languageLocale.getLanguage())) {
                                customer.setCountry(languageLocale.getCountry());
                                customer.setLanguage(languageLocale.getLanguage());
                            }
                        } else {
                            // A customer with a null language or country always takes the locale's
                            // values.
                            customer.setCountry(languageLocale.getCountry());
                            customer.setLanguage(languageLocale.getLanguage());
                        }
                        // Stops at the first matching locale.
                        break;
                    }
                }
            }
        } else {

            if (activity.company.getLanguageLocales() != null) {
                for (int i = 0; i < activity.company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) activity.company.getLanguageLocales().toArray()[i];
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

        // The customer is saved on the server even when nothing here changed.
        updateCustomer(customerOrder);
    }

    // Sends the customer to the server on a background thread. On success it caches the returned
    // customer and opens OrderSummaryDialog with the cart, branch, customer, built order and the
    // matched payment method.
    private void updateCustomer(final CustomerOrder customerOrder) {

        CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Customer> task = new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... voids) {
                Customer result = null;
                try {
                    // Sends the whole customer object, including the push flag and locale set in
                    // checkLanguageLocale.
                    result = customerService.update(customer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Customer result) {
                if (isDetached()) return;
                if (result != null) {
                    mProgressBar.cancel();
                    saveSharedPreferences(result);
                    // Uses the customer returned by the server, not the local copy that was sent.
                    OrderSummaryDialog orderSummaryDialog = new OrderSummaryDialog(shoppingCart, branch, result, customerOrder, paymentMethod);
                    // Shown through the activity's fragment manager, not this fragment's child
                    // manager, so it stays on screen if this dialog is dismissed.
                    orderSummaryDialog.show(activity.getSupportFragmentManager(), "order_summary");
                } else {
                    // A failed update cancels the waiting dialog and no summary is shown.
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    // Makes the updated customer the host's current customer and stores it as Gson JSON under the
    // key "customer" in the default shared preferences.
    private void saveSharedPreferences(Customer result) {
        activity.customer = result;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(result);

        prefsEditor.putString("customer", json);
        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded.
        prefsEditor.commit();

    }
    //endregion

    private void setCustomerOrderSendSettings(CustomerOrder customerOrder, Branch newBranch) {

        if (newBranch.getClientSendFax()) {
            customerOrder.setSendFax(true);
        } else {
            customerOrder.setSendFax(false);
        }

        if (newBranch.getClientSendSms()) {
            customerOrder.setSendSms(true);
        } else {
            customerOrder.setSendSms(false);
        }

        if (newBranch.getClientPhoneNotify()) {
            customerOrder.setPhoneNotify(true);
        } else {
            customerOrder.setPhoneNotify(false);
        }
    }

    // This returns the first non-loopback address in its text form. It returns null when no such
    // interface exists or listing fails.
    public String getLocalIpAddress() {
        try {
            // Walks every interface and every address in enumeration order. No address family is
            // filtered, so the first non-loopback address may be IPv6 as well as IPv4.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress();
                        Log.i(getClass().getSimpleName(), "***** IP=" + ipAddress);
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
        return null;
    }

    // Shows the address at the given position and makes it the one used for checkout. It refreshes
    // customer from the host activity first, so addresses added elsewhere are seen. The address
    // line is built from the company's first two address-field rules and the second line from the
    // remaining ones, with empty values skipped.
    public void setAddress(int position) {

        // Replaces the dialog's customer with the host's current one before reading the addresses.
        customer = activity.customer;
        tvDeliveryAddress.setText(getResources().getString(R.string.address));
        lnDetailAddress.setVisibility(View.VISIBLE);
        tvPostCode.setVisibility(View.VISIBLE);
        tvAddress.setVisibility(View.VISIBLE);
        imgDisclosureAddress.setVisibility(View.GONE);
        // Remembered so that the address book can mark this choice next time.
        positionSelect = position;

        if (customer != null && customer.getAddresses() != null && customer.getAddresses().size() > 0) {
            // The position counts in the collection's iteration order and has to be less than its
            // size.
            address = (Address) customer.getAddresses().toArray()[position];
            Collection<AddressFieldRule> addressFieldRules = activity.company.getAddressFieldRules();

            String strAddress = "";
            String strPostCode = "";
            for (int k = 0; k < addressFieldRules.size(); k++) {
                AddressFieldRule addressFieldRule = (AddressFieldRule) addressFieldRules.toArray()[k];

                // Only rules flagged for display contribute; hidden rules are skipped.
                if (addressFieldRule.isDisplay()) {

                    AddressField addressField = null;
                    for (AddressField addressField1 : address.getAddressFields()) {
                        // The rule's field name is compared with the address field names ignoring
                        // case, and the first match is used.
                        if (addressField1.getFieldName().toLowerCase().equals(addressFieldRule.getFieldName().toLowerCase())) {
                            addressField = addressField1;
                            break;
                        }
                    }

                    if (addressField == null || addressField.getFieldValue() == null || addressField.getFieldValue().equals("")) {
                        continue;
                    }

                    // The rule's index in the full rule list decides the line, not its rank among
                    // displayed rules. With rules [line1, line2, postCode] and values "v1", "",
                    // "v3", the address reads "v1" and the second line "v3".
                    if (k != 0 && k != 1) {
                        strPostCode = strPostCode.equals("") ? addressField.getFieldValue() : strPostCode + ", " + addressField.getFieldValue();
                    } else {
                        strAddress = strAddress.equals("") ? addressField.getFieldValue() : strAddress + ", " + addressField.getFieldValue();
                    }
                }
            }

            tvAddress.setText(strAddress);
            // Replaces the English words Home, Apartment and Office with their localized strings,
            // then uppercases the whole line.
            tvPostCode.setText(strPostCode.replace("Home", getResources().getString(R.string.home)).replace("Apartment", getResources().getString(R.string.apartment)).replace("Office", getResources().getString(R.string.office)).toUpperCase());
        } else {
            tvDeliveryAddress.setText(activity.getResources().getString(R.string.add_new_address));
            tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
            imgDisclosureAddress.setVisibility(View.VISIBLE);
            lnDetailAddress.setVisibility(View.GONE);
        }
    }

    // Drops the last three characters and then every space. For example, "XY1 2ZW" becomes "XY1 "
    // and then "XY1", and "XY12ZW" also gives "XY1". A non-empty value has to have at least three
    // characters.
    private String getOutCodeFromPostCode(String siteCode) {
        if (siteCode != null && !siteCode.equals("")) {
            siteCode = siteCode.substring(0, siteCode.length() - 3).replace(" ", "");
            return siteCode;
        }
        return "";
    }

    // Returns the formatted minimum delivery of the first zone whose first part equals the given
    // outward code, ignoring case, or a formatted zero when none matches.
    private String getMinDeliveryAmount(String postCode, Collection<DeliveryZone> deliveryZones) {

        BigDecimal minDeliveryAmount = BigDecimal.ZERO;

        for (DeliveryZone deliveryZone : deliveryZones) {

            if (deliveryZone.getFirstPartZipCode().toLowerCase().equals(postCode.toLowerCase())) {
                minDeliveryAmount = deliveryZone.getMinimumDelivery();
                break;
            }
        }

        return Util.convertStringCurrencyFomatter(activity, activity.company, minDeliveryAmount);
    }

    // Builds the minimum-order text for the error toasts according to the host company's zone
    // type. It returns "" for a type that isn't handled, or when no zone matches the address.
    private String getMinOrder(CustomerOrder customerOrder){

        String strResult = "";

        if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
            String postCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                    postCode = customerOrderAddressField.getFieldValue();
                }
            }
            // Here the outward code comes from getOutCodeFromPostCode, not from
            // PostCodeSplitterUtil.
            strResult = getMinDeliveryAmount(getOutCodeFromPostCode(postCode), branch.getDeliveryZones());
        } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {

            String city = "";
            String area = "";

            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                // Field names are compared after removing whitespace and ignoring case.
                if (customerOrderAddressField.getFieldName().replaceAll("\\s+", "").equalsIgnoreCase("City")) {
                    city = customerOrderAddressField.getFieldValue();
                } else if (customerOrderAddressField.getFieldName().replaceAll("\\s+", "").equalsIgnoreCase("Area")) {
                    area = customerOrderAddressField.getFieldValue();
                }
            }

            // The host's selected city and area objects take precedence over the order's fields
            // whenever they are non-null.
            DeliveryZone deliveryZone = getDeliveryZone(branch, activity.city != null ? activity.city.getCity() : city, activity.area != null ? activity.area.getArea() : area);
            if (deliveryZone != null) {
                BigDecimal minDelivery = BigDecimal.ZERO;
                minDelivery = deliveryZone.getMinimumDelivery();
                strResult = Util.convertStringCurrencyFomatter(activity, activity.company, minDelivery);
            }
        } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
            String postCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                // Only a field named "zipcode", in any case, is read here; a "postcode" field is
                // not.
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode")) {
                    postCode = customerOrderAddressField.getFieldValue();
                }
            }

            // A non-empty host postCode takes precedence over the order's zip code.
            DeliveryZone deliveryZone = getDeliveryZone(branch, !activity.postCode.equals("") ? activity.postCode : postCode);
            if (deliveryZone != null) {
                BigDecimal minDelivery = BigDecimal.ZERO;
                minDelivery = deliveryZone.getMinimumDelivery();
                strResult = Util.convertStringCurrencyFomatter(activity, activity.company, minDelivery);
            }
        } else if (company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                company.getDeliveryZoneType().equals("POLYGON") ||
                company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                company.getDeliveryZoneType().equals("RADIUS_MILES")) {

            // Polygon and radius types show the minimum of the branch's first zone, which has to
            // exist.
            DeliveryZone deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
            if (deliveryZone != null) {
                BigDecimal minDelivery = BigDecimal.ZERO;
                minDelivery = deliveryZone.getMinimumDelivery();
                strResult = Util.convertStringCurrencyFomatter(activity, activity.company, minDelivery);
            }
        }

        return strResult;
    }

    // Returns the branch zone whose area and city both match, ignoring case. The loop does not
    // stop, so the last match wins; null when none matches.
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {

        DeliveryZone deliveryZone = null;

        for (DeliveryZone deliveryZoneTmp : branch.getDeliveryZones()) {
            if (deliveryZoneTmp.getArea().toLowerCase().equals(area.toLowerCase()) && deliveryZoneTmp.getCity().toLowerCase().equals(city.toLowerCase())) {
                deliveryZone = deliveryZoneTmp;
            }
        }

        return deliveryZone;
    }

    // Returns the branch zone whose zip code matches, ignoring case. The last match wins; null
    // when none matches.
    private DeliveryZone getDeliveryZone(Branch branch, String zipcode) {

        DeliveryZone deliveryZone = null;

        for (DeliveryZone deliveryZoneTmp : branch.getDeliveryZones()) {
            if (deliveryZoneTmp.getZipCode().toLowerCase().equals(zipcode.toLowerCase())) {
                deliveryZone = deliveryZoneTmp;
            }
        }

        return deliveryZone;
    }

    // Returns the first promo-code rule, after the reversal below, whose subtotal threshold the
    // order amount reaches and whose order type, payment type and code match, provided it is
    // active and not archived; null otherwise. The collection has to be an ArrayList, and it is
    // reversed in place.
    private PromoCodeDiscountRule getPromoCodeDiscountRuleByOrderTypeAndPaymentType(CustomerOrder customerOrder, Collection<PromoCodeDiscountRule> promoCodeDiscountRules, String strOrderType, String strPaymentType, String promoCode) {

        // rules are checked from the last one to the first one
        Collections.reverse((ArrayList<PromoCodeDiscountRule>) promoCodeDiscountRules);

        for (PromoCodeDiscountRule promoCodeDiscountRule : promoCodeDiscountRules) {
            // compareTo != -1 means the amount is at least the threshold. Example: amount 30.00
            // with rules stored as [10.00, 25.00] checks 25.00 first, so that rule wins if the
            // other fields match.
            if (customerOrder.getAmount().compareTo(promoCodeDiscountRule.getSubTotal()) != -1
                    && promoCodeDiscountRule.getOrderType().equals(strOrderType)
                    && promoCodeDiscountRule.getPaymentType().equals(strPaymentType)
                    && promoCodeDiscountRule.getPromoCode().equalsIgnoreCase(promoCode.trim())
                    && promoCodeDiscountRule.getActive() && !promoCodeDiscountRule.getArchive()) {
                return promoCodeDiscountRule;
            }
        }

        return null;
    }

    // Orders two promo-code rules by subtotal threshold, lowest first.
    public int compare(PromoCodeDiscountRule promoCodeDiscountRule1, PromoCodeDiscountRule promoCodeDiscountRule2) {
        return promoCodeDiscountRule1.getSubTotal().compareTo(promoCodeDiscountRule2.getSubTotal());
    }

    // Returns the first order-discount rule, after the in-place reversal, whose threshold the
    // order amount reaches and whose order type and payment type match, provided it is active and
    // not archived; null otherwise. The collection has to be an ArrayList.
    private OrderDiscountRule getOrderDiscountRuleByOrderTypeAndPaymentType(CustomerOrder customerOrder, Collection<OrderDiscountRule> orderDiscountRules, String strOrderType, String strPaymentType) {

        // rules are checked from the last one to the first one
        Collections.reverse((ArrayList<OrderDiscountRule>) orderDiscountRules);

        for (OrderDiscountRule orderDiscountRule : orderDiscountRules) {
            // An amount equal to the threshold qualifies, because compareTo then returns 0.
            if (customerOrder.getAmount().compareTo(orderDiscountRule.getSubTotal()) != -1
                    && orderDiscountRule.getOrderType().equals(strOrderType)
                    && orderDiscountRule.getPaymentType().equals(strPaymentType)
                    && orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
                return orderDiscountRule;
            }
        }

        return null;
    }

    // Orders two order-discount rules by subtotal threshold, lowest first.
    public int compare(OrderDiscountRule orderDiscountRule1, OrderDiscountRule orderDiscountRule2) {
        return orderDiscountRule1.getSubTotal().compareTo(orderDiscountRule2.getSubTotal());
    }


}
