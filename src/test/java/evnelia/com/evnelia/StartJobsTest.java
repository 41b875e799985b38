/*
 * Launches the app under Robolectric and checks the home screen, the onboarding pager, the
 * navigation drawer's login flow and how the home screen changes with the backend company's
 * delivery zone and company type. Every test starts from a backend reset, then launches through
 * start(), which returns only once MainActivity holds its company. Screen content is read through
 * App.text, which joins window roots with "----\n"; top() keeps the last of them. Some tests
 * launch twice to check what survives into the next start, such as the onboarding shown once and
 * the saved login.
 */
package evnelia.com.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ordertiger.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import evnelia.com.evnelia.activity.LandingPageActivity;
import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreBusinessDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;

/** Issue 5: the app's start, onboarding, the navigation drawer and the home per delivery zone type. */
@RunWith(AppTestRunner.class)
public class StartJobsTest {

    @Before
    public void reset() throws Exception {
        // Company settings posted by a test, such as the delivery zone type, would otherwise carry
        // into the next test.
        App.backend("POST", "reset");
    }

    /** Starts from the launcher intent and waits for the company from the backend. */
    private static MainActivity start() throws Exception {
        MainActivity main = (MainActivity) App.launch();
        // Tests read main.company and the views filled from it, so returning before it is set
        // would see null and empty fields.
        App.settle(() -> main.company != null);
        return main;
    }

    /** The text of the top window (the last dialog, or the activity). */
    private static String top(Activity activity) {
        // A text with no separator splits into one element, so a screen with no dialog yields the
        // whole activity text.
        String[] roots = App.text(activity).split("----\n");
        return roots[roots.length - 1];
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both read as not shown, and the parents' visibility
     * is not checked.
     */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Taps the menu button and draws frames while the drawer slides open. */
    private static void openDrawer(MainActivity main) {
        main.findViewById(R.id.img_menu).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The pixels are never read, so a 1x1 bitmap is enough. Each pass advances the main looper
        // clock by 20 ms and then draws, for at most 50 passes, or one simulated second; if the
        // drawer is still closed after that, the assertion below fails.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(frame);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void startsOnTheHomeScreenWithTheCompanyFromTheBackend() throws Exception {
        MainActivity main = start();

        assertEquals(206, main.company.getId().intValue());
        assertEquals("SAMPLE KITCHEN", main.company.getName());
        assertTrue(App.text(main).startsWith("SAMPLE KITCHEN\nFind stores\nStores near me\n"));
        // ZIPCODE company: the postcode field, no city/area pickers; nothing in the basket yet.
        assertTrue(shown(main.findViewById(R.id.edt_post_code)));
        assertFalse(shown(main.findViewById(R.id.tv_city)));
        assertFalse(shown(main.findViewById(R.id.ln_basket)));
        // -1 is the branch id when no store has been chosen; the basket test that empties the
        // basket expects the same value.
        assertEquals(-1, main.branchId);
        assertEquals("", main.postCode);
    }

    @Test
    public void onboardingRunsOnceOnTopOfTheHomeScreen() throws Exception {
        MainActivity main = start();
        // On the first start the home screen launches the walkthrough on top of itself, and
        // App.follow returns that next activity.
        LandingPageActivity landing = (LandingPageActivity) App.follow();
        ViewPager pager = landing.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            View view = landing.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView();
            if (page == 0) assertTrue(App.text(landing).startsWith("Welcome!"));
            view.findViewById(R.id.btn_next).performClick();
            // The condition holds at once, so the click is handled before the next page is
            // checked.
            App.settle(() -> true);
        }
        // The last page's button ends the walkthrough and uncovers the home screen underneath.
        assertEquals(4, pager.getCurrentItem());
        assertTrue(landing.isFinishing());
        assertNull(App.follow());
        assertFalse(main.isFinishing());

        // The second launch starts nothing after the home screen, so the walkthrough is recorded
        // as seen and is not shown again.
        MainActivity again = start();
        assertNull(App.follow());
        assertTrue(App.text(again).startsWith("SAMPLE KITCHEN"));
    }

