/*
 * Drives the app's checkout through its screens, from the basket through the checkout and order
 * summary to the confirmation, and checks the prices, toasts and sent emails the backend records.
 * Each test starts from a backend reset and builds its own basket through start, menu and add.
 * Most waits use App.await, which moves the main looper's clock on so the app's timers fire, and
 * they often also wait for no progress dialog to be showing, because results arrive
 * asynchronously. Some tests change backend data directly, such as slots, addresses, branch state
 * or zone type, and then check how the app reacts.
 */
package evnelia.com.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ordertiger.R;
import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.PreOrderSession;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.service.api.v1.AddressService;
import com.selnenix.core.service.api.v1.PreOrderingService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.springframework.web.client.RestTemplate;

/** Checkout, order summary, placing a cash order, confirmation. */
@RunWith(AppTestRunner.class)
public class CheckoutJobsTest {

    /**
     * Set only by start(). Later screens, including dialog fragments shown over it, are found
     * through this activity by App.find.
     */
    private Activity activity;
    /**
     * The real output stream, saved before any test redirects System.out.
     */
    private final PrintStream stdout = System.out;

    @Before
    public void reset() throws Exception {
        // Tests book slots, use promo codes, close the branch and change the zone type, so the
        // backend state is reset before each test so that no test sees another's changes.
        App.backend("POST", "reset");
    }

    @After
    public void restoreStdout() {
        // Runs even when the test fails, so a redirected System.out never carries over into the
        // next test.
        System.setOut(stdout);
    }

    /** Logged out: login, default delivery + cash, summary, order, confirmation. */
    @Test
    public void loggedOutCheckoutLogsInThenPlacesACashDeliveryOrder() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so everything the app prints ends up in the buffer checked at the end
        // of the test.
        System.setOut(new PrintStream(printed, true));
        basket("Pad Thai", "Pad Thai", "Mango Lassi");
        click(R.id.btn_proceed_checkout);
        // Being logged out, proceeding to checkout shows the login screen first.
        App.await(() -> App.find(activity, R.id.btn_login) != null);
        login();
        settleCheckout("10 Example Mews, Westminster");
        // The checkout defaults to delivery, ASAP and cash, with the customer's saved address and
        // name filled in.
        assertShows("Delivery", "Collection", "Order now - ASAP (around 45 minutes)", "Cash", "Card", "PAYPAL", "SW1A 1AA", "Sam Sample");

        click(R.id.btn_continue);
        settleSummary();
        // Worked example: 20.40 + 1.50 delivery - 2.04 discount (10% of the subtotal) + 4.08 VAT
        // (20% of the subtotal before the discount) = 23.94.
        assertRows("Subtotal", "£20.40", "Delivery charge", "£1.50", "Discount", "-£2.04", "VAT (20%)", "£4.08", "Total", "£23.94");
        assertShows("Payment type: Cash", "Delivery time: ASAP (around 45 minutes)", "No special instructions", "Submit order");

