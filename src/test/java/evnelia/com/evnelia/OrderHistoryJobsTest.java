/*
 * Drives the app's order-history screens end to end under Robolectric, against a backend that each
 * test first resets through App.backend. The tests cover listing a customer's past orders page by
 * page, opening one order's details, and sending a review. Each test launches the app with start,
 * logs in, opens the history dialog from the side menu and then waits with App.await on what the
 * screen shows. It reads list rows through rows, which flattens each row's visible texts. Orders
 * and reviews are written and read straight through the app's own service classes, and lost
 * connections or unanswered requests are simulated by swapping the Robolectric connectivity state
 * or the JVM-wide default HTTPS socket factory, which then has to be put back.
 */
package evnelia.com.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ordertiger.R;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Review;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.api.v1.ReviewService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.OrderHistoryDialog;

/** Order history page by page, one order's details, reviewing an order. */
@RunWith(AppTestRunner.class)
public class OrderHistoryJobsTest {

    /**
     * The activity under test, set by start and used by every helper that looks up views or
     * fragments.
     */
    private Activity activity;
    /**
     * The connected NetworkInfo captured on the first call to online, kept so online(true) can put
     * it back after online(false) replaced it with null.
     */
    private NetworkInfo network;

    @Before
    public void reset() throws Exception {
        // Each test starts from the same seed, which holds the two processed orders customer 1
        // sees on first login.
        App.backend("POST", "reset");
    }

    @Test
    public void seeMyPastOrders() throws Exception {
        start();
        openOrders();
        // Not logged in, the history dialog shows its login prompt instead of a list.
        App.await(() -> App.find(activity, R.id.ln_not_login) != null);
        assertNull(App.find(activity, R.id.list_view));
        // The prompt's login button swaps the history dialog for the login form, so logIn below
        // finds the form already open and skips the menu.
        App.find(activity, R.id.btn_login).performClick();
        App.await(() -> App.find(activity, R.id.edt_username) != null);
        assertNull(dialog("order_history"));
        logIn("customer@example.com", "secret1");

        // After login the history has to be opened again; rows(2) then holds the two seed orders,
        // newest first.
        openOrders();
        List<String> rows = rows(2);
        assertEquals("Sample Kitchen Westminster|2024-06-12|PROCESSED|Payment: Cash|£21.48", rows.get(0));
        // subTotal holds the grand total: 13.50 + 2.50 delivery + 2.70 VAT
        assertEquals("Sample Kitchen Westminster|2024-05-01|PROCESSED|Payment: Cash|£18.70", rows.get(1));
    }

    @Test
    public void seeOneOrdersDetails() throws Exception {
        start();
        logIn("customer@example.com", "secret1");
        openOrders();
        rows(2);
        // Index 1 is the older seed order, whose amounts add up to the total checked below: 13.50
        // + 2.50 + 2.70 = 18.70.
        tapRow(1);
        App.await(() -> dialog("order_history_detail") != null && App.find(activity, R.id.tv_address) != null);
        String shown = App.text(activity);
        for (String line : new String[] {"Sample Kitchen Westminster", "2024-05-01 19:30:00", "Status: PROCESSED", "Payment: Cash",
                "10 Example Mews, SW1A 1AA", "Chicken Curry", " - Pilau rice", "£10.00", "Vegetable Samosas", "£3.50",
                "Sub total: £13.50", "Delivery charge: £2.50", "VAT (20%): £2.70", "Total: £18.70"}) {
            // Each expected text must be followed directly by a newline in the screen dump, so it
            // has to end a line there, not just occur somewhere in one.
            assertTrue(line + " in\n" + shown, shown.contains(line + "\n"));
        }
        // already reviewed (seed review 1)
        assertNull(App.find(activity, R.id.btn_review));
        // Back from the details returns to the list, which is still there.
        App.find(activity, R.id.img_back).performClick();
        App.await(() -> dialog("order_history_detail") == null);
        assertNotNull(App.find(activity, R.id.list_view));

        // The user leaves the app while the details load: they show on return.
        App.leaveWhileWaiting(activity, () -> tapRow(1));
        App.await(() -> App.find(activity, R.id.tv_address) != null);
    }

