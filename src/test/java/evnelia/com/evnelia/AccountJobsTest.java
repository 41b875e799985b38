/*
 * Runs account, language, contact and legal-page journeys through the real MainActivity under
 * Robolectric, with the backend reset before each test. Each test acts only as a user would: it
 * opens a drawer item, types into the dialog fragment that appears, clicks its buttons, and then
 * uses App.settle to wait until activity state, a fragment's presence or the latest toast shows
 * the asynchronous reply. Assertions read field text, TextInputLayout errors, toasts, default
 * shared preferences and the backend's mail outbox. The field main is shared by every helper and
 * is replaced by turn() when the screen rotates, so views found before a rotation belong to the
 * old screen. offline() removes the active network for the rest of a test, so it must come after
 * every step that still needs the backend.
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
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ordertiger.R;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.ChangePasswordDialog;
import evnelia.com.evnelia.dialog.ContactUsDialog;
import evnelia.com.evnelia.dialog.CreateAccountDialog;
import evnelia.com.evnelia.dialog.DeleteAccountConfirmDialog;
import evnelia.com.evnelia.dialog.DeleteAccountDialog;
import evnelia.com.evnelia.dialog.ForgotLoginDialog;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.MarketingPreferencesDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDetailDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDialog;
import evnelia.com.evnelia.dialog.SettingDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.dialog.UserInfoDialog;
import evnelia.com.evnelia.listener.AddItemListener;

/**
 * The account, the language, contact and the legal pages, each run from the
 * app's start against the stand-in backend; the stand-in customer is customer@example.com / secret1.
 */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    /**
     * Credentials of the account the backend reset restores, so the tests that change this
     * password or delete the account do not affect later tests.
     */
    private static final String EMAIL = "customer@example.com";
    private static final String PASSWORD = "secret1";

    /**
     * Used for the shadows that record started activities, grant permissions and reach the
     * connectivity service.
     */
    private Application app;
    /**
     * Reassigned by turn() after a rotation; helpers always read this field, never a stored copy.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so accounts, sent mail and preferences written by an earlier test
        // cannot leak into this one.
        App.backend("POST", "reset");
        app = RuntimeEnvironment.getApplication();
        main = (MainActivity) App.launch();
        // Tests begin only once the company has loaded, because the drawer and the legal page
        // links are used straight after setup.
        App.settle(() -> main.company != null);
        // The first start also opens the onboarding; these jobs start from the home screen.
        shadowOf(app).clearNextStartedActivities();
    }

    // Log in

    @Test
    public void logInRemembersTheCredentials() throws Exception {
        View login = openLogin();
        // The padded e-mail must still log in, so the login trims it before sending; the padding
        // is checked again at the end, where the form refills exactly what was typed.
        type(login, R.id.edt_username, " customer@example.com ");
        type(login, R.id.edt_password, PASSWORD);
        ((CheckBox) login.findViewById(R.id.activity_login_chk_remember_login)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        // The reply is asynchronous, so the test waits on isLogin before reading the toast, the
        // drawer header and the stored preferences.
        App.settle(() -> main.isLogin);

        assertToast(R.string.login_success);
        assertNull(find(LoginDialog.class));
        assertEquals("Sam Sample", text(main, R.id.tv_user_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ln_nav_account).getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getBoolean("isLogin", false));
        // The logged-in customer and its branch are kept as strings in the default preferences,
        // which is what lets a fresh launch start logged in.
        assertTrue(prefs.getString("customer", "").contains(EMAIL));
        assertTrue(prefs.getString("branchCustomer", "").contains("Sample Kitchen Westminster"));
        // The next start is still logged in.
        MainActivity again = (MainActivity) App.launch();
        assertTrue(again.isLogin);
        assertEquals("Sam Sample", text(again, R.id.tv_user_name));
        again.finish();

        // After logging out, the login form comes back filled in.
        nav(R.id.tv_nav_logout);
        login = openLogin();
        // Because remember-login was ticked, logout keeps the typed e-mail (spaces included) and
        // password and the box stays ticked.
        assertEquals(" customer@example.com ", text(login, R.id.edt_username));
        assertEquals(PASSWORD, text(login, R.id.edt_password));
        assertTrue(((CheckBox) login.findViewById(R.id.activity_login_chk_remember_login)).isChecked());
    }

    @Test
    public void logInChecksTheFormAndRefusesWrongCredentials() throws Exception {
        View login = openLogin();
        // Each call sends one combination of blanks or bad input; both fields empty gives a
        // combined message, while an empty e-mail alone gives a different one.
        assertLoginError(login, "", "", R.id.text_input_email, R.string.emailandpassword_required);
        assertLoginError(login, "", PASSWORD, R.id.text_input_email, R.string.email2_required);
        assertLoginError(login, EMAIL, "", R.id.text_input_password, R.string.password_required);
        // An address with no dot after the at sign is refused locally, before any request.
        assertLoginError(login, "customer@example", PASSWORD, R.id.text_input_email, R.string.emailValid_required);

        type(login, R.id.edt_username, EMAIL);
        type(login, R.id.edt_password, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        // Wrong credentials do reach the backend, so the refusal arrives later as a toast and the
        // test waits for it.
        App.settle(() -> main.getString(R.string.wrong_email_pass).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isLogin);

        offline();
        type(login, R.id.edt_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // With no network the check fails before any request, so the toast is already there and no
        // wait is needed.
        assertToast(R.string.no_internet);
        assertFalse(main.isLogin);
    }

    @Test
    public void logInFromTheBasketGoesOnToCheckout() throws Exception {
        // The store is opened as the store lists do; the line is added as AddItemDialog adds it.
        Branch store = new Branch();
        store.setId(1);
        // Only the id is set, as the store lists pass a branch; the test waits until the store
        // dialog is open and main.branch is filled in.
        main.findBranch(store);
        App.settle(() -> find(StoreDialog.class) != null && main.branch != null);
        Product product = new Product();
        product.setId(1);
        product.setName1("Vegetable Samosas");
        product.setPrice(new BigDecimal("3.50"));
        OrderItem item = new OrderItem();
        item.setOrderItemId("a1");
        item.setProduct(product);
        item.setQuantity(2);
        item.setForWho("");
        item.setInstructions("");
        item.setOrderItemOptions(new ArrayList<>());
        // branchId is set to the opened store before the line is added to the basket.
        main.branchId = 1;
        main.addBasket(item);
        AddItemListener.getIntance().setBasket();

        view(StoreDialog.class).findViewById(R.id.ln_basket).performClick();
        // Proceeding to checkout while logged out opens the login form instead of the checkout.
        view(BasketDialog.class).findViewById(R.id.btn_proceed_checkout).performClick();
        View login = view(LoginDialog.class);
        type(login, R.id.edt_username, EMAIL);
        type(login, R.id.edt_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // A login started from the basket carries on to checkout, so the wait is on
        // NewCheckOutDialog rather than on isLogin.
        App.settle(() -> find(NewCheckOutDialog.class) != null);

        assertTrue(main.isLogin);
        // The checkout fragment is added under the tag checkout_dialog.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("checkout_dialog"));
        assertNull(find(LoginDialog.class));
    }

    // Create an account

    @Test
    public void createAccountSendsTheMailAndLogsIn() throws Exception {
        View form = openCreateAccount();
        // The keyboard left a space after the e-mail.
        fillAccount(form, "new@example.com ", "pass99", "Ann", "Other", "07700900999");
        ((CompoundButton) form.findViewById(R.id.sw_sms)).setChecked(true);
        // Submitting creates the account and then logs the customer in, so the wait is on isLogin.
        form.findViewById(R.id.btn_submit).performClick();
        App.settle(() -> main.isLogin);

        assertToast(R.string.create_account_success);
        assertEquals("Ann Other", text(main, R.id.tv_user_name));
        // The trailing space typed in the e-mail is gone from the stored address.
        assertEquals("new@example.com", main.customer.getEmail());
        assertNotNull(main.customer.getId());
        // The account records an address of this device, written as it reads (none without a network).
        String ip = main.customer.getIpAddress();
        // The IP address, if any, must name an interface of this machine; the assertion message
        // shows the address found.
        assertTrue(ip, ip == null || NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null);
        assertTrue(main.customer.getPromotionSms());
        // The registration mail is sent asynchronously, so the outbox is polled until the new
        // address shows up in it.
        App.settle(() -> outbox().contains("new@example.com"));
        assertTrue(outbox().contains("send-registrationdetails"));

        // Outside checkout the login form stays open behind. The sign-up choices are the
        // account's preferences, and the account works for a later login.
        view(LoginDialog.class).findViewById(R.id.img_back).performClick();
        nav(R.id.tv_nav_marketing);
        View preferences = view(MarketingPreferencesDialog.class);
        assertTrue(((CompoundButton) preferences.findViewById(R.id.sw_sms_text_message)).isChecked());
        // Only the SMS switch was turned on at sign-up, so the e-mail preference stays off.
        assertFalse(((CompoundButton) preferences.findViewById(R.id.sw_email)).isChecked());
        preferences.findViewById(R.id.img_back).performClick();
        nav(R.id.tv_nav_logout);
        // Logging out and in again with the new password proves the backend stored the account.
        logIn("new@example.com", "pass99");
        assertEquals("Ann Other", text(main, R.id.tv_user_name));
    }

    @Test
    public void createAccountChecksEachFieldAndATakenEmail() throws Exception {
        View form = openCreateAccount();
        // Each call leaves exactly one field empty or malformed, so every check is reached in turn
        // and its error lands on that field's layout.
        assertAccountError(form, "", "pass99", "Ann", "Other", "0770", R.id.text_input_email, R.string.email_required);
        assertAccountError(form, "new@", "pass99", "Ann", "Other", "0770", R.id.text_input_email, R.string.emailValid_required);
        assertAccountError(form, "new@example.com", "", "Ann", "Other", "0770", R.id.text_input_password, R.string.password_required);
        assertAccountError(form, "new@example.com", "pass99", "", "Other", "0770", R.id.text_input_first_name, R.string.firstname_required);
        assertAccountError(form, "new@example.com", "pass99", "Ann", "", "0770", R.id.text_input_last_name, R.string.lastname_required);
        assertAccountError(form, "new@example.com", "pass99", "Ann", "Other", "", R.id.text_input_phone, R.string.phone_required);

        // A form that passes the local checks but uses a taken e-mail is refused by the backend
        // with its own toast, and nobody is logged in.
        fillAccount(form, EMAIL, "pass99", "Ann", "Other", "0770");
        form.findViewById(R.id.btn_submit).performClick();
        App.settle(() -> main.getString(R.string.alert_email_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isLogin);

        offline();
        fillAccount(form, "new@example.com", "pass99", "Ann", "Other", "0770");
        form.findViewById(R.id.btn_submit).performClick();
        assertToast(R.string.no_internet);
        // Offline, the submit stops before any request, so no mail is queued.
        assertEquals("[]", outbox());
    }

    @Test
    public void createAccountLinksToTheLegalPages() throws Exception {
        View form = openCreateAccount();
        // The consent line's text includes the terms title, and each linked title opens its own
        // legal page.
        assertTrue(text(form, R.id.tv_terms_conditions).contains(main.getString(R.string.terms_conditions)));
        assertLegalPage(form.findViewById(R.id.tv_terms_conditions), R.string.terms_conditions, "termsandconditions");
        assertLegalPage(form.findViewById(R.id.tv_privacy_policy), R.string.privacy_policy, "privacypolicy");
        assertLegalPage(form.findViewById(R.id.tv_cookies_policy), R.string.cookies_policy, "cookiepolicy");
    }

    // Reset a forgotten password

    @Test
    public void forgotPasswordCreatesAResetTokenForAKnownEmail() throws Exception {
        openLogin().findViewById(R.id.tv_forgot_pass).performClick();
        View form = view(ForgotLoginDialog.class);
        View reset = form.findViewById(R.id.btn_reset_password);

        // An e-mail made only of a space counts as empty, so the blank-field message shows, not
        // the invalid one.
        type(form, R.id.edt_email, " ");
        reset.performClick();
        assertToast(R.string.email2_required);
        type(form, R.id.edt_email, "customer@example");
        reset.performClick();
        assertToast(R.string.email_invalid);

        type(form, R.id.edt_email, "nobody@example.com");
        reset.performClick();
        App.settle(() -> main.getString(R.string.email_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        // An unknown e-mail is reported and no reset mail is sent.
        assertEquals("[]", outbox());

        type(form, R.id.edt_email, EMAIL);
        reset.performClick();
        App.settle(() -> main.getString(R.string.sent_to_email).equals(ShadowToast.getTextOfLatestToast()));
        // A known e-mail gets the reset mail, addressed to that customer.
        assertTrue(outbox().contains("Reset your password"));
        assertTrue(outbox().contains(EMAIL));

        offline();
        // The field still holds the known e-mail; offline the request is never made.
        reset.performClick();
        assertToast(R.string.no_internet);
    }

    @Test
    public void forgotPasswordFindsAnEmailWithAPlus() throws Exception {
        // The account is created through the sign-up form so the plus sign goes through the same
        // path as a real user's.
        View form = openCreateAccount();
        fillAccount(form, "ann+shop@example.com", "pass99", "Ann", "Other", "07700900999");
        form.findViewById(R.id.btn_submit).performClick();
        App.settle(() -> main.isLogin);
        view(LoginDialog.class).findViewById(R.id.img_back).performClick();
        nav(R.id.tv_nav_logout);

        openLogin().findViewById(R.id.tv_forgot_pass).performClick();
        View reset = view(ForgotLoginDialog.class);
        type(reset, R.id.edt_email, "ann+shop@example.com");
        reset.findViewById(R.id.btn_reset_password).performClick();
        // The reset succeeding shows the plus sign reached the backend unchanged.
        App.settle(() -> main.getString(R.string.sent_to_email).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(outbox().contains("Reset your password"));
    }

    // Edit my personal details

    @Test
    public void editPersonalDetails() throws Exception {
        logIn(EMAIL, PASSWORD);
        nav(R.id.tv_nav_details);
        View form = view(UserInfoDialog.class);
        // The form opens filled with the logged-in customer's stored details.
        assertEquals("Sam", text(form, R.id.edt_first_name));
        assertEquals("07700900123", text(form, R.id.edt_phone));
        type(form, R.id.edt_first_name, "Samuel");
        type(form, R.id.edt_phone, "07700900456");
        form.findViewById(R.id.btn_save).performClick();
        // On success the dialog closes itself, so its removal is the signal to wait for.
        App.settle(() -> find(UserInfoDialog.class) == null);

        assertToast(R.string.myaccount_submit_success);
        assertEquals("Samuel Sample", text(main, R.id.tv_user_name));
        // The saved phone is written into the stored customer string as well as shown in the
        // drawer.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("customer", "").contains("07700900456"));
        // Stored by the backend: a new login brings the new details.
        nav(R.id.tv_nav_logout);
        // A fresh login loads the customer from the backend, proving the change was stored there
        // and not only on the device.
        logIn(EMAIL, PASSWORD);
        assertEquals("07700900456", main.customer.getPhone());
        assertEquals("Samuel Sample", text(main, R.id.tv_user_name));
    }

    @Test
    public void editPersonalDetailsChecksEachField() throws Exception {
        // This account has no phone, so the phone check can be reached with the other fields
        // already valid.
        App.addAccountWithoutPhone();
        logIn("nia@example.com", "secret2");
        nav(R.id.tv_nav_details);
        View form = view(UserInfoDialog.class);
        assertEquals("Nia", text(form, R.id.edt_first_name));
        // Each call clears one field, checks its error and then puts the old value back, so only
        // one field is ever invalid.
        assertDetailsError(form, R.id.edt_first_name, "", R.id.text_input_first_name, R.string.firstname_required);
        assertDetailsError(form, R.id.edt_last_name, "", R.id.text_input_last_name, R.string.lastname_required);
        assertDetailsError(form, R.id.edt_email, "", R.id.text_input_email, R.string.email2_required);
        assertDetailsError(form, R.id.edt_email, "sam@", R.id.text_input_email, R.string.emailValid_required);
        assertDetailsError(form, R.id.edt_phone, "", R.id.text_input_phone, R.string.phone_required);

        type(form, R.id.edt_phone, "07700900789");
        offline();
        form.findViewById(R.id.btn_save).performClick();
        assertToast(R.string.no_internet);
        // Offline, the dialog stays open so nothing typed is lost.
        assertNotNull(find(UserInfoDialog.class));
    }

    // Change my password

    @Test
    public void changePassword() throws Exception {
        logIn(EMAIL, PASSWORD);
        nav(R.id.tv_nav_password);
        View form = view(ChangePasswordDialog.class);
        // The current password is right, so each error here comes from the new and confirm fields.
        assertPasswordError(form, "secret1", "", "", R.id.text_input_new_pass, R.string.newpassword_required);
        // A five-character password is refused by the local length rule.
        assertPasswordError(form, "secret1", "short", "short", R.id.text_input_new_pass, R.string.password_limitcharacters);
        assertPasswordError(form, "secret1", "secret2", "secret3", R.id.text_input_confirm_pass, R.string.newpassword_retypedpassword_invalid);

        // The backend refuses a wrong current password.
        typePasswords(form, "wrong1", "secret2", "secret2");
        form.findViewById(R.id.btn_save).performClick();
        // A wrong current password passes the local checks and is refused by the backend; the
        // dialog stays open.
        App.settle(() -> main.getString(R.string.password_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(find(ChangePasswordDialog.class));

        typePasswords(form, PASSWORD, "secret2", "secret2");
        form.findViewById(R.id.btn_save).performClick();
        App.settle(() -> main.getString(R.string.updatepassword_submit_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(find(ChangePasswordDialog.class));

        // Logging out and in with the new password proves the change was stored.
        nav(R.id.tv_nav_logout);
        logIn(EMAIL, "secret2");
        assertTrue(main.isLogin);
    }

    // Marketing and push preferences

    @Test
    public void marketingPreferencesAreSavedOnEachToggle() throws Exception {
        logIn(EMAIL, PASSWORD);
        nav(R.id.tv_nav_marketing);
        View form = view(MarketingPreferencesDialog.class);
        CompoundButton email = form.findViewById(R.id.sw_email);
        CompoundButton sms = form.findViewById(R.id.sw_sms_text_message);
        // The restored account has e-mail marketing on and SMS off.
        assertTrue(email.isChecked());
        assertFalse(sms.isChecked());
        // The company sends push notifications, so that row is offered.
        assertEquals(View.VISIBLE, form.findViewById(R.id.ln_push_notification).getVisibility());

        // Each toggle saves at once; no save button is pressed.
        sms.setChecked(true);
        App.settle(() -> main.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()));
        ((CompoundButton) form.findViewById(R.id.sw_app_push_notification)).setChecked(true);
        // The push switch is checked through the stored customer string, which is rewritten once
        // its save returns.
        App.settle(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("customer", "")
                .contains("\"receivePushNotification\":true"));

        nav(R.id.tv_nav_logout);
        logIn(EMAIL, PASSWORD);
        // After a new login the three choices come back from the backend.
        assertTrue(main.customer.getPromotionSms());
        assertTrue(main.customer.getPromotionEmail());
        assertTrue(main.customer.getReceivePushNotification());
    }

    // Delete my account

    @Test
    public void deleteAccountNeedsTheRightPassword() throws Exception {
        logIn(EMAIL, PASSWORD);
        nav(R.id.tv_nav_delete);
        // Deleting takes two steps: the first dialog opens a confirmation that asks for the
        // password.
        view(DeleteAccountDialog.class).findViewById(R.id.btn_delete_account).performClick();
        View confirm = view(DeleteAccountConfirmDialog.class);
        View delete = confirm.findViewById(R.id.btn_delete_account);

        delete.performClick();
        // An empty password is caught locally and shown on the field.
        assertEquals(main.getString(R.string.password_required), error(confirm, R.id.text_input_confirm_pass));

        type(confirm, R.id.edt_confirm_pass, "wrong1");
        delete.performClick();
        // A wrong password is refused by the backend and the customer stays logged in.
        App.settle(() -> main.getString(R.string.unable_delete_account).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.isLogin);

        type(confirm, R.id.edt_confirm_pass, PASSWORD);
        delete.performClick();
        // On success the customer is logged out, and both dialogs close.
        App.settle(() -> !main.isLogin);
        assertToast(R.string.deleted_account);
        App.settle(() -> find(DeleteAccountConfirmDialog.class) == null && find(DeleteAccountDialog.class) == null);
        assertNull(main.customer);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_nav_login).getVisibility());

        // The account is gone from the backend.
        View login = openLogin();
        type(login, R.id.edt_username, EMAIL);
        type(login, R.id.edt_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // The deleted account can no longer log in.
        App.settle(() -> main.getString(R.string.wrong_email_pass).equals(ShadowToast.getTextOfLatestToast()));
    }

    // The screen turned while a request runs

    /** The old screen's login, reset, password and delete answers are dropped; a deleted account still logs out. */
    @Test
    public void answersAfterTheScreenTurnedLeaveTheNewScreenWorking() throws Exception {
        openLogin().findViewById(R.id.tv_forgot_pass).performClick();
        View reset = view(ForgotLoginDialog.class);
        type(reset, R.id.edt_email, EMAIL);
        // turn() rotates the screen while the reset request is running; the new screen must stay
        // usable.
        turn(reset.findViewById(R.id.btn_reset_password));

        View login = openLogin();
        type(login, R.id.edt_username, EMAIL);
        type(login, R.id.edt_password, PASSWORD);
        turn(login.findViewById(R.id.btn_login));
        // The login reply reaches the old screen only, so the new one is still logged out.
        assertFalse(main.isLogin);

        logIn(EMAIL, PASSWORD);
        nav(R.id.tv_nav_details);
        View details = view(UserInfoDialog.class);
        type(details, R.id.edt_first_name, "Samuel");
        turn(details.findViewById(R.id.btn_save));
        // The details save still shows on the new screen's drawer.
        assertEquals("Samuel Sample", text(main, R.id.tv_user_name));
        nav(R.id.tv_nav_marketing);
        turn(view(MarketingPreferencesDialog.class).findViewById(R.id.sw_sms_text_message));
        // The marketing switch change also reaches the new screen's customer.
        assertTrue(main.customer.getPromotionSms());

        nav(R.id.tv_nav_password);
        View password = view(ChangePasswordDialog.class);
        typePasswords(password, PASSWORD, "secret2", "secret2");
        turn(password.findViewById(R.id.btn_save));
        // The password reply is dropped, so the customer stays logged in.
        assertTrue(main.isLogin);

        nav(R.id.tv_nav_delete);
        view(DeleteAccountDialog.class).findViewById(R.id.btn_delete_account).performClick();
        View confirm = view(DeleteAccountConfirmDialog.class);
        // The delete succeeds with the new password, so the change reached the backend even though
        // its reply was dropped.
        type(confirm, R.id.edt_confirm_pass, "secret2");
        turn(confirm.findViewById(R.id.btn_delete_account));
        // A deleted account logs the new screen out anyway.
        assertFalse(main.isLogin);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_nav_login).getVisibility());
    }

    // Log out

    @Test
    public void logOutFromTheDrawer() throws Exception {
        logIn(EMAIL, PASSWORD);
        nav(R.id.tv_nav_logout);

        assertFalse(main.isLogin);
        assertNull(main.customer);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_nav_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ln_nav_account).getVisibility());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The default true is passed so the assertion fails if the key is missing rather than set
        // to false.
        assertFalse(prefs.getBoolean("isLogin", true));
        // Logout removes the customer and branch strings, not just the flag.
        assertFalse(prefs.contains("customer"));
        assertFalse(prefs.contains("branchCustomer"));
        // The next start is logged out too.
        MainActivity again = (MainActivity) App.launch();
        assertFalse(again.isLogin);
    }

    // Change the app language

    @Test
    public void changeLanguageRestartsInTheChosenLanguage() throws Exception {
        nav(R.id.tv_nav_language);
        View dialog = view(SettingDialog.class);
        ListView list = dialog.findViewById(R.id.list_view);
        // The language list fills after the dialog opens; the test waits for both rows before
        // reading them.
        App.settle(() -> list.getChildCount() == 2);
        assertEquals("English", text(list.getChildAt(0), R.id.tv_name));
        assertEquals("français", text(list.getChildAt(1), R.id.tv_name));
        // The first row is ticked as the language in use.
        assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.radio)).isChecked());

        // The language in use only closes the dialog.
        dialog.findViewById(R.id.tv_yes).performClick();
        App.settle(() -> find(SettingDialog.class) == null);
        // Confirming the current language starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        nav(R.id.tv_nav_language);
        dialog = view(SettingDialog.class);
        ListView list2 = dialog.findViewById(R.id.list_view);
        App.settle(() -> list2.getChildCount() == 2);
        // Choosing the second row and confirming stores its code in CommonPrefs and finishes main
        // so the app restarts.
        list2.getChildAt(1).findViewById(R.id.ln_container).performClick();
        dialog.findViewById(R.id.tv_yes).performClick();
        assertTrue(main.isFinishing());
        assertEquals("fr", app.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", ""));

        // App.follow starts the activity that was launched, which must load its company again
        // before its locale is read.
        MainActivity restarted = (MainActivity) App.follow();
        App.settle(() -> restarted.company != null);
        assertEquals("fr", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The restarted screen combines language and country as fr_FR.
        assertEquals("fr_FR", restarted.languageCountry);
    }

    // Contact support

    @Test
    public void contactSupportByEmailCallAndChat() throws Exception {
        nav(R.id.tv_nav_contact);
        View contact = view(ContactUsDialog.class);

        contact.findViewById(R.id.ln_email_support).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The e-mail row opens a chooser that wraps a SENDTO intent with a mailto address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@shop.example", mail.getDataString());

        // Without the permission the app asks for it; refused, nothing is dialled.
        contact.findViewById(R.id.ln_call_support).performClick();
        // Calling needs CALL_PHONE; the request code is kept so the answers below can be delivered
        // to the same request.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        // The permission screen's intent is taken off the queue so the next read sees only what
        // the app starts itself.
        shadowOf(app).getNextStartedActivity(); // the system's permission screen
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied answer starts no call.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The same request answered as granted places the call straight away.
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02079460123", call.getDataString());

        // The live-chat row is hidden; its action opens the Zopim chat screen (a stand-in here).
        assertEquals(View.GONE, contact.findViewById(R.id.ln_live_chat).getVisibility());
        contact.findViewById(R.id.ln_live_chat).performClick();
        Activity chat = App.follow();
        assertTrue(chat instanceof ZopimChatActivity);
        assertTrue(App.text(chat).contains("Live chat stand-in"));
    }

    // Legal pages

    @Test
    public void legalPagesLoadTheCompanysPages() throws Exception {
        nav(R.id.tv_nav_terms);
        View list = view(PrivacyTermsDialog.class);
        // Every link in the legal list opens the detail page titled with its string and loaded
        // from the company's page URL.
        assertLegalPage(list.findViewById(R.id.ln_terms_conditions), R.string.terms_conditions, "termsandconditions");
        assertLegalPage(list.findViewById(R.id.ln_privacy_policy), R.string.privacy_policy, "privacypolicy");
        assertLegalPage(list.findViewById(R.id.ln_cookies_policy), R.string.cookies_policy, "cookiepolicy");
        assertLegalPage(list.findViewById(R.id.ln_eula), R.string.eula, "eula");
    }

    // Steps a user takes

    private void nav(int item) throws InterruptedException {
        main.findViewById(R.id.img_menu).performClick();
        main.findViewById(item).performClick();
        App.settle(() -> true);
    }

    private View openLogin() throws InterruptedException {
        nav(R.id.tv_nav_login);
        return view(LoginDialog.class);
    }

    /**
     * Waits for both the login and the dialog closing, since later steps open the drawer again.
     */
    private void logIn(String email, String password) throws InterruptedException {
        View login = openLogin();
        type(login, R.id.edt_username, email);
        type(login, R.id.edt_password, password);
        login.findViewById(R.id.btn_login).performClick();
        App.settle(() -> main.isLogin && find(LoginDialog.class) == null);
    }

    private View openCreateAccount() throws InterruptedException {
        openLogin().findViewById(R.id.btn_create_account).performClick();
        return view(CreateAccountDialog.class);
    }

    /**
     * Fills all five sign-up fields, so each call replaces whatever the previous check left.
     */
    private static void fillAccount(View form, String email, String password, String first, String last, String phone) {
        type(form, R.id.edt_email, email);
        type(form, R.id.edt_password, password);
        type(form, R.id.edt_first_name, first);
        type(form, R.id.edt_last_name, last);
        type(form, R.id.edt_phone, phone);
    }

    private static void typePasswords(View form, String current, String next, String confirm) {
        type(form, R.id.edt_current_pass, current);
        type(form, R.id.edt_new_pass, next);
        type(form, R.id.edt_confirm_pass, confirm);
    }

    /**
     * Rotates while the button's request runs and takes the new screen as main, waiting for its
     * company before the test goes on.
     */
    private void turn(View button) throws InterruptedException {
        main = (MainActivity) App.turnWhileWaiting(main, button);
        App.settle(() -> main.company != null);
    }

    /**
     * Robolectric reports no active network from now on; it is never undone within a test.
     */
    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    // What the screens show

    private void assertLoginError(View login, String email, String password, int layout, int message) {
        type(login, R.id.edt_username, email);
        type(login, R.id.edt_password, password);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(message), error(login, layout));
    }

    private void assertAccountError(View form, String email, String password, String first, String last, String phone,
                                    int layout, int message) {
        fillAccount(form, email, password, first, last, phone);
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals(main.getString(message), error(form, layout));
    }

    /**
     * Saves the field's value first so it can be restored, leaving the form valid for the next
     * check.
     */
    private void assertDetailsError(View form, int field, String value, int layout, int message) {
        String before = text(form, field);
        type(form, field, value);
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(message), error(form, layout));
        type(form, field, before);
    }

    private void assertPasswordError(View form, String current, String next, String confirm, int layout, int message) {
        typePasswords(form, current, next, confirm);
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(message), error(form, layout));
    }

    private void assertLegalPage(View link, int title, String page) throws InterruptedException {
        link.performClick();
        View detail = view(PrivacyTermsDetailDialog.class);
        assertEquals(main.getString(title), text(detail, R.id.tv_title));
        WebView web = detail.findViewById(R.id.webview);
        assertEquals("https://online.shop.example/" + page + "?companyId=206", shadowOf(web).getLastLoadedUrl());
        detail.findViewById(R.id.img_back).performClick();
        App.settle(() -> find(PrivacyTermsDetailDialog.class) == null);
    }

    private void assertToast(int message) {
        assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns null when the layout has errors turned off or no error set, so a missing error fails
     * the string comparison.
     */
    private static String error(View root, int layout) {
        TextInputLayout til = root.findViewById(layout);
        return til.isErrorEnabled() && til.getError() != null ? til.getError().toString() : null;
    }

    /**
     * Accepts either an activity or a view as the root; any other type fails the cast.
     */
    private static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Wraps the checked exception so this can be used inside the settle lambdas.
     */
    private static String outbox() {
        try {
            return App.backend("GET", "outbox");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private <T extends Fragment> T find(Class<T> type) {
        return App.fragment(main, type);
    }

    /**
     * Waits until the fragment exists and has created its view, since a dialog fragment is added
     * before its view is built.
     */
    private View view(Class<? extends Fragment> type) throws InterruptedException {
        App.settle(() -> find(type) != null && find(type).getView() != null);
        return find(type).getView();
    }
}