        click(R.id.btn_submit_order);
        // This wait does not move the clock: with await, each 100 ms round could let the summary's
        // 500 ms close happen before the repeated tap below.
        settleNoClock(() -> App.findText(activity, "Order confirmation") != null);
        assertShows("Status: PROCESSED", "Payment: Cash", "10 Example Mews, Westminster, SW1A 1AA", "Total: £23.94");
        // The confirmation shows the store's name followed by an order date in yyyy-MM-dd HH:mm:ss
        // form.
        assertTrue("order date", App.text(activity).matches("(?s).*\nSample Kitchen Westminster\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
        // The summary is still there for 500 ms: the same transaction id again is refused.
        ShadowToast.reset();
        assertTrue(App.find(activity, R.id.btn_submit_order).performClick());
        settleNoClock(() -> "Order Already".equals(ShadowToast.getTextOfLatestToast()));
        // Now the clock moves on, so the summary's timer closes it.
        App.await(() -> App.find(activity, R.id.btn_submit_order) == null);

        String outbox = App.backend("GET", "outbox");
        // The backend's outbox holds the confirmation email as JSON. The total is matched as 23.94
        // followed by any digits, so extra decimal places still pass.
        assertTrue(outbox, outbox.matches("(?s).*Your order ST\\d+\",\"body\":\"DELIVERY CASH, total 23\\.94\\d*, ASAP \\(AROUND 45 minutes\\).*"));
        assertNull("flow closed", App.find(activity, R.id.btn_continue));
        // After the order, the basket bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ln_basket).getVisibility());
        // The order, the customer and the store's payment settings are not written to the output.
        assertFalse(printed.toString().contains("07700900123"));
        assertFalse(printed.toString().contains("pk_test_standin"));
    }

    /** Logged in, card terminal: the checkout opened from the home basket closes with the order. */
    @Test
    public void loggedInCheckoutFromTheHomeBasketClosesAfterACardTerminalOrder() throws Exception {
        start();
        click(R.id.img_menu);
        // Tapped through findViewById on the activity instead of App.find, so the login entry is
        // reached without App.find's isShown check.
        activity.findViewById(R.id.tv_nav_login).performClick();
        login();
        // The login screen must be gone and no request pending before going on.
        App.await(() -> App.find(activity, R.id.btn_login) == null && !busy());
        menu();
        add("Pad Thai");
        add("Pad Thai");
        add("Mango Lassi");
        // The first back leaves the product category; the second leaves the store's menu for the
        // home screen and its basket bar.
        click(R.id.img_back);
        App.await(() -> App.findText(activity, "Mains") == null);
        click(R.id.img_back);
        App.await(() -> App.findText(activity, "Sample Kitchen Westminster") == null);
        click(R.id.ln_basket);
        App.await(() -> App.find(activity, R.id.btn_proceed_checkout) != null);
        click(R.id.btn_proceed_checkout);
        settleCheckout("10 Example Mews, Westminster");
        // Already logged in, so the checkout asks for no login.
        assertNull(App.find(activity, R.id.btn_login));

        clickText("Card on delivery");
        assertNotNull(App.find(activity, R.id.tv_message_card_terminal));
        click(R.id.btn_continue);
        settleSummary();
        // Card on delivery gets no order discount: 20.40 + 1.50 + 4.08 = 25.98.
        assertRows("Subtotal", "£20.40", "Delivery charge", "£1.50", "VAT (20%)", "£4.08", "Total", "£25.98");
        assertShows("Payment type: Card on delivery");
        click(R.id.btn_submit_order);
        // The summary closes after the order, so the check waits for the confirmation and for the
        // submit button to be gone.
        App.await(() -> App.findText(activity, "Order confirmation") != null && App.find(activity, R.id.btn_submit_order) == null);
        assertShows("Payment: Card on delivery", "Total: £25.98");
        assertNull("checkout closed", App.find(activity, R.id.btn_continue));
    }

    /** A slot held by another customer is refused, another one is booked and the order confirms it. */
    @Test
    public void preOrderBooksAFreeSlotAndTheOrderConfirmsIt() throws Exception {
        // Uses the service directly to find a delivery session of branch 1 with at least two
        // slots, and books its first slot for customer 99, so that slot is held by another
        // customer.
        PreOrderingService preOrdering = new PreOrderingService();
        preOrdering.setRestTemplate(new RestTemplate());
        PreOrderSession session = null;
        for (PreOrderSession s : preOrdering.getDeliveryPreOrderingTimes(1, "")) {
            if (session == null && s.getPreOrderTimeSlots().size() > 1) session = s;
        }
        List<PreOrderTimeSlot> slots = new ArrayList<>(session.getPreOrderTimeSlots());
        assertTrue(preOrdering.bookPreOrderTimeSlot(99, slots.get(0)));

        basket("Pad Thai", "Pad Thai", "Mango Lassi");
        click(R.id.btn_proceed_checkout);
        App.await(() -> App.find(activity, R.id.btn_login) != null);
        login();
        settleCheckout("10 Example Mews, Westminster");
        // Ordering for later opens the date picker; picker() finds it as the latest showing dialog
        // with a next button.
        click(R.id.ln_order_later);
        App.await(() -> picker() != null && !busy());
        Dialog dates = picker();
        dates.findViewById(R.id.btn_next).performClick();
        // Going on without a date selected only shows a toast.
        assertEquals(activity.getString(R.string.alert_select_date), ShadowToast.getTextOfLatestToast());
        // The date row reads as the capitalised day name and the date, so a session day "MONDAY"
        // gives "Monday, " followed by the session date.
        clickText(dates.getWindow().getDecorView(), session.getDay().charAt(0) + session.getDay().substring(1).toLowerCase() + ", " + session.getDate());
        dates.findViewById(R.id.btn_next).performClick();
        // The next picker is a new dialog, so the wait lasts until the top picker is a different
        // one: the time picker.
        App.await(() -> picker() != dates);
        Dialog times = picker();
        View book = times.findViewById(R.id.btn_next);
        assertEquals("Book delivery time", ((TextView) book).getText().toString());
        book.performClick();
        assertEquals(activity.getString(R.string.alert_select_time), ShadowToast.getTextOfLatestToast());
        clickText(times.getWindow().getDecorView(), slots.get(0).getTimeSlot());
        book.performClick();
        // The slot held by customer 99 is refused by the app.
        App.await(() -> activity.getString(R.string.time_slot_not_available).equals(ShadowToast.getTextOfLatestToast()));
        clickText(times.getWindow().getDecorView(), slots.get(1).getTimeSlot());
        book.performClick();
        // Booking a free slot closes both pickers.
        App.await(() -> !times.isShowing() && !dates.isShowing());
        // The order-later option now shows the booked date and slot on its second line.
        assertShows("Order for later\n(" + session.getDate() + " " + slots.get(1).getTimeSlot() + ")");

        click(R.id.btn_continue);
        settleSummary();
        assertShows("Delivery time: " + session.getDate() + " " + slots.get(1).getTimeSlot());
        click(R.id.btn_submit_order);
        App.await(() -> App.findText(activity, "Order confirmation") != null);
        // In the outbox JSON the date and slot are separated by an escaped newline, which the Java
        // literal "\\n" matches as a backslash followed by n.
        assertTrue(App.backend("GET", "outbox").contains(", " + session.getDate() + "\\n" + slots.get(1).getTimeSlot()));
        // Confirmed: no longer offered; the slot only held by the other customer still is.
        String offered = "";
        // Builds a space-separated list of the slot ids still offered. The trailing space in each
        // search below stops id 1 matching inside id 12.
        for (PreOrderSession s : preOrdering.getDeliveryPreOrderingTimes(1, "")) {
            for (PreOrderTimeSlot slot : s.getPreOrderTimeSlots()) offered += slot.getId() + " ";
        }
        assertTrue(offered.contains(slots.get(0).getId() + " "));
        assertTrue(!offered.contains(slots.get(1).getId() + " "));
    }

    /** Zone minimum, collection without delivery charge, and a shop that closes on the way. */
    @Test
    public void zoneMinimumCollectionAndAShopClosingOnTheWay() throws Exception {
        // These two products come to a £5.50 subtotal, below the £10.00 delivery minimum of the
        // zone.
        basket("Onion Bhaji", "Mango Lassi");
        click(R.id.btn_proceed_checkout);
        App.await(() -> App.find(activity, R.id.btn_login) != null);
        login();
        settleCheckout("10 Example Mews, Westminster");
        ShadowToast.reset();
        click(R.id.btn_continue);
        App.await(() -> ShadowToast.getTextOfLatestToast() != null && !busy());
        assertEquals("The minimum order value is £10.00", ShadowToast.getTextOfLatestToast());

        clickText("Collection");
        // Collection changes the ASAP estimate from 45 to 20 minutes and hides the delivery
        // address.
        App.await(() -> !busy() && App.findText(activity, "Order now - ASAP (around 20 minutes)") != null);
        assertNull(App.find(activity, R.id.ln_delivery_address));
        click(R.id.btn_continue);
        settleSummary();
        // Collection has no delivery charge and, at this value, no discount row: 5.50 + 1.10 VAT =
        // 6.60.
        assertRows("Subtotal", "£5.50", "VAT (20%)", "£1.10", "Total", "£6.60");
        assertNull(App.find(activity, R.id.ln_delivery_charge));
        assertNull(App.find(activity, R.id.ln_order_discount));
        assertShows("Collection time: ASAP (around 20 minutes)");

        // Deactivates branch 1 on the backend while the summary is open. Each step after that
        // (submit, continue, proceed to checkout) is then refused with the shop-closed toast, and
        // the test steps back after each one.
        App.backend("POST", "branch?id=1&active=false");
        String closed = activity.getString(R.string.shop_is_closed);
        ShadowToast.reset();
        click(R.id.btn_submit_order);
        App.await(() -> closed.equals(ShadowToast.getTextOfLatestToast()) && !busy());
        click(R.id.img_back);
        App.await(() -> App.find(activity, R.id.btn_submit_order) == null);
        ShadowToast.reset();
        click(R.id.btn_continue);
        App.await(() -> closed.equals(ShadowToast.getTextOfLatestToast()) && !busy());
        click(R.id.img_back);
        App.await(() -> App.find(activity, R.id.btn_continue) == null);
        ShadowToast.reset();
        click(R.id.btn_proceed_checkout);
        App.await(() -> closed.equals(ShadowToast.getTextOfLatestToast()) && !busy());
        // The checkout is never opened while the shop is closed.
        assertNull(App.find(activity, R.id.btn_continue));
    }

    /** Card surcharge; promo code after the order discount, once per customer. */
    @Test
    public void cardSurchargeAndAPromoCodeThatWorksOnce() throws Exception {
        basket("Pad Thai", "Pad Thai", "Mango Lassi");
        click(R.id.btn_proceed_checkout);
        App.await(() -> App.find(activity, R.id.btn_login) != null);
        login();
        settleCheckout("10 Example Mews, Westminster");
        clickText("Card");
        click(R.id.btn_continue);
        settleSummary();
        // The card surcharge of £0.50 comes with no order discount: 20.40 + 1.50 + 0.50 + 4.08 =
        // 26.48.
        assertRows("Subtotal", "£20.40", "Delivery charge", "£1.50", "Surcharge", "£0.50", "VAT (20%)", "£4.08", "Total", "£26.48");
        assertNull(App.find(activity, R.id.ln_order_discount));
        assertShows("Pay by card");
        click(R.id.img_back);
        App.await(() -> App.find(activity, R.id.btn_submit_order) == null);

        // Back on cash, with a promo code typed in lower case and delivery instructions.
        clickText("Cash");
        ((EditText) App.find(activity, R.id.edt_promotional_code)).setText("welcome5");
        ((EditText) App.find(activity, R.id.edt_instructions)).setText("Ring twice");
        click(R.id.btn_continue);
        settleSummary();
        // The discount stacks: 2.04 order discount + 5.00 promo = 7.04, and VAT stays at 4.08, so
        // 20.40 + 1.50 - 7.04 + 4.08 = 18.94.
        assertRows("Delivery charge", "£1.50", "Discount", "-£7.04", "VAT (20%)", "£4.08", "Total", "£18.94");
        assertShows("Ring twice");
        click(R.id.btn_submit_order);
        App.await(() -> App.findText(activity, "Order confirmation") != null && App.find(activity, R.id.btn_submit_order) == null);
        click(R.id.img_back);

        // Used once: the second order gets the order discount only.
        menu();
        add("Pad Thai");
        add("Pad Thai");
        add("Mango Lassi");
        click(R.id.ln_basket);
        App.await(() -> App.find(activity, R.id.btn_proceed_checkout) != null);
        click(R.id.btn_proceed_checkout);
        settleCheckout("10 Example Mews, Westminster");
        ((EditText) App.find(activity, R.id.edt_promotional_code)).setText("WELCOME5");
        // The same code typed in capitals gives no promo discount this time, only the 2.04 order
        // discount.
        click(R.id.btn_continue);
        settleSummary();
        assertRows("Discount", "-£2.04", "Total", "£23.94");
    }

    /** ZIPCODE2 zones match the outward code and the first inward character of the address. */
    @Test
    public void zipcode2ZonesMatchTheAddressPostcode() throws Exception {
        // Switches the company's delivery zones to the ZIPCODE2 type before the app loads them.
        App.backend("POST", "company?deliveryZoneType=ZIPCODE2");
        // Two addresses for customer 1 with the same outward code W1D but different first inward
        // characters, 4 and 3.
        address("1 Far Lane", "W1D 4AB");
        address("2 Near Street", "W1D 3XY");
        basket("Pad Thai", "Pad Thai", "Mango Lassi");
        click(R.id.btn_proceed_checkout);
        App.await(() -> App.find(activity, R.id.btn_login) != null);
        login();
        settleCheckout("10 Example Mews, Westminster");

        chooseAddress("1 Far Lane");
        ShadowToast.reset();
        click(R.id.btn_continue);
        App.await(() -> ShadowToast.getTextOfLatestToast() != null && !busy());
        // The address whose postcode matches no zone is refused with a toast.
        assertEquals(activity.getString(R.string.dont_deliver_to_zipcode2), ShadowToast.getTextOfLatestToast());

        chooseAddress("2 Near Street");
        click(R.id.btn_continue);
        // Worked example: 20.40 + 3.00 - 2.04 + 4.08 = 25.44.
        settleSummary();
        // Soho zone: under its £25.00 free-delivery threshold the higher charge applies.
        assertRows("Delivery charge", "£3.00", "Discount", "-£2.04", "Total", "£25.44");
    }

    // Driving the app

    private void start() throws Exception {
        activity = App.launch();
        // The start screen counts as ready once its postcode field is shown.
        App.await(() -> App.find(activity, R.id.edt_post_code) != null);
    }

    /** From the start to the Westminster menu, through the stores near me (location allowed). */
    private void menu() throws Exception {
        // Granted before tapping "near me", so the search goes on without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((EditText) App.find(activity, R.id.edt_post_code)).setText("SW1A 1AA");
        click(R.id.btn_near_me);
        App.await(() -> App.findText(activity, "Sample Kitchen Westminster") != null);
        clickText("Sample Kitchen Westminster");
        App.await(() -> App.findText(activity, "Mango Lassi") != null && !busy());
    }

    private void add(String product) throws Exception {
        // Tapping a product opens its add-to-cart view; the next wait ends once that view is gone
        // again.
        clickText(product);
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
        click(R.id.btn_add_to_cart);
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
    }

    /** From the start to the basket of the menu with these products. */
    private void basket(String... products) throws Exception {
        // Always starts from a fresh launch, so the basket holds only these products.
        start();
        menu();
        for (String product : products) add(product);
        click(R.id.ln_basket);
        App.await(() -> App.find(activity, R.id.btn_proceed_checkout) != null);
    }

    private void login() throws Exception {
        // Waits again, so callers may call this right after the tap that opens the login screen.
        App.await(() -> App.find(activity, R.id.btn_login) != null);
        ((EditText) App.find(activity, R.id.edt_username)).setText("customer@example.com");
        ((EditText) App.find(activity, R.id.edt_password)).setText("secret1");
        click(R.id.btn_login);
    }

    private void settleCheckout(String address) throws Exception {
        // The checkout counts as loaded once the address and the customer's name are shown and no
        // progress dialog remains.
        App.await(() -> App.findText(activity, address) != null && App.findText(activity, "Sam Sample") != null && !busy());
    }

    private void settleSummary() throws Exception {
        // The total is filled in after the summary appears, so an empty total means it is still
        // loading.
        App.await(() -> App.find(activity, R.id.btn_submit_order) != null && !((TextView) App.find(activity, R.id.tv_total_price)).getText().toString().isEmpty());
    }

    /** Picks the address in the address book of the checkout. */
    private void chooseAddress(String line) throws Exception {
        // Address rows read as the first line and the second line, here always ", London", as
        // written by address().
        click(R.id.ln_delivery_address);
        App.await(() -> App.find(activity, R.id.tv_add_new_address) != null);
        clickText(line + ", London");
        // Waits until the address book has closed and the chosen line is shown on the checkout.
        App.await(() -> App.find(activity, R.id.tv_add_new_address) == null && App.findText(activity, line + ", London") != null);
    }

    private static void address(String line, String postCode) throws Exception {
        // Creates the address for customer 1 through the service, outside the app.
        Address address = new Address();
        address.setCustomerId(1);
        address.setAddressFields(Arrays.asList(field("addressLine1", line), field("addressLine2", "London"), field("postCode", postCode)));
        AddressService service = new AddressService();
        service.setRestTemplate(new RestTemplate());
        service.createAddress(address);
    }

    private static AddressField field(String name, String value) {
        AddressField field = new AddressField();
        field.setFieldName(name);
        field.setFieldValue(value);
        // The label is the lowercased field name, e.g. "postCode" gives "postcode".
        field.setLabel(name.toLowerCase());
        return field;
    }

    // Looking at the screen

    private void settleNoClock(BooleanSupplier until) throws InterruptedException {
        try {
            App.settle(until);
        } catch (AssertionError e) {
            // Adds the latest toast to the timeout message, since a refusal usually shows as a
            // toast.
            throw new AssertionError("last toast: " + ShadowToast.getTextOfLatestToast() + "\n" + e.getMessage());
        }
    }

    /** A progress dialog is showing. */
    private static boolean busy() {
        // Only a ProgressDialog that is still showing counts; other dialogs are ignored.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /** The pre-order picker on top, if showing. */
    private static Dialog picker() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog without a next button, such as a progress dialog, gives null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_next) != null ? dialog : null;
    }

    private void click(int id) {
        View v = App.find(activity, id);
        // Names the missing view by its resource entry name; performClick is true only when a
        // click listener ran.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
    }

    private void clickText(String text) {
        App.clickText(activity, text);
    }

    /**
     * Searches inside the given dialog's view tree instead of the topmost window.
     */
    private static void clickText(View root, String text) {
        View v = App.findText(root, text);
        assertNotNull("no text " + text, v);
        App.click(v);
    }

    /**
     * On failure the message includes all the screen's texts.
     */
    private void assertShows(String... texts) {
        for (String text : texts) assertNotNull("not shown: " + text + "\n" + App.text(activity), App.findText(activity, text));
    }

    /** Each label is shown with its value next to it (the value is the next text on screen). */
    private void assertRows(String... labelsAndValues) {
        String screen = App.text(activity);
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            // App.text puts each text on its own line, so "\nTotal\n£23.94\n" only matches a label
            // whose next text is exactly that value; arguments come in label, value pairs.
            String row = "\n" + labelsAndValues[i] + "\n" + labelsAndValues[i + 1] + "\n";
            assertTrue("no row " + row + " in\n" + screen, screen.contains(row));
        }
    }
}