    @Test
    public void drawerOffersLoginThenTheAccountRestoredFromSavedPreferences() throws Exception {
        MainActivity main = start();
        openDrawer(main);
        String drawer = App.text(main);
        assertTrue(drawer.contains("Login / Register\nMy orders\nLanguage\nContact us\nTerms and privacy"));
        assertFalse(drawer.contains("Log out"));

        main.findViewById(R.id.tv_nav_login).performClick();
        App.settle(() -> main.getSupportFragmentManager().findFragmentByTag("login") instanceof LoginDialog
                && top(main).startsWith("Login"));
        // LoginDialog saves the login in the preferences the next start reads.
        View login = App.roots(main).get(1);
        ((EditText) login.findViewById(R.id.edt_username)).setText("customer@example.com");
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // isLogin becomes true only after the backend has answered the login, so the next launch
        // finds the saved login.
        App.settle(() -> main.isLogin);

        // A fresh launch starts logged in only from the preferences the login saved; nothing is
        // typed again.
        MainActivity next = start();
        assertTrue(next.isLogin);
        assertEquals("customer@example.com", next.customer.getEmail());
        openDrawer(next);
        drawer = App.text(next);
        assertTrue(drawer.contains("Sam Sample\ncustomer@example.com\nMy details\nMy addresses\nChange password\n"
                + "Marketing preferences\nDelete account\nLog out\nMy orders"));
        assertFalse(drawer.contains("Login / Register"));

        next.findViewById(R.id.tv_nav_details).performClick();
        // The details dialog must open in the top window with the restored customer's name, email
        // and phone.
        App.settle(() -> top(next).startsWith("My details\nSam\nSample\ncustomer@example.com\n07700900123"));
    }

    @Test
    public void homeAsksForWhatTheDeliveryZoneTypeNeeds() throws Exception {
        // The query changes the backend company before launch, so start() loads it as a CITYAREA
        // restaurant.
        App.backend("POST", "company?deliveryZoneType=CITYAREA&companyType=RESTAURANT");
        MainActivity cityArea = start();
        assertFalse(shown(cityArea.findViewById(R.id.edt_post_code)));
        assertTrue(App.text(cityArea).startsWith("SAMPLE KITCHEN\nSelect city\nSelect area\nFind stores\n"));
        cityArea.findViewById(R.id.tv_city).performClick();
        App.settle(() -> top(cityArea).contains("London"));
        // The city picker is the first fragment added to the activity's fragment manager.
        assertTrue(cityArea.getSupportFragmentManager().getFragments().get(0) instanceof SelectCityDialog);

        // A portal company with a polygon zone: a map location and the business-category grid.
        App.backend("POST", "company?deliveryZoneType=POLYGON&companyType=PORTAL");
        MainActivity portal = start();
        // The category grid fills from a later backend reply, so the test waits for its labels
        // before tapping.
        App.settle(() -> App.text(portal).contains("Takeaway\nBakery"));
        assertTrue(App.text(portal).startsWith("SAMPLE KITCHEN\nChoose your location\nStores near me\n"));
        assertFalse(shown(portal.findViewById(R.id.edt_post_code)));
        assertFalse(shown(portal.findViewById(R.id.tv_city)));

        portal.findViewById(R.id.btn_search).performClick();
        // Robolectric records the started intent instead of launching it, so only its target class
        // and country extra are checked.
        Intent picker = shadowOf(portal).getNextStartedActivity();
        assertEquals(SearchPlaceOnMapActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("GB", picker.getStringExtra("COUNTRY_CODE"));

        RecyclerView grid = portal.findViewById(R.id.list_category);
        // Adapter position 1 is the grid's second category; its tap must open the store selection
        // dialog under the tag "select_store_dialog".
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        App.settle(() -> portal.getSupportFragmentManager().findFragmentByTag("select_store_dialog")
                instanceof NewSelectStoreBusinessDialog);
    }
}
