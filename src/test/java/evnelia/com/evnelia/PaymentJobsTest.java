/*
 * Drives the checkout's payment paths end to end under Robolectric against a reset backend: card
 * payment through the Stripe SDK, the saved-card book, PayPal through a Braintree browser switch,
 * and the guard against paying twice for the same basket. Each test builds MainActivity through
 * toOrderSummary, which walks from postcode search through a store, an item, the basket and login
 * to the order summary. The test then acts on the payment screens and waits with App.await. A
 * backend switch posted as payments?paid=true or false decides whether payments go through, and
 * the outcome is checked both on screen and by reading orders and saved cards through the app's
 * own service classes. Steps the device would perform outside the app, such as running Stripe's
 * relay activity or the browser visit, are replayed by returnResult and approveInBrowser.
 */
package evnelia.com.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.braintreepayments.api.BraintreeBrowserSwitchActivity;
import com.ordertiger.R;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerPaymentMethodRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripePaymentIntentRequest;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.api.v1.StripeService;
import com.selnenix.core.service.api.v1.StripeUserService;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.view.CardMultilineWidget;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;

/** Paying by card with Stripe, the card book, PayPal, the duplicate-payment guard. */
@RunWith(AppTestRunner.class)
public class PaymentJobsTest {

    /**
     * Controller of the current MainActivity, kept so approveInBrowser can stop and restart it
     * around the browser visit.
     */
    private ActivityController<MainActivity> app;
    /**
     * The activity the helpers look up views in; it is replaced when the screen is turned.
     */
    private MainActivity activity;

    @Before
    public void reset() throws Exception {
        // Each test starts from the seed, which holds two PROCESSED orders and no saved cards for
        // customer 1.
        App.backend("POST", "reset");
    }

    /** Refused: pay again for an order made, an invalid card, a declined card. */
    @Test
    public void cardPaymentIsRefusedUntilPaid() throws Exception {
        toOrderSummary("Card");
        // Submitting places the order and opens the card form.
        App.find(activity, R.id.btn_submit_order).performClick();
        App.await(() -> App.find(activity, R.id.card_multiline_widget) != null);
        App.find(activity, R.id.img_back).performClick();
        // Submitting the same summary a second time is refused, since that order was already made.
        App.find(activity, R.id.btn_submit_order).performClick();
        App.await(() -> "Order Already".equals(ShadowToast.getTextOfLatestToast()));

        App.find(activity, R.id.img_back).performClick();
        App.await(() -> App.find(activity, R.id.btn_continue) != null);
        // Going through checkout again gives a new summary whose submit reaches the card form.
        App.find(activity, R.id.btn_continue).performClick();
        App.await(() -> App.find(activity, R.id.btn_submit_order) != null);
        App.find(activity, R.id.btn_submit_order).performClick();
        App.await(() -> App.find(activity, R.id.card_multiline_widget) != null);
        App.find(activity, R.id.btn_pay_now).performClick();
        // An empty card is rejected on the device before anything is sent.
        assertEquals("Please check your card details.", ShadowToast.getTextOfLatestToast());
        enterCard("4242424242424242");
        App.find(activity, R.id.btn_pay_now).performClick();
        // The payments switch was not set to paid, so Stripe's relay ends with the card declined.
        returnResult();
        App.await(() -> App.findText(activity, "Your card was declined.") != null);
        // Back to checkout leaves the failed payment, and no order was processed.
        clickText("Back to checkout");
        App.await(() -> App.find(activity, R.id.btn_continue) != null);
        assertEquals(2, orders("PROCESSED").size()); // the seed's two
    }

    /** Paid: the order is confirmed and processed, and the card is saved for the customer. */
    @Test
    public void payByCardAndSaveIt() throws Exception {
        // Payments go through from here on.
        App.backend("POST", "payments?paid=true");
        toOrderSummary("Card");
        App.find(activity, R.id.btn_submit_order).performClick();
        App.await(() -> App.find(activity, R.id.card_multiline_widget) != null);
        enterCard("4242424242424242");
        ((CheckBox) App.find(activity, R.id.ckb_save_card)).setChecked(true);
        // Paying with the save box ticked also stores the card for the customer.
        App.find(activity, R.id.btn_pay_now).performClick();
        returnResult();
        App.await(() -> App.findText(activity, "Order confirmation") != null);
        assertEquals(3, orders("PROCESSED").size());
        // Saving the card can finish after the confirmation shows, so this waits rather than
        // checking once.
        App.await(() -> savedCards().size() == 1);
        // last4 holds the card number's last four digits.
        assertEquals("4242", savedCards().get(0).card.last4);
    }