    @Test
    public void reviewAnOrder() throws Exception {
        // A new order at branch 1 that nobody has reviewed yet; its id is checked against the
        // stored review below.
        int orderId = addOrder(1, "AUTOCONFIRMED", "CASH", "2024-07-01 18:00:00");
        start();
        logIn("customer@example.com", "secret1");
        // openReview opens this order, as it is the newest of the three rows.
        openReview();
        ((RatingBar) App.find(activity, R.id.rate_value_for_money)).setRating(4);
        ((RatingBar) App.find(activity, R.id.rate_delivery_service)).setRating(3);
        ((RatingBar) App.find(activity, R.id.rate_food_quality)).setRating(5);
        ((EditText) App.find(activity, R.id.edt_comment)).setText("Hot and on time");
        App.find(activity, R.id.btn_submit).performClick();
        // The review form closing is the sign the submission finished; the app then goes back to
        // the history list, not to the order's details.
        App.await(() -> App.find(activity, R.id.btn_submit) == null);
        assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("order_history_detail"));
        assertNotNull(App.find(activity, R.id.list_view));

        // reviews lists the store's reviews newest first, so index 0 is the one just sent, and it
        // is stored with status DISABLED.
        Review review = reviews().get(0);
        assertEquals("DISABLED", review.getStatus());
        // compareTo rather than equals, since BigDecimal.equals also compares scale and would
        // treat 4 and 4.0 as different.
        assertEquals(0, review.getValueForMoney().compareTo(new BigDecimal(4)));
        assertEquals(0, review.getDeliveryService().compareTo(new BigDecimal(3)));
        assertEquals(0, review.getFoodQuality().compareTo(new BigDecimal(5)));
        assertEquals("Hot and on time", review.getComment());
        assertEquals(Integer.valueOf(orderId), review.getCustomerOrderId());
        assertEquals(Integer.valueOf(1), review.getCustomerId());
        // The same company and branch ids that reviews queries with.
        assertEquals(Integer.valueOf(206), review.getCompanyId());
        assertEquals(Integer.valueOf(1), review.getBranchId());
    }

    /** Each of the three ratings is required; offline or without an answer nothing is stored. */
    @Test
    public void reviewNeedsThreeRatingsAndAnAnswer() throws Exception {
        addOrder(1, "AUTOCONFIRMED", "CASH", "2024-07-01 18:00:00");
        // Counted before any attempt, so the final check proves that none of the failed
        // submissions stored a review.
        int stored = reviews().size();
        start();
        logIn("customer@example.com", "secret1");
        openReview();
        // Each check is a toast after tapping submit; the ratings are set one at a time, so each
        // missing one is reported in turn.
        submitShows("Please rate the value for money.");
        ((RatingBar) App.find(activity, R.id.rate_value_for_money)).setRating(2);
        submitShows("Please rate the delivery service.");
        ((RatingBar) App.find(activity, R.id.rate_delivery_service)).setRating(2);
        submitShows("Please rate the food quality.");
        ((RatingBar) App.find(activity, R.id.rate_food_quality)).setRating(2);
        // With all three ratings set, only the missing connection stops the submission.
        online(false);
        submitShows("No internet connection.");
        online(true);
        // The connection is back, but no HTTPS handshake can complete, so the submission fails
        // with the app's response-error toast; the finally block restores the factory so later
        // requests work.
        SSLSocketFactory tls = noAnswers();
        try {
            submitShows("Reponse Error");
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        }
        // The form stays open after each failure.
        assertNotNull(App.find(activity, R.id.btn_submit));
        assertEquals(stored, reviews().size());
    }

    /** 10 a page, the next page when the last row shows, none after a short page; pull to refresh. */
    @Test
    public void ordersComePageByPage() throws Exception {
        // Nine orders, days 1 to 4 at branch 1 and days 5 to 9 at branch 2; with the two seed
        // orders that makes 11, a full page of 10 and a second page of 1.
        for (int day = 1; day <= 9; day++) {
            // Camden confirms orders: its rows show the confirmation status
            String[] confirmation = {"PENDING", "ACCEPTED", "REJECTED", "SUBMITTED", "AUTOCONFIRMED"};
            // day % 5 picks the confirmation: day 9 gives 4, AUTOCONFIRMED, shown as Processed;
            // day 5 gives 0, PENDING. Even days pay by CARD, shown as paid, and odd days by
            // CARDTERMINAL, shown as on delivery.
            addOrder(day <= 4 ? 1 : 2, confirmation[day % 5], day % 2 == 0 ? "CARD" : "CARDTERMINAL", "2024-07-0" + day + " 18:00:00");
        }
        start();
        logIn("customer@example.com", "secret1");
        openOrders();
        List<String> rows = rows(10);
        assertEquals("Sample Kitchen Camden|2024-07-09|Status: Processed|Payment: Card on delivery|£20.00", rows.get(0));
        assertEquals("Sample Kitchen Camden|2024-07-08|Status: Submitted|Payment: Card (paid)|£20.00", rows.get(1));
        assertEquals("Sample Kitchen Camden|2024-07-07|Status: Rejected|Payment: Card on delivery|£20.00", rows.get(2));
        assertEquals("Sample Kitchen Camden|2024-07-06|Status: Accepted|Payment: Card (paid)|£20.00", rows.get(3));
        assertEquals("Sample Kitchen Camden|2024-07-05|Status: Pending|Payment: Card on delivery|£20.00", rows.get(4));
        // Branch 1 rows show the bare order status instead.
        assertEquals("Sample Kitchen Westminster|2024-07-04|PROCESSED|Payment: Card (paid)|£20.00", rows.get(5));

        ListView list = (ListView) App.find(activity, R.id.list_view);
        // Showing the last of the 10 rows asks for the next page.
        list.setSelection(9);
        rows = rows(11);
        // The eleventh row is the older seed order.
        assertTrue(rows.get(10).contains("2024-05-01"));
        // the short second page was the last: scrolling to the end asks for nothing more
        list.setSelection(10);
        // A condition that holds at once; the checks below rely on no new load having started.
        App.await(() -> true);
        assertFalse(((SwipeRefreshLayout) App.find(activity, R.id.swipeRefreshLayout)).isRefreshing());
        // Still 11, so no further page was requested.
        assertEquals(11, list.getAdapter().getCount());

        addOrder(1, "AUTOCONFIRMED", "CASH", "2024-08-01 18:00:00");
        // Scrolling back up re-enables pull to refresh.
        list.setSelection(0);
        // pull to refresh works at the top of the list only
        App.await(() -> App.find(activity, R.id.swipeRefreshLayout).isEnabled());
        ((OrderHistoryDialog) dialog("order_history")).onRefresh();
        // onRefresh reloads from the first page, so the list drops back to 10 rows with the order
        // just added on top.
        rows = rows(10);
        assertTrue(rows.get(0).contains("2024-08-01"));
    }

    /** An empty next page ends the paging; a page whose store lookup failed is fetched again, once. */
    @Test
    public void pagingEndsOnAnEmptyPageAndRetriesAFailedPage() throws Exception {
        // Eight orders plus the two seed ones fill exactly one page of 10.
        for (int day = 1; day <= 8; day++) addOrder(1, "AUTOCONFIRMED", "CASH", "2024-07-0" + day + " 18:00:00");
        start();
        logIn("customer@example.com", "secret1");
        openOrders();
        rows(10);
        ListView list = (ListView) App.find(activity, R.id.list_view);
        // Reaching the end asks for page 2, which comes back empty; the count stays 10 and paging
        // stops.
        list.setSelection(9);
        rows(10);
        // Nothing more is asked for.
        list.setSelection(9);
        App.await(() -> true);
        assertFalse(((SwipeRefreshLayout) App.find(activity, R.id.swipeRefreshLayout)).isRefreshing());

        // The second page holds an order of a store that does not exist yet.
        addOrder(3, "AUTOCONFIRMED", "CASH", "2024-01-01 18:00:00");
        // Ten more orders at branch 1; with the branch-3 order added before them, the backend now
        // holds 21.
        for (int day = 1; day <= 10; day++) addOrder(1, "AUTOCONFIRMED", "CASH", "2024-08-" + (10 + day) + " 18:00:00");
        // Cleared so that the wait below sees only the toast from this refresh.
        ShadowToast.reset();
        // The list is still at its end, so the second page follows the refreshed first one.
        ((OrderHistoryDialog) dialog("order_history")).onRefresh();
        // The first page loads, then the second page fails because branch 3 cannot be looked up.
        App.await(() -> "Reponse Error".equals(ShadowToast.getTextOfLatestToast()));
        // Creates the missing store by copying branch 1 under a new name.
        App.backend("POST", "branch/copy?id=1&name=Sample%20Kitchen%20Soho&latitude=51.5136&longitude=-0.1365");
        // Reaching the end again fetches the failed second page a second time.
        list.setSelection(9);
        List<String> rows = rows(20);
        // The order of the once-missing store appears exactly once, so the retried page was added
        // without doubling it, and that order opens the second page at index 10.
        assertEquals(1, rows.stream().filter(row -> row.contains("2024-01-01")).count());
        assertTrue(rows.get(10).startsWith("Sample Kitchen Soho|2024-01-01"));
    }

    @Test
    public void noOrdersYet() throws Exception {
        // A customer with no orders; its id goes to the five-argument addOrder below.
        int nia = App.addAccountWithoutPhone();
        start();
        logIn("nia@example.com", "secret2");
        openOrders();
        // The load ends: the spinner stops.
        App.await(() -> App.find(activity, R.id.ln_no_order) != null
                && !((SwipeRefreshLayout) App.find(activity, R.id.swipeRefreshLayout)).isRefreshing());
        // With no orders, the empty-state view takes the list's place.
        assertNull(App.find(activity, R.id.list_view));

        // An order placed since shows on a refresh.
        addOrder(nia, 1, "AUTOCONFIRMED", "CASH", "2024-07-01 18:00:00");
        ((OrderHistoryDialog) dialog("order_history")).onRefresh();
        // The refresh fetches again, and the list replaces the empty view.
        assertTrue(rows(1).get(0).contains("2024-07-01"));
        assertNull(App.find(activity, R.id.ln_no_order));
    }

    /** Offline, no answer (list, refresh, one order), a store that is gone. */
    @Test
    public void historyWithoutConnectionOrAnswers() throws Exception {
        start();
        logIn("customer@example.com", "secret1");
        // Offline before opening, the load shows a toast and the spinner stops without any list.
        online(false);
        openOrders();
        App.await(() -> "Internet not available".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) App.find(activity, R.id.swipeRefreshLayout)).isRefreshing());
        // Closing the dialog makes the next openOrders start a fresh load.
        App.find(activity, R.id.img_back).performClick();
        App.await(() -> dialog("order_history") == null);
        online(true);

        // tls keeps the working factory for both restores below.
        SSLSocketFactory tls = noAnswers();
        try {
            openOrders();
            App.await(() -> "Reponse Error".equals(ShadowToast.getTextOfLatestToast()));
            // Without an answer the list is shown but stays empty.
            assertEquals(0, ((ListView) App.find(activity, R.id.list_view)).getAdapter().getCount());
            // Restored before the refresh so the list can load its two rows.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls);
            ((OrderHistoryDialog) dialog("order_history")).onRefresh();
            rows(2);
            // Its return value is dropped because tls already holds the working factory, which the
            // finally block puts back.
            noAnswers();
            tapRow(0);
            // Loading one order's details fails with a differently worded toast, and the detail
            // dialog never opens.
            App.await(() -> "RESPONSE ERROR".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(dialog("order_history_detail"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        }

        // Branch 99 is a store the backend does not have, so the refresh fails with the
        // response-error toast.
        addOrder(99, "AUTOCONFIRMED", "CASH", "2024-07-01 18:00:00");
        ShadowToast.reset();
        ((OrderHistoryDialog) dialog("order_history")).onRefresh();
        App.await(() -> "Reponse Error".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void start() throws Exception {
        activity = App.launch();
        // The search button marks the home screen as ready.
        App.await(() -> App.find(activity, R.id.btn_search) != null);
    }

    private void openOrders() throws Exception {
        // Opens the side menu and picks its orders entry; the history is a dialog fragment tagged
        // order_history.
        activity.findViewById(R.id.img_menu).performClick();
        activity.findViewById(R.id.tv_nav_orders).performClick();
        App.await(() -> dialog("order_history") != null);
    }

    private void logIn(String email, String password) throws Exception {
        // The login form may already be open, as after the history dialog's login button;
        // otherwise it is opened from the side menu.
        if (App.find(activity, R.id.edt_username) == null) {
            activity.findViewById(R.id.img_menu).performClick();
            activity.findViewById(R.id.tv_nav_login).performClick();
            App.await(() -> App.find(activity, R.id.edt_username) != null);
        }
        ((EditText) App.find(activity, R.id.edt_username)).setText(email);
        ((EditText) App.find(activity, R.id.edt_password)).setText(password);
        App.find(activity, R.id.btn_login).performClick();
        // Done once the login dialog has closed and the activity's isLogin flag is set.
        App.await(() -> dialog("login") == null && ((MainActivity) activity).isLogin);
    }

    /** Opens the newest order's details, then its review. */
    private void openReview() throws Exception {
        openOrders();
        // Three rows: the two seed orders plus the order the test added, which tapRow(0) opens.
        rows(3);
        tapRow(0);
        // The review button is shown only for an order not yet reviewed.
        App.await(() -> App.find(activity, R.id.btn_review) != null);
        App.find(activity, R.id.btn_review).performClick();
        App.await(() -> App.find(activity, R.id.btn_submit) != null);
    }

    private void submitShows(String toast) throws Exception {
        // Reset first, so a toast left by an earlier step with the same text cannot satisfy the
        // wait.
        ShadowToast.reset();
        App.find(activity, R.id.btn_submit).performClick();
        App.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for n rows in the history list; each row's texts joined by "|". */
    private List<String> rows(int n) throws Exception {
        // Waits until the list exists, has exactly n rows and the spinner has stopped, so a page
        // still loading is never read halfway.
        App.await(() -> App.find(activity, R.id.list_view) != null && ((ListView) App.find(activity, R.id.list_view)).getAdapter().getCount() == n
                && !((SwipeRefreshLayout) App.find(activity, R.id.swipeRefreshLayout)).isRefreshing());
        ListView list = (ListView) App.find(activity, R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            StringBuilder out = new StringBuilder();
            // A fresh view is built for each position, so rows off screen are read as well.
            texts(list.getAdapter().getView(i, null, list), out);
            // Drops the trailing '|'; a row with no visible non-empty text leaves out empty, and
            // this then throws StringIndexOutOfBoundsException.
            rows.add(out.substring(0, out.length() - 1));
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so a row's fields are joined without blank entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('|');
        // Depth first, in child order, which is the order the fields take in a row string.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void tapRow(int position) {
        ListView list = (ListView) App.find(activity, R.id.list_view);
        // The position doubles as the item id, and the view passed is a newly built one, not the
        // row on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private Fragment dialog(String tag) {
        // Null when no fragment with that tag is attached, which the waits use to tell that a
        // dialog has closed.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured only once, so every later call restores the original network.
        if (network == null) network = cm.getActiveNetworkInfo();
        // A null active network is what the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /** Connections to the backend fail from now on (no certificate is trusted); returns the working factory. */
    private static SSLSocketFactory noAnswers() throws Exception {
        // The current default is returned so the caller can restore it; the JVM-wide default would
        // otherwise carry into later requests and tests.
        SSLSocketFactory working = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        // No trust managers, so no server certificate is accepted and every new HTTPS handshake
        // fails.
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        return working;
    }

    /** A processed order of customer 1 (or the given one) worth £20.00, added as the app adds one. */
    private static int addOrder(int branchId, String confirmation, String paymentType, String date) throws Exception {
        // Customer 1 is the customer the tests log in as.
        return addOrder(1, branchId, confirmation, paymentType, date);
    }

    private static int addOrder(int customerId, int branchId, String confirmation, String paymentType, String date) throws Exception {
        CustomerOrder order = new CustomerOrder();
        order.setCustomerId(customerId);
        order.setBranchId(branchId);
        // Every order is PROCESSED; only the customer, branch, confirmation status, payment type
        // and date vary.
        order.setOrderStatus("PROCESSED");
        order.setOrderConfirmationStatus(confirmation);
        order.setOrderType("COLLECTION");
        order.setPaymentType(paymentType);
        order.setOrderDate(date);
        // Amount and sub total of 20.00 with no charges or discount, so each such row shows
        // £20.00.
        order.setAmount(new BigDecimal("20.00"));
        order.setSubTotal(new BigDecimal("20.00"));
        order.setDeliveryCharge(BigDecimal.ZERO);
        order.setSurCharge(BigDecimal.ZERO);
        order.setOrderDiscount(BigDecimal.ZERO);
        order.setOrderItems(new ArrayList<>());
        CustomerOrderService orders = new CustomerOrderService();
        orders.setRestTemplate(new RestTemplate());
        // Saved through the app's own order service, and the created order's id is returned.
        return orders.createCustomerOrder(order).getId();
    }

    /** The reviews of store 1, newest first. */
    private static List<Review> reviews() throws Exception {
        ReviewService service = new ReviewService();
        service.setRestTemplate(new RestTemplate());
        // Copied into a list so callers can take an element by index.
        return new ArrayList<>(service.findReviews(0, 10, 206, 1));
    }
}
