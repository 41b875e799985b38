/*
 * Tests a store's page and menu, the product dialog with its options, and the basket, each from a
 * fresh launch after a backend reset. There are three ways in. openStore grants location and uses
 * "stores near me", which leads to MenuDialog. openStorePage searches a postcode, which leads to
 * the tabbed store page. openCategoryStore enters through a portal company's Takeaway category.
 * Every helper works on the activity field that one of these sets, so an opening helper must run
 * first. Views are found across all windows with App.find and App.findText, and each step waits on
 * a condition through App.await. The class config sets a tall screen and empty TabHost shadows so
 * the tabs reach the TabWidget.
 */
package evnelia.com.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ordertiger.R;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import evnelia.com.evnelia.activity.MainActivity;

/**
 * A store's page, its menu, adding to and changing the basket. The stores
 * near me open MenuDialog; the postcode's store list opens the tabbed store page (StoreDialog).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp", shadows = {StoreMenuBasketJobsTest.DeviceTabHost.class, StoreMenuBasketJobsTest.DeviceTabSpec.class})
public class StoreMenuBasketJobsTest {

    // Set by each opening helper; every other helper reads and taps through it.
    private MainActivity activity;

    @Before
    public void reset() throws Exception {
        App.backend("POST", "reset");
    }

    @Test
    public void menuShowsCategoryTabsProductsAndTheStoreForTheSearchedPostcode() throws Exception {
        openStore("W1D 3QF", "Sample Kitchen Westminster", "Mango Lassi");
        // The first child of tab_view holds one TextView per category tab, in menu order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) App.find(activity, R.id.tab_view)).getChildAt(0);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Starters", "Mains", "Drinks"), tabs);
        // Each text is searched across all open windows, so a null means it is shown nowhere.
        for (String shown : new String[]{"Vegetable Samosas", "£3.50", "Served hot", "Chicken Curry", "£9.50", "Pad Thai", "£8.95",
                "1 Sample Street, London, SW1A 1AA", "10% off when you spend £15.00 Delivery and Cash"}) {
            assertNotNull(shown, App.findText(activity, shown));
        }
        // Looked up only in the topmost window; the spinner stays hidden when the store has one
        // menu.
        assertFalse("one menu, no menu spinner", top(R.id.spin_menu).isShown());
        assertEquals("£2.00", text(R.id.tv_delivery_fee));
        assertEquals("£12.00", text(R.id.tv_min_order));
        assertEquals("Open", text(R.id.tv_is_open));
        assertEquals("(2)", text(R.id.tv_count_reviews));
        assertEquals(4.5f, ((RatingBar) App.find(activity, R.id.rate_num_star)).getRating(), 0.01f);
    }

    @Test
    public void severalMenusAreChosenWithTheSpinnerAndAClosedStoreShowsClosed() throws Exception {
        openStorePage("Sample Kitchen Camden", "Pizzas");
        assertEquals("Closed", text(R.id.tv_is_open));
        assertEquals("zone of the searched postcode, not the first one", "£2.50", text(R.id.tv_delivery_fee));
        assertEquals("£15.00", text(R.id.tv_min_order));
        assertNull("no reviews tab", App.findText(activity, "REVIEWS"));
        // Switching to the second menu replaces the category list, so the first menu's Pizzas
        // disappears and a juice price appears.
        chooseMenu(1);
        assertNull(App.findText(activity, "Pizzas"));
        assertNotNull(App.findText(activity, "£4.00"));
    }

    @Test
    public void addingAProductTakesOptionsSubOptionsQuantityAndInstructions() throws Exception {
        openStore("SW1A 1AA", "Sample Kitchen Westminster", "Mango Lassi");
        clickText("Chicken Curry");
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
        // The required rice group is still empty, so the tap is refused with a toast naming the
        // group and the dialog stays open.
        assertEquals("Please choose Choose your rice", addToBasketRefused());
        clickText("Pilau rice");
        clickText("Naan");
        // The Naan type choices appear only after Naan is chosen, so the test waits for them
        // before trying again.
        App.await(() -> App.findText(activity, "Garlic") != null);
        assertEquals("Please choose Naan type", addToBasketRefused());
        clickText("Garlic");
        // Each tap on plus raises the quantity by one, here from 1 to 2.
        App.find(activity, R.id.img_plus).performClick();
        assertEquals("2", text(R.id.tv_quantity));
        ((EditText) App.find(activity, R.id.edt_instruction)).setText("Extra hot");
        App.find(activity, R.id.btn_add_to_cart).performClick();
        // The dialog closing is the sign that the item was added.
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
        assertEquals("Added to basket.", ShadowToast.getTextOfLatestToast());

        // The basket holds only this item, so the first item is the one just added.
        OrderItem item = activity.shoppingCart.getItems().iterator().next();
        assertEquals(2, item.getQuantity());
        assertEquals("Extra hot", item.getInstructions());
        assertEquals(Arrays.asList("Pilau rice", "Naan", "Garlic"), optionNames(item));
        assertEquals(1, activity.branchId);
        assertEquals(1, activity.branchIdMenu);
        assertEquals("2", text(R.id.tv_amount_basket));
        // One curry with these options costs £11.80, as the basket test below shows, so a quantity
        // of 2 gives 2 × £11.80 = £23.60.
        assertEquals("£23.60", text(R.id.tv_basket));
    }

    @Test
    public void optionGroupLimitsAreEnforcedAndAClosedStoreTakesNoItems() throws Exception {
        openCategoryStore("Sample Kitchen Camden", "Margherita");
        chooseMenu(1);
        clickText("Mixed Juice");
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
        assertEquals("Please choose Fruits", addToBasketRefused());
        clickText("Apple");
        // The Fruits group needs exactly 2 choices: none, one and three are each refused with
        // their own message.
        assertEquals("Please choose at least 2 Fruits", addToBasketRefused());
        clickText("Mango");
        clickText("Orange");
        assertEquals("You can choose at most 2 Fruits", addToBasketRefused());
        // A second tap on Orange unselects it, leaving Apple and Mango, which is exactly 2.
        clickText("Orange");
        App.find(activity, R.id.btn_add_to_cart).performClick();
        // The choices are valid, but the Camden store is closed, so the add is refused with a
        // toast and the basket stays empty.
        App.await(() -> "The store is closed now.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.shoppingCart.getItemCount());
        assertNotNull("still open", App.find(activity, R.id.btn_add_to_cart));
    }

    @Test
    public void openingAnotherStoreWithItemsInTheBasketAsksToEmptyIt() throws Exception {
        openCategoryStore("Sample Kitchen Westminster", "Mango Lassi");
        addProduct("Pad Thai");
        App.find(activity, R.id.img_back).performClick();
        // Going back must leave the Westminster menu before the store list can be tapped.
        App.await(() -> App.findText(activity, "Mango Lassi") == null);

        clickText("Sample Kitchen Camden");
        // The basket holds Westminster's Pad Thai, so choosing another store first asks whether to
        // empty it.
        AlertDialog alert = latestAlert();
        assertEquals("Your basket has items from another store. Starting here will empty your basket.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the basket and does not open the other store, so its
        // Margherita must not appear.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.await(() -> true);
        assertEquals(1, activity.shoppingCart.getItemCount());
        assertNull(App.findText(activity, "Margherita"));

        clickText("Sample Kitchen Camden");
        // The positive button empties the basket, clears the chosen branch to -1 and opens
        // Camden's menu.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.await(() -> App.findText(activity, "Margherita") != null);
        assertEquals(0, activity.shoppingCart.getItemCount());
        assertEquals(-1, activity.branchId);
        assertEquals("0", text(R.id.tv_amount_basket));
    }

    @Test
    public void productAllergyIconsThenTheBasketListsItsLinesMergesEqualItemsAndShowsAllergyAdvice() throws Exception {
        openStorePage("Sample Kitchen Westminster", "Mains");
        ExpandableListView list = (ExpandableListView) App.find(activity, R.id.menu_list);
        // The tabbed page lists categories collapsed, so both groups are expanded before their
        // products are looked for.
        list.expandGroup(0);
        list.expandGroup(1);
        App.await(() -> App.findText(activity, "Pad Thai") != null);
        View samosas = App.findText(activity, "Vegetable Samosas");
        while (samosas.getParent() != list) samosas = (View) samosas.getParent();
        ViewGroup icons = samosas.findViewById(R.id.ln_allergies);
        assertEquals("one icon, for its one allergy", 1, icons.getChildCount());
        // Waits until the icon's drawable is a 24-pixel-wide bitmap, meaning the allergy image has
        // loaded.
        App.await(() -> ((ImageView) icons.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) icons.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 24); // the stand-in's icon

        addProduct("Pad Thai");
        addProduct("Pad Thai");
        clickText("Chicken Curry");
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
        clickText("Pilau rice");
        clickText("Naan");
        App.await(() -> App.findText(activity, "Garlic") != null);
        clickText("Garlic");
        ((EditText) App.find(activity, R.id.edt_instruction)).setText("Extra hot");
        App.find(activity, R.id.btn_add_to_cart).performClick();
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
        // The basket bar counts units: two Pad Thai plus one curry give 3.
        assertEquals("the page's basket bar", "3", text(R.id.tv_amount_basket));

        openBasket();
        // The two Pad Thai adds have equal options and instructions, so they merge into one line
        // of quantity 2, leaving 2 lines.
        assertEquals("two equal Pad Thai lines merged", 2, activity.shoppingCart.getItemCount());
        // Line prices are quantity times unit price: 2 × £8.95 = £17.90 for Pad Thai, £11.80 for
        // the curry, and £29.70 in total.
        assertEquals(Arrays.asList("2x", "Pad Thai", "£17.90", "1x", "Chicken Curry", " - Pilau rice", " - Naan", "     + Garlic",
                "Extra hot", "£11.80"), basketRows());
        assertEquals("£29.70", text(R.id.tv_total_price));

        App.find(activity, R.id.tv_allergy).performClick();
        AlertDialog alert = latestAlert();
        assertEquals("If you have a food allergy or intolerance, please contact the store before you order.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void changingABasketLineUpdatesItAndQuantityZeroRemovesIt() throws Exception {
        openStore("SW1A 1AA", "Sample Kitchen Westminster", "Mango Lassi");
        clickText("Chicken Curry");
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
        clickText("Pilau rice");
        App.find(activity, R.id.btn_add_to_cart).performClick();
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
        addProduct("Mango Lassi");
        openBasket();

        tapBasketLine(0);
        assertEquals("Update basket", text(R.id.btn_add_to_cart));
        assertEquals("1", text(R.id.tv_quantity));
        clickText("Plain rice");
        App.find(activity, R.id.img_plus).performClick();
        ((EditText) App.find(activity, R.id.edt_instruction)).setText("Mild");
        App.find(activity, R.id.btn_add_to_cart).performClick();
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
        assertEquals("Update Success", ShadowToast.getTextOfLatestToast());
        // Plain rice leaves the curry at its £9.50 base, so 2 × £9.50 = £19.00, plus the £2.50
        // lassi gives £21.50.
        assertEquals(Arrays.asList("2x", "Chicken Curry", " - Plain rice", "Mild", "£19.00", "1x", "Mango Lassi", "£2.50"), basketRows());
        assertEquals("£21.50", text(R.id.tv_total_price));

        tapBasketLine(1);
        // Minus at quantity 1 brings it to 0, and updating with 0 removes the line from the
        // basket.
        App.find(activity, R.id.img_minus).performClick();
        App.find(activity, R.id.btn_add_to_cart).performClick();
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
        assertEquals(Arrays.asList("2x", "Chicken Curry", " - Plain rice", "Mild", "£19.00"), basketRows());
        assertEquals("£19.00", text(R.id.tv_total_price));
    }

    @Test
    public void deletingLinesAndClearingTheBasket() throws Exception {
        openStore("SW1A 1AA", "Sample Kitchen Westminster", "Mango Lassi");
        addProduct("Pad Thai");
        addProduct("Mango Lassi");
        openBasket();

        // The delete menu item shows a delete control on each line; the first found, on Pad Thai,
        // is tapped.
        basketMenu(R.id.itemDelete);
        App.await(() -> App.find(activity, R.id.ln_delete) != null);
        App.find(activity, R.id.ln_delete).performClick();
        App.await(() -> !basketRows().contains("Pad Thai"));
        assertEquals(Arrays.asList("1x", "Mango Lassi", "£2.50"), basketRows());
        assertEquals("£2.50", text(R.id.tv_total_price));
        assertEquals(1, activity.shoppingCart.getItemCount());

        // Clearing empties the basket and shows the empty-basket screen with its start shopping
        // button.
        basketMenu(R.id.itemClear);
        App.await(() -> App.find(activity, R.id.btn_start_shopping) != null);
        assertEquals("Basket cleared.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.shoppingCart.getItemCount());
        App.find(activity, R.id.btn_start_shopping).performClick();
        App.await(() -> App.find(activity, R.id.btn_start_shopping) == null);
        assertEquals("menu's basket bar", "0", text(R.id.tv_amount_basket));
    }

    @Test
    public void storeInformationShowsAddressHoursPaymentTypesAndZones() throws Exception {
        openStorePage("Sample Kitchen Westminster", "Mains");
        // Tab 2 is the store information tab.
        tab(2);
        for (String shown : new String[]{"Sample Kitchen Westminster", "1 Sample Street", "SW1A 1AA", " - Cash", " - Card", " - PAYPAL",
                "£1.50 over £20.00, £2.50 if less than £20.00", "£2.00 over £25.00, £3.00 if less than £25.00", "W1D 3QF", "£12.00"}) {
            assertNotNull(shown, App.findText(activity, shown));
        }
        assertEquals("0:00 - 24:00", text(R.id.tv_open_time_monday));
        // The collection button switches the opening hours shown to the collection times before
        // Sunday is read.
        App.find(activity, R.id.tv_collection).performClick();
        assertEquals("0:00 - 24:00", text(R.id.tv_open_time_sunday));

        App.find(activity, R.id.img_back).performClick();
        App.await(() -> App.find(activity, R.id.tv_open_time_monday) == null);
        clickText("Sample Kitchen Camden");
        App.await(() -> App.findText(activity, "Pizzas") != null);
        tab(1);
        // Camden's hours are closed all week, so neither the delivery nor the collection hours
        // button is shown, and Monday is blank.
        assertFalse("a week all closed hides its tab", top(R.id.tv_delivery).isShown());
        assertFalse(top(R.id.tv_collection).isShown());
        assertEquals("", text(R.id.tv_open_time_monday));
    }

    @Test
    public void reviewsShowTheEnabledReviewsWithAuthorAndOrderDate() throws Exception {
        openStore("SW1A 1AA", "Sample Kitchen Westminster", "Mango Lassi");
        openInfo();
        tab(1);
        App.await(() -> App.findText(activity, "Lovely curry, arrived hot.") != null);
        // Two reviews averaging 4.25 stars.
        assertEquals("Based on 2 reviews", text(R.id.tv_count_reviews));
        assertEquals("4.25 / 5", text(R.id.tv_num_star));
        View reviews = App.findText(activity, "Lovely curry, arrived hot.");
        while (!(reviews instanceof ListView)) reviews = (View) reviews.getParent();
        // Newest order date first; each row reads author, date, then text.
        assertEquals(Arrays.asList("Sam", "2024-06-12", "Quick collection, tasty Pad Thai.", "Sam", "2024-05-01", "Lovely curry, arrived hot."),
                texts(reviews));
    }

    @Test
    public void storePageListsARestaurantsCategoriesBesideItsReviewsOrAGroceryPortalsMenus() throws Exception {
        openStorePage("Sample Kitchen Westminster", "Mains");
        assertEquals("Open", text(R.id.tv_is_open));
        ExpandableListView list = (ExpandableListView) App.find(activity, R.id.menu_list);
        list.expandGroup(1);
        App.await(() -> App.findText(activity, "Pad Thai") != null);
        assertNotNull(App.findText(activity, "£8.95"));
        TextView served = (TextView) App.findText(activity, "Served hot");
        // Child 0 of a category group is its description row; tapping it lifts the line limit to
        // Integer.MAX_VALUE.
        clickChild(list, 1, 0);
        assertEquals("the category description opens up", Integer.MAX_VALUE, served.getMaxLines());
        tab(1);
        App.await(() -> App.findText(activity, "Lovely curry, arrived hot.") != null);
        assertEquals(1, ((ViewPager) App.find(activity, R.id.pager)).getCurrentItem());

        // The company changes to a grocery portal, and openStorePage relaunches, so the page now
        // lists menus with their categories below them.
        App.backend("POST", "company?companyType=GROCERYPORTAL");
        openStorePage("Sample Kitchen Westminster", "Main Menu");
        list = (ExpandableListView) App.find(activity, R.id.menu_list);
        list.expandGroup(0);
        App.await(() -> App.findText(activity, "Starters") != null);
        assertNotNull(App.findText(activity, "Drinks"));
        TextView description = (TextView) App.findText(activity, "Curries, noodles and drinks");
        clickChild(list, 0, 0);
        assertEquals("the menu description opens up", Integer.MAX_VALUE, description.getMaxLines());
    }

    @Test
    public void groceryCategoryProductsAreSearchedAndAddedToTheBasket() throws Exception {
        App.backend("POST", "company?companyType=GROCERYPORTAL");
        openStorePage("Sample Kitchen Westminster", "Main Menu");
        ExpandableListView list = (ExpandableListView) App.find(activity, R.id.menu_list);
        list.expandGroup(0);
        App.await(() -> App.findText(activity, "Mains") != null);
        // Child 0 is the menu's description row, so child 2 is the second category, Mains, which
        // opens its product list.
        clickChild(list, 0, 2);
        App.await(() -> App.findText(activity, "Pad Thai") != null);
        assertEquals("Mains", text(R.id.tv_title));
        assertNotNull(App.findText(activity, "Chicken Curry"));

        App.find(activity, R.id.img_search).performClick();
        // Searching with an empty field is refused with a toast.
        assertEquals("Please enter a product or store name.", ShadowToast.getTextOfLatestToast());
        search("zz");
        App.await(() -> App.find(activity, R.id.ln_no_products) != null);
        search("pad");
        App.await(() -> App.findText(activity, "Pad Thai") != null);
        assertNull(App.findText(activity, "Chicken Curry"));

        ListView products = (ListView) App.find(activity, R.id.list_view);
        // After the "pad" search the only row is Pad Thai, at child 0.
        products.performItemClick(products.getChildAt(0), 0, 0);
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
        App.find(activity, R.id.btn_add_to_cart).performClick();
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
        assertEquals("Added to basket.", ShadowToast.getTextOfLatestToast());
        // One Pad Thai at £8.95 is the product list's basket total.
        assertEquals("product list's basket bar", "£8.95", text(R.id.tv_basket));
        assertEquals(1, activity.shoppingCart.getItemCount());
    }

    // Helpers

    /** From the start: the stores near me for the postcode (location allowed), then the store's row: MenuDialog. */
    private void openStore(String postCode, String store, String shown) throws Exception {
        // Granted ahead of the tap, so "near me" goes on without asking for location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openStore(R.id.btn_near_me, postCode, store, shown);
    }

    /** From the start: the store list for SW1A 1AA, then the store's row: the tabbed store page. */
    private void openStorePage(String store, String shown) throws Exception {
        openStore(R.id.btn_search, "SW1A 1AA", store, shown);
    }

    /** From the start of a portal company: the Takeaway category's stores, then the store's row: MenuDialog. */
    private void openCategoryStore(String store, String shown) throws Exception {
        // Makes the company a portal before launch, so the home screen offers the Takeaway
        // category.
        App.backend("POST", "company?companyType=PORTAL");
        activity = (MainActivity) App.launch();
        App.await(() -> App.findText(activity, "Takeaway") != null);
        clickText("Takeaway");
        App.await(() -> App.findText(activity, store) != null);
        clickText(store);
        App.await(() -> App.findText(activity, shown) != null);
    }

    // All postcode openings share this path: launch, type the postcode, tap the given button, tap
    // the store's row, then wait for a text proving the store has opened.
    private void openStore(int button, String postCode, String store, String shown) throws Exception {
        activity = (MainActivity) App.launch();
        App.await(() -> App.find(activity, R.id.edt_post_code) != null);
        ((EditText) App.find(activity, R.id.edt_post_code)).setText(postCode);
        App.find(activity, button).performClick();
        App.await(() -> App.findText(activity, store) != null);
        clickText(store);
        App.await(() -> App.findText(activity, shown) != null);
    }

    // Both stores used here have two menus, the second named "Juice Bar"; the asserts fail if the
    // store loaded another set.
    private void chooseMenu(int position) throws InterruptedException {
        Spinner spinner = (Spinner) App.find(activity, R.id.spin_menu);
        assertEquals(2, spinner.getCount());
        assertEquals("Juice Bar", spinner.getAdapter().getItem(position));
        spinner.setSelection(position);
        App.await(() -> App.findText(activity, "Juices") != null);
        // Only the tabbed store page has menu_list; MenuDialog has none, so expanding is skipped
        // there.
        View categories = App.find(activity, R.id.menu_list); // the tabbed page's categories open on a tap
        if (categories != null) ((ExpandableListView) categories).expandGroup(0);
        App.await(() -> App.findText(activity, "Mixed Juice") != null);
    }

    private void addProduct(String name) throws InterruptedException {
        clickText(name);
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
        App.find(activity, R.id.btn_add_to_cart).performClick();
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) == null);
    }

    /** Taps "add to basket" and returns the message that refused it. */
    private String addToBasketRefused() {
        // Clears earlier toasts, so a refusal that shows no toast returns null instead of an old
        // message.
        ShadowToast.reset();
        App.find(activity, R.id.btn_add_to_cart).performClick();
        // A refused add must leave the product dialog open.
        assertNotNull("still open", App.find(activity, R.id.btn_add_to_cart));
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> optionNames(OrderItem item) {
        List<String> names = new ArrayList<>();
        for (OrderItemOption option : item.getOrderItemOptions()) names.add(option.getOption().getName1());
        return names;
    }

    private void openBasket() throws InterruptedException {
        App.find(activity, R.id.ln_basket).performClick();
        App.await(() -> App.find(activity, R.id.tv_total_price) != null);
    }

    private void tapBasketLine(int position) throws InterruptedException {
        ListView lines = (ListView) App.find(activity, R.id.list_view);
        // getChildAt counts the rows on screen, so position matches the child index only while the
        // list is scrolled to the top.
        lines.performItemClick(lines.getChildAt(position), position, position);
        App.await(() -> App.find(activity, R.id.btn_add_to_cart) != null);
    }

    private List<String> basketRows() {
        return texts(App.find(activity, R.id.list_view));
    }

    private void basketMenu(int item) {
        App.find(activity, R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the chosen menu item, as a tap on that
        // entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Taps the store page's tab. */
    private void tab(int position) {
        // performClick returns true only when the tab view has a click listener, so the assertion
        // also checks that the tab is wired.
        assertTrue(((TabWidget) App.find(activity, android.R.id.tabs)).getChildTabViewAt(position).performClick());
    }

    private void openInfo() throws InterruptedException {
        App.find(activity, R.id.img_info).performClick();
        App.await(() -> App.find(activity, R.id.tv_open_time_monday) != null);
    }

    private void clickChild(ExpandableListView list, int group, int child) throws InterruptedException {
        // Converts the group and child into the list's flat position; no row view is passed.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
        App.await(() -> true);
    }

    private void search(String text) throws InterruptedException {
        ((EditText) App.find(activity, R.id.edt_search)).setText(text);
        App.find(activity, R.id.img_search).performClick();
        App.await(() -> true);
    }

    private AlertDialog latestAlert() throws InterruptedException {
        // Only an AlertDialog that is still showing counts, so an earlier dismissed dialog cannot
        // satisfy the wait.
        App.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** TabHost and its specs as on a device: Robolectric's own shadows keep the tabs out of the TabWidget. */
    @Implements(TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    // Like DeviceTabHost, it declares no methods, so the real TabSpec code runs.
    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }

    private String text(int id) {
        return ((TextView) App.find(activity, id)).getText().toString();
    }

    /** The texts shown inside the view, in order. */
    private static List<String> texts(View view) {
        // Depth-first over the tree: a view that is not shown is skipped along with its whole
        // subtree, and empty TextViews add nothing.
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The view with this id in the topmost window. */
    private View top(int id) {
        // App.roots lists windows bottom to top, so the last root is the topmost dialog, or the
        // activity when no dialog is open.
        List<View> roots = App.roots(activity);
        return roots.get(roots.size() - 1).findViewById(id);
    }

    private void clickText(String text) {
        // Taps the view that shows exactly this text, searched through the activity's windows by
        // App.
        App.clickText(activity, text);
    }
}