    /** The card book pays with the chosen card; a card removed meanwhile is refused by the backend. */
    @Test
    public void payWithSavedCard() throws Exception {
        // Two cards in the card book; the first one's id is kept so it can be removed behind the
        // app's back.
        String removed = saveCard("5555555555554444");
        saveCard("4242424242424242");
        App.backend("POST", "payments?paid=true");
        toOrderSummary("Card");
        App.find(activity, R.id.btn_submit_order).performClick();
        // With saved cards, submitting opens the card book instead of the card form, and the first
        // card's brand is shown as well.
        App.await(() -> App.findText(activity, "Ending 4444") != null && App.findText(activity, "Ending 4242") != null);
        assertNotNull(App.findText(activity, "MasterCard"));
        stripe().deleteStripePaymentMethod(removed, 2); // from another device
        // The backend's message quotes the removed card's id, so that card was the one chosen.
        App.find(activity, R.id.btn_pay_now).performClick();
        App.await(() -> App.findText(activity, "No such PaymentMethod: '" + removed + "'") != null);

        clickText("Back to checkout");
        App.await(() -> App.find(activity, R.id.btn_continue) != null);
        App.find(activity, R.id.btn_continue).performClick();
        App.await(() -> App.find(activity, R.id.btn_submit_order) != null);
        App.find(activity, R.id.btn_submit_order).performClick();
        App.await(() -> App.findText(activity, "Ending 4242") != null);
        // Reopened, the card book lists only the card that remains.
        assertNull(App.findText(activity, "Ending 4444"));
        App.find(activity, R.id.btn_pay_now).performClick();
        returnResult();
        App.await(() -> App.findText(activity, "Order confirmation") != null);
        assertEquals(3, orders("PROCESSED").size());
    }

    /** The screen turns while a saved card's payment starts: the old card book drops the answer, nothing is charged. */
    @Test
    public void screenTurnedWhileASavedCardPaysChargesNothing() throws Exception {
        saveCard("4242424242424242");
        App.backend("POST", "payments?paid=true");
        toOrderSummary("Card");
        App.find(activity, R.id.btn_submit_order).performClick();
        App.await(() -> App.findText(activity, "Ending 4242") != null);
        // turnWhileWaiting taps pay and turns the screen before the answer arrives, returning the
        // new activity, which comes back at the postcode screen.
        activity = (MainActivity) App.turnWhileWaiting(activity, App.find(activity, R.id.btn_pay_now));
        App.await(() -> App.find(activity, R.id.edt_post_code) != null);
        assertEquals(2, orders("PROCESSED").size()); // the seed's two
    }

