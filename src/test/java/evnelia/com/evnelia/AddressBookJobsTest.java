/*
 * Runs address book and checkout delivery-address journeys through MainActivity, logging in first
 * with start() against a backend reset before each test. The activity is launched inside each
 * test, so a test can switch the company's delivery zone type on the backend before launch. Dialog
 * fragments are located with shown(), which searches the activity's fragment manager and every
 * child manager, and App.await waits for each asynchronous reply before rows, toasts, field errors
 * or the customer's stored address fields are checked. api() calls the backend directly to change
 * data behind the app's back, which is how refused deletes and updates are produced.
 */
package evnelia.com.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.ordertiger.R;
import com.selnenix.core.model.AddressField;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.AddItemDialog;
import evnelia.com.evnelia.dialog.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.AddressBookDialog;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.EditAddressDialog;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;

/** The address book and the checkout's delivery address, from the app's start. */
@RunWith(AppTestRunner.class)
public class AddressBookJobsTest {

    /**
     * Set by start(); one test replaces it with the screen created after a rotation.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Only the reset runs here; launching is left to start() so a test can change the company
        // first.
        App.backend("POST", "reset");
    }

    // List and delete

    @Test
    public void listsAndDeletesSavedAddresses() throws Exception {
        start();
        ListView list = openAddressBook().getView().findViewById(R.id.list_view);
        // The row shows both address lines in the view with id tv_post_code and the postcode in
        // tv_address_name.
        assertEquals("10 Example Mews, Westminster", shownText(row(list, 0), R.id.tv_post_code));
        assertEquals("SW1A 1AA", shownText(row(list, 0), R.id.tv_address_name));

        row(list, 0).findViewById(R.id.img_delete_address).performClick();
        // Delete asks for confirmation; confirm() presses the positive button of the latest
        // dialog.
        confirm();
        App.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(activity.getString(R.string.alert_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.customer.getAddresses().size());
        // The backend list is empty too, not just the screen.
        assertEquals("[]", api("GET", "addresses?customerID=1"));
    }

    @Test
    public void refusedDeleteKeepsTheList() throws Exception {
        start();
        ListView list = openAddressBook().getView().findViewById(R.id.list_view);
        // Deleting on the backend first makes the app's own delete fail, so the error toast shows
        // and the row stays.
        api("DELETE", "addresses/1"); // gone already, e.g. deleted on another device
        row(list, 0).findViewById(R.id.img_delete_address).performClick();
        confirm();
        App.await(() -> activity.getString(R.string.alert_delete_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
    }

    // Add

    @Test
    public void addsAnAddressAfterTheFieldAndPostcodeChecks() throws Exception {
        start();
        DeliveryAddressDialog book = openAddressBook();
        book.getView().findViewById(R.id.btn_add_new_address).performClick();
        AddNewAddressDialog form = shown(AddNewAddressDialog.class);

        submit(form);
        assertEquals(activity.getString(R.string.address_line1_empty), error(form, R.id.text_input_address_line1));
        type(form, R.id.edt_address_line1, "5 Soho Square");
        submit(form);
        assertEquals(activity.getString(R.string.address_postcode_empty), error(form, R.id.text_input_post_code));
        type(form, R.id.edt_post_code, "W1D");
        submit(form);
        // A partial postcode is refused with a literal toast after the lookup, and no address is
        // added, so the customer still has one.
        App.await(() -> "Please enter Full Postcode".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, activity.customer.getAddresses().size());

        type(form, R.id.edt_post_code, "W1D 3QF");
        submit(form);
        ListView list = book.getView().findViewById(R.id.list_view);
        App.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(activity.getString(R.string.add_address_success), ShadowToast.getTextOfLatestToast());
        assertEquals("5 Soho Square", shownText(row(list, 1), R.id.tv_post_code));
        assertEquals("W1D 3QF", shownText(row(list, 1), R.id.tv_address_name));
        assertEquals("[addressLine1=5 Soho Square, addressLine2=, postCode=W1D 3QF]", fields(1));

        // The screen turns while the next one is checked: the old form's answer is dropped.
        book.getView().findViewById(R.id.btn_add_new_address).performClick();
        AddNewAddressDialog next = shown(AddNewAddressDialog.class);
        type(next, R.id.edt_address_line1, "6 Soho Square");
        type(next, R.id.edt_post_code, "W1D 3QG");
        // The rotation happens while the third address is being checked; the old form's answer is
        // dropped, so the count stays at two.
        activity = (MainActivity) App.turnWhileWaiting(activity, next.getView().findViewById(R.id.btn_submit));
        App.await(() -> activity.company != null);
        assertEquals(2, activity.customer.getAddresses().size());
    }

    @Test
    public void addsAndEditsAnAddressWithCityAndArea() throws Exception {
        // With city-and-area zones the form offers city and area pickers in place of a plain
        // postcode form.
        App.backend("POST", "company?deliveryZoneType=CITYAREA");
        start();
        DeliveryAddressDialog book = openAddressBook();
        book.getView().findViewById(R.id.btn_add_new_address).performClick();
        AddNewAddressDialog form = shown(AddNewAddressDialog.class);
        type(form, R.id.edt_address_line1, "5 Soho Square");
        type(form, R.id.edt_post_code, "W1D 3QF");

        form.getView().findViewById(R.id.tv_area).performClick();
        // The area picker needs a city first and says so with a toast.
        assertEquals(activity.getString(R.string.city_required), ShadowToast.getTextOfLatestToast());
        form.getView().findViewById(R.id.tv_city).performClick();
        clickText("London");
        submit(form);
        // A city alone is not enough; the submit asks for an area.
        assertEquals(activity.getString(R.string.area_required), ShadowToast.getTextOfLatestToast());
        form.getView().findViewById(R.id.tv_area).performClick();
        clickText("Soho");
        assertEquals("Soho", shownText(form.getView(), R.id.tv_area));
        submit(form);
        ListView list = book.getView().findViewById(R.id.list_view);
        App.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("[addressLine1=5 Soho Square, addressLine2=, city=London, area=Soho, postCode=W1D 3QF]", fields(1));

        // Editing for CITYAREA: the stored city and area come back in the form and are resolved again
        list.performItemClick(row(list, 1), 1, 1);
        EditAddressDialog edit = shown(EditAddressDialog.class);
        // The edit form loads the stored city and then its areas behind a progress dialog, so the
        // test waits for the city and for that dialog to close.
        App.await(() -> "London".equals(shownText(edit.getView(), R.id.tv_city)) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Soho", shownText(edit.getView(), R.id.tv_area));
        assertEquals("W1D 3QF", shownText(edit.getView(), R.id.edt_post_code));
        type(edit, R.id.edt_address_line1, "6 Soho Square");
        submit(edit);
        App.await(() -> "6 Soho Square".equals(rowText(list, 1, R.id.tv_post_code)));
        assertEquals("[addressLine1=6 Soho Square, addressLine2=, city=London, area=Soho, postCode=W1D 3QF]", fields(1));

        // An address stored with a postcode only gains its city, area and postcode fields.
        list.performItemClick(row(list, 0), 0, 0);
        EditAddressDialog old = shown(EditAddressDialog.class);
        App.await(() -> "10 Example Mews".equals(shownText(old.getView(), R.id.edt_address_line1)) && !ShadowDialog.getLatestDialog().isShowing());
        old.getView().findViewById(R.id.tv_city).performClick();
        clickText("London");
        old.getView().findViewById(R.id.tv_area).performClick();
        clickText("Westminster");
        type(old, R.id.edt_post_code, "SW1A 1AA");
        submit(old);
        App.await(() -> old.getDialog() == null);
        assertEquals("[addressLine1=10 Example Mews, addressLine2=Westminster, city=London, area=Westminster, postCode=SW1A 1AA]", fields(0));
    }

    /** The picked point's place, as the device's geocoder would name it. */
    @Implements(Geocoder.class)
    public static class PickedPlace {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.UK);
            place.setAddressLine(0, "1 Parliament Street, London");
            place.setPostalCode("SW1A 2AA");
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = PickedPlace.class)
    public void addsAnAddressAtAPickedPointForPolygonZones() throws Exception {
        App.backend("POST", "company?deliveryZoneType=POLYGON");
        start();
        DeliveryAddressDialog book = openAddressBook();
        book.getView().findViewById(R.id.btn_add_new_address).performClick();
        // For polygon zones adding an address first opens the map place picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchPlaceOnMapActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker's answer is a LatLng under the DATA extra; the form opens once it arrives.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("DATA", new LatLng(51.5014, -0.1260)));

        AddNewAddressDialog form = shown(AddNewAddressDialog.class);
        // The form takes the geocoder's address line followed by a line break, and its postcode.
        assertEquals("1 Parliament Street, London\n", shownText(form.getView(), R.id.edt_address_line1));
        assertEquals("SW1A 2AA", shownText(form.getView(), R.id.edt_post_code));
        submit(form);
        ListView list = book.getView().findViewById(R.id.list_view);
        App.await(() -> list.getAdapter().getCount() == 2);
        // The picked point is stored as a coordinates field; the longitude -0.1260 is printed as
        // -0.126 because it is written as a double.
        assertEquals("[addressLine1=1 Parliament Street, London\n, addressLine2=, postCode=SW1A 2AA, coordinates=51.5014,-0.126]", fields(1));
    }

    // Edit

    @Test
    public void editsAnAddressAfterTheChecks() throws Exception {
        start();
        DeliveryAddressDialog book = openAddressBook();
        ListView list = book.getView().findViewById(R.id.list_view);
        list.performItemClick(row(list, 0), 0, 0);
        EditAddressDialog edit = shown(EditAddressDialog.class);
        App.await(() -> "10 Example Mews".equals(shownText(edit.getView(), R.id.edt_address_line1)));
        assertEquals("Westminster", shownText(edit.getView(), R.id.edt_address_line2));
        assertEquals("SW1A 1AA", shownText(edit.getView(), R.id.edt_post_code));

        type(edit, R.id.edt_address_line1, " ");
        submit(edit);
        assertEquals(activity.getString(R.string.address_line1_empty), error(edit, R.id.text_input_address_line1));
        type(edit, R.id.edt_address_line1, "12 Example Mews");
        type(edit, R.id.edt_post_code, "SW1A");
        submit(edit);
        // A partial postcode is refused after the lookup, and the stored fields stay unchanged.
        App.await(() -> activity.getString(R.string.full_postcode_required).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[addressLine1=10 Example Mews, addressLine2=Westminster, postCode=SW1A 1AA]", fields(0));

        type(edit, R.id.edt_post_code, "SW1A 1AA");
        submit(edit);
        // The list row updates once the save returns, so the wait reads it without blocking on
        // layout.
        App.await(() -> "12 Example Mews, Westminster".equals(rowText(list, 0, R.id.tv_post_code)));
        assertEquals(activity.getString(R.string.updated_address), ShadowToast.getTextOfLatestToast());
        assertEquals("[addressLine1=12 Example Mews, addressLine2=Westminster, postCode=SW1A 1AA]", fields(0));
    }

    @Test
    public void refusedUpdateIsReportedAndKeepsTheForm() throws Exception {
        start();
        ListView list = openAddressBook().getView().findViewById(R.id.list_view);
        list.performItemClick(row(list, 0), 0, 0);
        EditAddressDialog edit = shown(EditAddressDialog.class);
        App.await(() -> "10 Example Mews".equals(shownText(edit.getView(), R.id.edt_address_line1)));
        // The address is deleted on the backend after the form has loaded, so the save is refused.
        api("DELETE", "addresses/1"); // gone already, e.g. deleted on another device
        type(edit, R.id.edt_address_line1, "12 Example Mews");
        submit(edit);
        App.await(() -> "RESPONSE ERROR".equals(ShadowToast.getTextOfLatestToast()));
        // A refused update keeps the dialog open with the typed text.
        assertTrue(edit.getDialog().isShowing());
    }

    // The delivery address of the checkout

    @Test
    public void choosesAddsAndEditsTheDeliveryAddressDuringCheckout() throws Exception {
        start();
        NewCheckOutDialog checkout = openCheckout();
        View view = checkout.getView();
        // The checkout starts with the customer's first saved address.
        App.await(() -> "10 Example Mews, Westminster".equals(shownText(view, R.id.tv_address)));
        assertEquals("SW1A 1AA", shownText(view, R.id.tv_post_code));

        // add one from the address book: it becomes the checkout's address
        view.findViewById(R.id.ln_delivery_address).performClick();
        // From checkout the address list is AddressBookDialog, not the drawer's
        // DeliveryAddressDialog; a new address added from it becomes the checkout address.
        shown(AddressBookDialog.class).getView().findViewById(R.id.tv_add_new_address).performClick();
        AddNewAddressDialog form = shown(AddNewAddressDialog.class);
        type(form, R.id.edt_address_line1, "5 Soho Square");
        type(form, R.id.edt_post_code, "W1D 3QF");
        submit(form);
        App.await(() -> "5 Soho Square".equals(shownText(view, R.id.tv_address)));
        assertEquals("W1D 3QF", shownText(view, R.id.tv_post_code));

        // choose the first one again
        view.findViewById(R.id.ln_delivery_address).performClick();
        ListView list = shown(AddressBookDialog.class).getView().findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Clicking a row's container chooses that address for the checkout.
        row(list, 0).findViewById(R.id.ln_container).performClick();
        App.await(() -> "10 Example Mews, Westminster".equals(shownText(view, R.id.tv_address)));

        // edit the chosen one from the book: the checkout shows the edit
        view.findViewById(R.id.ln_delivery_address).performClick();
        AddressBookDialog book = shown(AddressBookDialog.class);
        ListView rows = book.getView().findViewById(R.id.list_view);
        row(rows, 0).findViewById(R.id.img_edit_address).performClick();
        EditAddressDialog edit = shown(EditAddressDialog.class);
        App.await(() -> "10 Example Mews".equals(shownText(edit.getView(), R.id.edt_address_line1)));
        type(edit, R.id.edt_address_line1, "12 Example Mews");
        submit(edit);
        // Editing the chosen address updates the checkout's address text.
        App.await(() -> "12 Example Mews, Westminster".equals(shownText(view, R.id.tv_address)));

        // delete the chosen one: the checkout moves to the remaining one
        row(rows, 0).findViewById(R.id.img_delete_address).performClick();
        confirm();
        // Deleting the chosen address moves the checkout to the one left.
        App.await(() -> "5 Soho Square".equals(shownText(view, R.id.tv_address)));
        assertEquals(activity.getString(R.string.alert_deleted), ShadowToast.getTextOfLatestToast());

        // with none left the row asks for an address and opens the form instead of the book
        row(rows, 0).findViewById(R.id.img_delete_address).performClick();
        confirm();
        // With no addresses left the row shows the add-new-address text.
        App.await(() -> activity.getString(R.string.add_new_address).equals(shownText(view, R.id.tv_delivery_address)));
        book.getDialog().cancel();
        // Once the book is cancelled, the checkout row opens the add form directly.
        view.findViewById(R.id.ln_delivery_address).performClick();
        assertNotNull(shown(AddNewAddressDialog.class));
    }

    // Helpers

    /** Launches the app and logs in through the drawer. */
    private void start() throws Exception {
        activity = (MainActivity) App.launch();
        App.await(() -> activity.company != null);
        click(R.id.img_menu);
        click(R.id.tv_nav_login);
        LoginDialog login = shown(LoginDialog.class);
        type(login, R.id.edt_username, "customer@example.com");
        type(login, R.id.edt_password, "secret1");
        login.getView().findViewById(R.id.btn_login).performClick();
        App.await(() -> activity.isLogin);
    }

    /** Drawer → my addresses, once the list has loaded. */
    private DeliveryAddressDialog openAddressBook() throws Exception {
        click(R.id.img_menu);
        click(R.id.tv_nav_addresses);
        DeliveryAddressDialog book = shown(DeliveryAddressDialog.class);
        ListView list = book.getView().findViewById(R.id.list_view);
        // Waits until at least one address has loaded, so row 0 exists afterwards.
        App.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return book;
    }

    /** Home: stores near me (location allowed) → store → first product → add to basket → basket → proceed. */
    private NewCheckOutDialog openCheckout() throws Exception {
        // Location is granted so the near-me search goes ahead with the typed postcode.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((TextView) activity.findViewById(R.id.edt_post_code)).setText("SW1A 1AA");
        click(R.id.btn_near_me);
        clickText("Sample Kitchen Westminster");
        MenuDialog menu = shown(MenuDialog.class);
        ViewGroup sections = menu.getView().findViewById(R.id.ln_recyclerView);
        // The menu's section rows arrive asynchronously; the test waits until the second child has
        // items, then opens its first product.
        App.await(() -> sections.getChildCount() > 1 && ((ViewGroup) sections.getChildAt(1)).getChildCount() > 0);
        ((ViewGroup) sections.getChildAt(1)).getChildAt(0).performClick();
        shown(AddItemDialog.class).getView().findViewById(R.id.btn_add_to_cart).performClick();
        // Waits until the cart holds the item before opening the basket.
        App.await(() -> activity.shoppingCart.getItemCount() > 0);
        menu.getView().findViewById(R.id.ln_basket).performClick();
        shown(BasketDialog.class).getView().findViewById(R.id.btn_proceed_checkout).performClick();
        return shown(NewCheckOutDialog.class);
    }

    /** The stored fields of the customer's address at index, as name=value. */
    private String fields(int index) {
        List<String> out = new ArrayList<>();
        // Reads the addresses in the collection's iteration order, which is what index refers to.
        for (AddressField f : ((com.selnenix.core.model.Address) activity.customer.getAddresses().toArray()[index]).getAddressFields()) {
            out.add(f.getFieldName() + "=" + f.getFieldValue());
        }
        return out.toString();
    }

    /** Calls the backend API itself (what another device would do). */
    private static String api(String method, String path) throws Exception {
        // Reads the error stream for any status of 300 or more; when there is no stream the result
        // is an empty string.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.backend.example/api/v1/" + path).openConnection();
        c.setRequestMethod(method);
        try (java.io.InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        }
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Awaiting a condition that is already true lets queued work run before the next step.
        App.await(() -> true);
    }

    private static void submit(Fragment form) throws InterruptedException {
        form.getView().findViewById(R.id.btn_submit).performClick();
        App.await(() -> true);
    }

    private static void type(Fragment f, int id, String value) {
        ((TextView) f.getView().findViewById(id)).setText(value);
    }

    private static String error(Fragment f, int id) {
        CharSequence error = ((TextInputLayout) f.getView().findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Hidden views count as empty text, so a hidden view never matches an expected value.
     */
    private static String shownText(View parent, int id) {
        TextView tv = parent.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    /** The list row at position, as the user sees it once the list is laid out. */
    private static View row(ListView list, int position) throws InterruptedException {
        // Waits for the row because list children exist only once the list is laid out.
        App.await(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /**
     * Does not wait, so it can be used inside an await condition; a missing row gives an empty
     * string.
     */
    private static String rowText(ListView list, int position, int id) {
        return list.getChildCount() > position ? shownText(list.getChildAt(position), id) : "";
    }

    /** Presses the positive button of the confirmation on top. */
    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.await(() -> true);
    }

    /** Clicks the view showing the text (or its first clickable parent), once it shows. */
    private void clickText(String text) throws InterruptedException {
        // A one-slot array carries the match out of the lambda; when several windows show the
        // text, the last root searched wins.
        View[] hit = new View[1];
        App.await(() -> {
            for (View root : App.roots(activity)) {
                View v = App.findText(root, text);
                if (v != null) hit[0] = v;
            }
            return hit[0] != null;
        });
        View v = hit[0];
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        App.await(() -> true);
    }

    /** The last shown fragment of that type, on the activity's manager or a child manager. */
    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        // The search runs on each poll and its result is kept for the return.
        App.await(() -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null);
        @SuppressWarnings("unchecked") T t = (T) found[0];
        return t;
    }

    /**
     * Searches depth first and lets later matches, including those in child managers, replace
     * earlier ones; only added fragments that have a view can match, and null means none.
     */
    private static Fragment find(FragmentManager fm, Class<?> type) {
        Fragment hit = null;
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) hit = f;
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) hit = child;
        }
        return hit;
    }
}