    /** A card is added to the card book once the card is accepted; cards are deleted. */
    @Test
    public void addAndDeleteCards() throws Exception {
        saveCard("4242424242424242");
        toOrderSummary("Card");
        App.find(activity, R.id.btn_submit_order).performClick();
        App.await(() -> App.findText(activity, "Ending 4242") != null);
        // Add card from the card book opens the card form without the save box, as an accepted
        // card is added anyway.
        clickText("Add card");
        App.await(() -> App.find(activity, R.id.card_multiline_widget) != null);
        assertNull(App.find(activity, R.id.ckb_save_card));
        App.find(activity, R.id.btn_pay_now).performClick();
        assertEquals("Please check your card details.", ShadowToast.getTextOfLatestToast());
        enterCard("5555555555554444");
        App.find(activity, R.id.btn_pay_now).performClick();
        returnResult();
        // Declined while payments are not set to paid, so nothing is added.
        App.await(() -> "Your card was declined.".equals(ShadowToast.getTextOfLatestToast()));

        App.backend("POST", "payments?paid=true");
        // The same card, paid again, now succeeds and joins the card book.
        App.find(activity, R.id.btn_pay_now).performClick();
        returnResult();
        App.await(() -> App.findText(activity, "Ending 4444") != null);
        assertEquals("Card added.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, savedCards().size());

        for (String card : new String[] {"Ending 4242", "Ending 4444"}) {
            // The row is the text view's grandparent; its delete button reuses the address list's
            // id.
            View row = (View) App.findText(activity, card).getParent().getParent();
            // Deleting asks for confirmation, which the positive button of the latest AlertDialog
            // gives.
            row.findViewById(R.id.img_delete_address).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            App.await(() -> App.findText(activity, card) == null);
            assertEquals("Card deleted.", ShadowToast.getTextOfLatestToast());
        }
        // With the book empty, its pay button is gone.
        assertNull(App.find(activity, R.id.btn_pay_now));
        assertEquals(0, savedCards().size());
    }

    /** After a payment a moment ago, the card path offers a new payment or the last order. */
    @Test
    public void duplicateCardPaymentOffersNewPaymentOrLastOrder() throws Exception {
        // A successful card payment just made for the customer makes the next card checkout look
        // like a duplicate.
        earlierPayment();
        toOrderSummary("Card");
        App.find(activity, R.id.btn_submit_order).performClick();
        App.await(() -> App.find(activity, R.id.tv_process_new_order) != null);
        // Only the start of the date is checked, so the test does not depend on when it runs.
        assertTrue(((TextView) App.find(activity, R.id.tv_title_duplicate)).getText().toString()
                .startsWith("You already placed a successful order for this basket on 20"));
        // Processing a new order goes on to the card form.
        App.find(activity, R.id.tv_process_new_order).performClick();
        App.await(() -> App.find(activity, R.id.card_multiline_widget) != null);

        // Back returns to the duplicate choice; viewing the last order closes the summary and
        // opens the order history.
        App.find(activity, R.id.img_back).performClick();
        App.await(() -> App.find(activity, R.id.tv_view_last_order) != null);
        App.find(activity, R.id.tv_view_last_order).performClick();
        App.await(() -> activity.getSupportFragmentManager().findFragmentByTag("order_history") != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("order_summary"));
    }

    /** PayPal after a payment a moment ago: a new payment is declined until paid, then processed, sent, confirmed. */
    @Test
    public void payWithPayPal() throws Exception {
        // Without an activity that handles https links, the browser switch cannot start.
        installBrowser();
        earlierPayment();
        toOrderSummary("PAYPAL");
        // Choosing PAYPAL relabels the submit button.
        assertEquals("Pay with PayPal", ((TextView) App.find(activity, R.id.btn_submit_order)).getText().toString());
        App.find(activity, R.id.btn_submit_order).performClick();
        approveInBrowser();
        // After approval the duplicate guard still asks, as it does for cards.
        App.await(() -> App.find(activity, R.id.tv_process_new_order) != null);
        App.find(activity, R.id.tv_process_new_order).performClick();
        // earlierPayment left payments switched to declined, so this attempt fails with the
        // processor's reason.
        App.await(() -> App.findText(activity, "Your card was declined for the following reason: Processor Declined\n"
                + "Please try another payment method or another card") != null);

        // Payments go through for the second attempt, which repeats the whole PayPal approval.
        App.backend("POST", "payments?paid=true");
        clickText("Back to checkout");
        App.await(() -> App.find(activity, R.id.btn_continue) != null);
        App.find(activity, R.id.btn_continue).performClick();
        App.await(() -> App.find(activity, R.id.btn_submit_order) != null);
        App.find(activity, R.id.btn_submit_order).performClick();
        approveInBrowser();
        App.await(() -> App.find(activity, R.id.tv_process_new_order) != null);
        App.find(activity, R.id.tv_process_new_order).performClick();
        App.await(() -> App.findText(activity, "Order confirmation") != null);
        // Three processed orders, and a New order message in the backend's outbox.
        assertEquals(3, orders("PROCESSED").size());
        assertTrue(App.backend("GET", "outbox").contains("New order"));
    }

    // Driving the app

    private void toOrderSummary(String payment) throws Exception {
        app = App.started(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))).setup();
        activity = app.get();
        App.current = activity;
        App.await(() -> App.find(activity, R.id.edt_post_code) != null);
        // Every start-for-result queued at launch is taken off the queue, so returnResult and
        // approveInBrowser later see only those the payment starts.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the onboarding, left unopened
        }
        // Location permission is granted so that the near-me search can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((EditText) App.find(activity, R.id.edt_post_code)).setText("SW1A 1AA");
        App.find(activity, R.id.btn_near_me).performClick(); // the stores near me
        App.await(() -> App.findText(activity, "Sample Kitchen Westminster") != null);
        clickText("Sample Kitchen Westminster");
        App.await(() -> App.findText(activity, "Pad Thai") != null);
        clickText("Pad Thai");
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
        App.find(activity, R.id.img_plus).performClick();
        App.find(activity, R.id.btn_add_to_cart).performClick();
        // The add-to-cart form closing means the item is in the basket.
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
        App.find(activity, R.id.ln_basket).performClick();
        App.await(() -> App.find(activity, R.id.btn_proceed_checkout) != null);
        App.find(activity, R.id.btn_proceed_checkout).performClick();
        // Proceeding to checkout while logged out opens the login form.
        App.await(() -> App.find(activity, R.id.btn_login) != null);
        ((EditText) App.find(activity, R.id.edt_username)).setText("customer@example.com");
        ((EditText) App.find(activity, R.id.edt_password)).setText("secret1");
        App.find(activity, R.id.btn_login).performClick();
        // After login, the checkout waits for the chosen payment option to be listed.
        App.await(() -> App.find(activity, R.id.btn_continue) != null && App.findText(activity, payment) != null);
        clickText(payment);
        App.find(activity, R.id.btn_continue).performClick();
        // Also waits for the summary's total, which fills in after the button appears.
        App.await(() -> App.find(activity, R.id.btn_submit_order) != null && !((TextView) App.find(activity, R.id.tv_total_price)).getText().toString().isEmpty());
    }

    private void enterCard(String number) {
        CardMultilineWidget card = (CardMultilineWidget) App.find(activity, R.id.card_multiline_widget);
        card.setCardNumber(number);
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
    }

    /** Runs the activity the app started for a result (Stripe's relay), as the device would, and hands its result back. */
    private void returnResult() throws Exception {
        // Peeking leaves the intent queued for the get below.
        App.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent must name its component; that class is built with the same intent and
        // run through setup.
        Activity other = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        // Its result code and data are handed to MainActivity as if the relay had finished on the
        // device.
        shadowOf(activity).receiveResult(started.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
    }

    /** A web browser on the device. */
    private static void installBrowser() throws Exception {
        // Registers an activity with a VIEW filter for https in the default category, so the app's
        // https intents resolve to it.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
    }

    /** The browser shows PayPal's page, the buyer approves, and PayPal sends the browser back to the app. */
    private void approveInBrowser() throws Exception {
        App.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Uri page = shadowOf(activity).getNextStartedActivityForResult().intent.getData();
        // The app goes to the background while the browser is in front.
        app.pause().stop();
        // The first href in the page is taken as the approve link.
        Matcher approve = Pattern.compile("href=\"([^\"]+)\"").matcher(read(new URL(page.toString()).openConnection().getInputStream()));
        assertTrue(approve.find());
        // Resolved against the page URL, so a relative href works too.
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(page.toString()), approve.group(1)).openConnection();
        // Redirects are not followed, so the Location header holds the address that sends the
        // browser back to the app.
        c.setInstanceFollowRedirects(false);
        // BraintreeBrowserSwitchActivity receives that address as a VIEW intent, as the browser
        // would deliver it.
        Robolectric.buildActivity(BraintreeBrowserSwitchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))).setup();
        // Back in front, the app picks up the approval.
        app.restart().resume();
    }

    private static String read(InputStream in) throws Exception {
        // This try form closes the stream even when reading fails.
        try (in) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    // What the backend holds, read through the app's own services

    private static StripeService stripe() {
        // A fresh service with its own RestTemplate on each call; nothing is shared between calls.
        StripeService service = new StripeService();
        service.setRestTemplate(new RestTemplate());
        return service;
    }

    private static StripeUserService stripeUsers() {
        StripeUserService service = new StripeUserService();
        service.setRestTemplate(new RestTemplate());
        return service;
    }

    private static Collection<CustomerOrder> orders(String status) throws Exception {
        CustomerOrderService service = new CustomerOrderService();
        service.setRestTemplate(new RestTemplate());
        // Orders in the given status, read through the app's own order service; with the seed's
        // two PROCESSED orders, a successful payment makes three.
        return service.findCustomerOrders(0, 100, 206, null, 1, null, null, null, status, null, null, null, null, null, null, "orderitems");
    }

    /** The customer's saved cards; none while the customer has no Stripe user. */
    private static List<PaymentMethod> savedCards() {
        try {
            // 2 is the payment method id used throughout, as in saveCard.
            return stripe().findCustomerPaymentMethods(stripeUsers().findStripeUserByCustomerID(1).getStripeCustomerId(), 2, null);
        } catch (Exception none) {
            // Any failure, including having no Stripe user yet, reads as no cards.
            return List.of();
        }
    }

    private static PaymentMethodCreateParams card(String number) {
        // The same fixed expiry and CVC as enterCard.
        return PaymentMethodCreateParams.create(new PaymentMethodCreateParams.Card.Builder().setNumber(number)
                .setExpiryMonth(12).setExpiryYear(2030).setCvc("123").build(), null);
    }

    /** A card the customer saved earlier: the card at Stripe, attached to the customer's Stripe customer. */
    private static String saveCard(String number) throws Exception {
        StripeUser user;
        try {
            // A failed lookup means the customer has no Stripe user yet, so a Stripe customer is
            // created and linked to customer 1.
            user = stripeUsers().findStripeUserByCustomerID(1);
        } catch (Exception none) {
            StripeCustomerRequest customer = new StripeCustomerRequest();
            customer.setEmail("customer@example.com");
            customer.setPaymentMethodID(2);
            user = new StripeUser();
            user.setCustomerId(1);
            user.setStripeCustomerId(stripe().createStripeCustomer(customer).get("id").toString());
            stripeUsers().createStripeUser(user);
        }
        // The card is created at Stripe directly from the test, synchronously.
        PaymentMethod card = new Stripe(RuntimeEnvironment.getApplication(), "pk_test_standin").createPaymentMethodSynchronous(card(number));
        StripeCustomerPaymentMethodRequest attach = new StripeCustomerPaymentMethodRequest();
        attach.setPaymentMethodID(2);
        attach.setStripePaymentMethodID(card.id);
        // Attached to the customer's Stripe customer through the backend, which is what puts it in
        // the card book.
        stripe().createStripeCustomerPaymentMethod(user.getStripeCustomerId(), attach);
        // The Stripe payment method id, which payWithSavedCard uses to remove the card later.
        return card.id;
    }

    /** A card payment the customer made a moment ago for an earlier order. */
    private static void earlierPayment() throws Exception {
        // Switched to paid so the earlier payment succeeds.
        App.backend("POST", "payments?paid=true");
        StripePaymentIntentRequest intent = new StripePaymentIntentRequest();
        // In the smallest currency unit, so 1870 is 18.70.
        intent.setAmount("1870");
        intent.setCustomerID(1);
        intent.setPaymentMethodID(2);
        intent.setCustomerOrderID("ST1714590000001");
        // The backend creates the payment intent and returns its client secret, which the SDK
        // needs to confirm it.
        String secret = stripe().createPaymentIntent(intent).get("clientSecret").toString();
        new Stripe(RuntimeEnvironment.getApplication(), "pk_test_standin").confirmPaymentIntentSynchronous(
                ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(card("4242424242424242"), secret, null));
        // Switched back, so later payments are declined until a test sets paid again.
        App.backend("POST", "payments?paid=false");
    }

    // Looking at the screen

    /** Clicks the nearest clickable view holding the text. */
    private void clickText(String text) {
        App.clickText(activity, text);
    }
}
