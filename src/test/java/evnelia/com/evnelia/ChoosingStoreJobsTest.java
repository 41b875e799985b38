/*
 * Drives the app's store-choosing screens end to end in Robolectric, each test launching the main
 * activity against the backend reset by the @Before method and then tapping views as a user would.
 * Each test first sets backend state (company type, branch copies), then calls start() or one of
 * its variants, and only then uses helpers that read the activity field. Helpers wait on fragments
 * and views through App.await and App.settle and read list rows through adapters or layout.
 * Location tests shadow the location manager, permissions and the geocoder so that distances,
 * zones and titles come from the declared coordinates.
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.model.LatLng;
import com.ordertiger.R;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.FiltersCuisinesDialog;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreBusinessDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.dialog.SelectStoreDialog;
import evnelia.com.evnelia.dialog.SelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.SelectStoreMoreBranchDialog;
import evnelia.com.evnelia.dialog.SelectStoreWithLocationDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;

/**
 * Choosing a store, each run from the app's start against the stand-in backend:
 * seed branch 1 Westminster (open, SW1A 1AA and W1D 3QF, 51.5010,-0.1416, zones of 3 and 5 km),
 * branch 2 Camden (closed, NW1 8AB and SW1A 1AA, 51.5390,-0.1426, zones of 2 and 6 km).
 */
@RunWith(AppTestRunner.class)
public class ChoosingStoreJobsTest {

    /**
     * Same point as the seeded branch 1, so a device fix here puts the device at that store.
     */
    private static final LatLng WESTMINSTER = new LatLng(51.5010, -0.1416);
    /** 4 km north of Westminster (only its 5 km zone), next to Camden. */
    private static final LatLng NORTH = new LatLng(51.5370, -0.1416);
    /** 6.6 km from Westminster, 2.3 km from Camden. */
    private static final LatLng HAMPSTEAD = new LatLng(51.5600, -0.1426);

    /**
     * Set only by start(), so every helper that reads it needs a started app first.
     */
    private MainActivity activity;

    @Before
    public void reset() throws Exception {
        // Returns the backend to its seed so company type changes and branch copies made by one
        // test never reach the next.
        App.backend("POST", "reset");
    }

    // Stores delivering to a postcode

    @Test
    public void postcodeSearchListsOpenAndClosedStoresAndARowOpensTheStore() throws Exception {
        SelectStoreDialog list = searchPostcode("SW1A 1AA");
        View view = list.getView();
        // Both section headers show because the postcode is served by one open and one closed
        // branch.
        assertEquals("Open now", text(view, R.id.tv_open));
        assertEquals("Closed now", text(view, R.id.tv_close));
        // Open stores fill list_view and closed ones fill list_view2, so index 0 of each is the
        // single store of that kind.
        View open = row(view, R.id.list_view, 0);
        View closed = row(view, R.id.list_view2, 0);
        assertEquals("Sample Kitchen Westminster", text(open, R.id.tv_name));
        assertEquals("1 Sample Street, London, SW1A 1AA", text(open, R.id.tv_address));
        assertEquals("10% OFF", text(open, R.id.tv_start_order));
        assertEquals("(2)", text(open, R.id.tv_count_reviews));
        assertEquals(4.5f, ((RatingBar) open.findViewById(R.id.rate_num_star)).getRating(), 0.01f); // 4.25 in half stars
        assertEquals("£10.00", text(open, R.id.tv_min_order));
        assertShown(open, true, R.id.img_delivery, R.id.img_collection, R.id.img_card, R.id.img_cash);
        assertShown(open, false, R.id.tv_is_open);
        assertEquals("Sample Kitchen Camden", text(closed, R.id.tv_name));
        assertEquals("£8.00", text(closed, R.id.tv_min_order));
        assertShown(closed, true, R.id.img_delivery, R.id.img_collection, R.id.img_cash);
        // A closed row hides the card icon, the reviews and the discount badge that the open row
        // shows.
        assertShown(closed, false, R.id.img_card, R.id.ln_reviews, R.id.tv_start_order);

        open.performClick();
        StoreDialog page = shown(StoreDialog.class);
        // The tag lets other code find the open store page through the fragment manager.
        assertEquals(page, activity.getSupportFragmentManager().findFragmentByTag("store_dialog"));
        assertEquals(1, activity.branch.getId().intValue());
        assertFalse(activity.branch.getTaxes().isEmpty()); // the full copy of the branch
    }

    @Test
    public void postcodeNoStoreServesShowsTheNoStoreText() throws Exception {
        // This postcode is in neither branch's postcode list, so no store is found.
        SelectStoreDialog list = searchPostcode("E1 6AN");
        App.await(() -> list.getView().findViewById(R.id.ln_no_stores).getVisibility() == View.VISIBLE);
        assertEquals("No stores deliver to this postcode.", text(list.getView(), R.id.tv_no_stores));
        // With no stores, both section headers stay hidden and only the no-stores panel shows.
        assertShown(list.getView(), false, R.id.tv_open, R.id.tv_close);
    }

    @Test
    public void pagedTwinListsEveryStoreWithItsOwnBadgeAndOpensIt() throws Exception {
        start();
        // Nothing in the app opens this twin; it is shown as MainActivity shows its lists.
        new SelectStoreMoreBranchDialog("SW1A 1AA", "", "").show(activity.getSupportFragmentManager(), "select_store_dialog");
        SelectStoreMoreBranchDialog list = shown(SelectStoreMoreBranchDialog.class);
        // This list puts open and closed stores in one list, telling them apart by each row's
        // badge.
        App.await(() -> listSize(list.getView(), R.id.list_view) == 2);
        View first = row(list.getView(), R.id.list_view, 0);
        assertEquals("Sample Kitchen Westminster", text(first, R.id.tv_name));
        assertEquals("Open", text(first, R.id.tv_is_open));
        assertEquals("Closed", text(row(list.getView(), R.id.list_view, 1), R.id.tv_is_open));
        first.performClick();
        shown(StoreDialog.class);
        assertEquals(1, activity.branch.getId().intValue());

        new SelectStoreMoreBranchDialog("E1 6AN", "", "").show(activity.getSupportFragmentManager(), "");
        // A postcode with no branch is reported here by this text rather than by a no-stores
        // panel.
        App.await(() -> App.text(activity).contains("No Restaurant for name entered"));
    }

    // City and area for CITYAREA companies, with the live filter

    @Test
    public void cityAndAreaChosenWithTheLiveFilterFindTheirStores() throws Exception {
        // Set before start() so the home screen opens with city and area pickers instead of the
        // postcode field.
        App.backend("POST", "company?deliveryZoneType=CITYAREA");
        start();
        assertShown(activity.getWindow().getDecorView(), false, R.id.edt_post_code);
        activity.findViewById(R.id.tv_city).performClick();
        SelectCityDialog cities = shown(SelectCityDialog.class);
        App.await(() -> listSize(cities.getView(), R.id.list_view) == 1);
        // "xyz" matches no city and leaves 0 rows, while "lon" matches London and leaves 1.
        filter(cities.getView(), "xyz", 0);
        filter(cities.getView(), "lon", 1);
        // The click handler sits on the row's container view, not on the row itself.
        row(cities.getView(), R.id.list_view, 0).findViewById(R.id.ln_container).performClick();
        assertEquals("London", activity.city.getCity());
        assertEquals("London", ((TextView) activity.findViewById(R.id.tv_city)).getText().toString());

        activity.findViewById(R.id.tv_area).performClick();
        SelectAreaDialog areas = shown(SelectAreaDialog.class);
        App.await(() -> listSize(areas.getView(), R.id.list_view) == 3);
        // Of the three areas only Soho contains "so", so the filter leaves one row.
        filter(areas.getView(), "so", 1);
        View soho = row(areas.getView(), R.id.list_view, 0);
        assertEquals("Soho", text(soho, R.id.tv_city_area_name));
        soho.findViewById(R.id.ln_container).performClick();
        assertEquals("Soho", activity.area.getArea());

        activity.findViewById(R.id.btn_search).performClick();
        SelectStoreDialog list = shown(SelectStoreDialog.class);
        App.await(() -> listSize(list.getView(), R.id.list_view) == 1);
        assertEquals("Sample Kitchen Westminster", text(row(list.getView(), R.id.list_view, 0), R.id.tv_name));
        // The only store found is open, so the closed header and list stay hidden.
        assertShown(list.getView(), false, R.id.tv_close, R.id.list_view2);
    }

    @Test
    public void cityListWithoutConnectionKeepsTheLastListAndNoStoreTextFollowsZoneType() throws Exception {
        App.backend("POST", "company?deliveryZoneType=CITYAREA");
        start();
        activity.findViewById(R.id.tv_city).performClick();
        SelectCityDialog online = shown(SelectCityDialog.class);
        App.await(() -> listSize(online.getView(), R.id.list_view) == 1);
        online.dismiss();
        // With no active network the app treats itself as offline before fetching cities.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.tv_city).performClick();
        // Waits for a new dialog instance, so the dismissed online one is not mistaken for it.
        App.await(() -> find(SelectCityDialog.class) != online && find(SelectCityDialog.class) != null);
        SelectCityDialog offline = shown(SelectCityDialog.class);
        assertEquals("Internet not available", ShadowToast.getTextOfLatestToast());
        // Offline, the list still shows London, which was fetched on the earlier online tap.
        assertEquals("London", text(row(offline.getView(), R.id.list_view, 0), R.id.tv_city_area_name));
        offline.dismiss();

        // Choosing the first cached city lets the area tap reach its own connection check, which
        // shows the same toast.
        activity.setCity(activity.cities.iterator().next());
        activity.findViewById(R.id.tv_area).performClick();
        assertEquals("Internet not available", ShadowToast.getTextOfLatestToast());
    }

    // Stores near the device, sorted by distance; the location-off prompt

    @Test
    public void storesNearMeAreSortedByDistanceAndARowOpensTheStore() throws Exception {
        // Copies branch 1 under a new name at Soho, giving three stores at three distances from
        // Camden.
        App.backend("POST", "branch/copy?id=1&name=Sample%20Kitchen%20Soho&latitude=51.5136&longitude=-0.1365");
        startWithLocation(new LatLng(51.5390, -0.1426)); // at Camden
        activity.findViewById(R.id.btn_near_me).performClick();
        App.settle(() -> true);
        // The list waits until the fine location permission has been answered.
        assertNull(find(SelectStoreWithLocationDialog.class)); // the permission is asked first
        answerLocation(true);
        SelectStoreWithLocationDialog list = shown(SelectStoreWithLocationDialog.class);
        ListView rows = list.getView().findViewById(R.id.list_view);
        App.await(() -> rows.getChildCount() == 3); // every row laid out in the list on screen
        // The last row ends within the list's height, so all three rows fit on screen without
        // being cut off.
        assertTrue(rows.getChildAt(2).getBottom() <= rows.getHeight());
        View nearest = rows.getChildAt(0);
        View far = rows.getChildAt(2);
        assertEquals("Sample Kitchen Camden", text(nearest, R.id.tv_name));
        // The device fix is Camden's own position, so its distance rounds to zero.
        assertEquals("0.0mi", text(nearest, R.id.tv_distance));
        assertEquals("Closed", text(nearest, R.id.tv_is_open));
        assertEquals("Sample Kitchen Soho", text(rows.getChildAt(1), R.id.tv_name));
        assertEquals("Sample Kitchen Westminster", text(far, R.id.tv_name));
        // 4228 m in miles is 4228 / 1609.344 ≈ 2.627, the value shown without the "mi" suffix.
        assertEquals(2.627, Float.parseFloat(text(far, R.id.tv_distance).replace("mi", "")), 0.001); // 4228 m
        assertEquals("Open", text(far, R.id.tv_is_open));
        assertEquals("£1.50", text(far, R.id.tv_delivery_fee));
        assertEquals(View.VISIBLE, far.findViewById(R.id.ln_delivery_fee).getVisibility());
        // A row of this list opens the menu directly rather than the store page.
        far.performClick();
        shown(MenuDialog.class);
        assertEquals(1, activity.branch.getId().intValue());
    }

    @Test
    public void locationOffPromptsForSettingsAndDeclineListsUnsorted() throws Exception {
        startWithLocation(new LatLng(51.5390, -0.1426));
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off makes the app ask to open the location settings after the permission
        // answer.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.btn_near_me).performClick();
        answerLocation(false); // the list opens all the same
        SelectStoreWithLocationDialog list = shown(SelectStoreWithLocationDialog.class);
        AlertDialog prompt = locationPrompt();
        // Accepting the prompt starts the location source settings screen for a result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(() -> true);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Back from the settings with location on: checked again 5 s later, then sorted.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The result code is cancelled, yet the list is sorted afterwards, so the re-check follows
        // the provider state, not the code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // No branch copy here, so the two seeded stores make up the list.
        App.await(() -> listSize(list.getView(), R.id.list_view) == 2);
        // Camden is first because it is nearest to the device fix at Camden.
        assertEquals("Sample Kitchen Camden", text(row(list.getView(), R.id.list_view, 0), R.id.tv_name));

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        list.dismiss();
        activity.findViewById(R.id.btn_near_me).performClick();
        answerLocation(false);
        // Declining the prompt lists the stores with no sorting by distance.
        locationPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.settle(() -> true);
        SelectStoreWithLocationDialog unsorted = shown(SelectStoreWithLocationDialog.class);
        App.await(() -> listSize(unsorted.getView(), R.id.list_view) == 2);
        View first = row(unsorted.getView(), R.id.list_view, 0);
        assertEquals("Sample Kitchen Westminster", text(first, R.id.tv_name));
        // With no position, each row shows this text in place of a distance.
        assertEquals("unknow", text(first, R.id.tv_distance));
    }

    // Stores around a picked point, the current position or the last search (radius zones)

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void storesAroundAPickedPointThenTheCurrentPositionWhoseZoneTheStoreUses() throws Exception {
        // Radius zones make the home search open the map picker instead of a postcode search.
        App.backend("POST", "company?deliveryZoneType=RADIUS_KILOMETRES");
        startWithLocation(WESTMINSTER);
        // NORTH is 4 km from Westminster, inside its 5 km zone only, and next to Camden, so each
        // list gets one store.
        SelectStoreGeoLocationDialog list = pickOnMap(NORTH);
        App.await(() -> listSize(list.getView(), R.id.list_view) == 1 && listSize(list.getView(), R.id.list_view2) == 1);
        // The title comes from PlaceGeocoder: 51.5370,-0.1416 formatted to three decimals gives
        // "51.537,-0.142".
        assertEquals("51.537,-0.142", text(list.getView(), R.id.tv_title));

        popupRow(list, R.id.ln_current_loc).performClick();
        // The current-location row asks for fine location with this request code.
        assertEquals(SelectStoreGeoLocationDialog.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, answerLocation(true));
        App.await(() -> "Current location".equals(text(list.getView(), R.id.tv_title)));
        // Once permission is granted the search runs again at the device fix at Westminster, which
        // still finds the one open store there.
        App.await(() -> listSize(list.getView(), R.id.list_view) == 1);

        // The store page looks up its delivery zone at the point the list was searched for.
        row(list.getView(), R.id.list_view, 0).performClick();
        StoreDialog page = shown(StoreDialog.class);
        // The fee and minimum come from the Westminster zone that covers the searched point.
        App.await(() -> "£1.50".equals(text(page.getView(), R.id.tv_delivery_fee)));
        assertEquals("£10.00", text(page.getView(), R.id.tv_min_order));
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void geoPopupRefusalsANewPointAndItsCuisineFilterAndAPointNoStoreServes() throws Exception {
        App.backend("POST", "company?deliveryZoneType=RADIUS_KILOMETRES");
        startWithLocation(WESTMINSTER);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps the screen
        SelectStoreGeoLocationDialog list = pickOnMap(NORTH);
        App.await(() -> listSize(list.getView(), R.id.list_view) == 1);
        popupRow(list, R.id.ln_current_loc).performClick();
        // Refusing the permission leaves the list as it was and shows a toast.
        assertEquals(SelectStoreGeoLocationDialog.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, answerLocation(false));
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

        // A new point picked on the map, starting from the device's position
        popupRow(list, R.id.ln_new_address).performClick();
        // The new-address row uses its own request code, so the permission result can tell the two
        // rows apart.
        assertEquals(SelectStoreGeoLocationDialog.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS, answerLocation(true));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The map picker starts at the device fix, which is Westminster.
        assertEquals(WESTMINSTER, picker.intent.getParcelableExtra("LATLNG"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("DATA", HAMPSTEAD));
        // HAMPSTEAD 51.5600,-0.1426 rounds to "51.560,-0.143" in PlaceGeocoder.
        App.await(() -> "51.560,-0.143".equals(text(list.getView(), R.id.tv_title)));
        // HAMPSTEAD is 6.6 km from Westminster, outside its 5 km zone, and 2.3 km from Camden,
        // inside its 6 km zone, so only closed Camden is listed.
        App.await(() -> list.getView().findViewById(R.id.list_view).getVisibility() == View.GONE && listSize(list.getView(), R.id.list_view2) == 1);
        assertEquals("Sample Kitchen Camden", text(row(list.getView(), R.id.list_view2, 0), R.id.tv_name));

        // The filters offer only the cuisines of the stores around the new point, and filtering
        // asks for stores around it.
        list.getView().findViewById(R.id.img_filters).performClick();
        FiltersCuisinesDialog filters = shown(FiltersCuisinesDialog.class);
        // Only Camden is around this point, so its one cuisine is offered, against three for the
        // postcode list.
        assertEquals(1, listSize(filters.getView(), R.id.list_view));
        View pizza = row(filters.getView(), R.id.list_view, 0);
        assertEquals("Pizza", text(pizza, R.id.tv_name));
        pizza.performClick();
        filters.getView().findViewById(R.id.btn_apply).performClick();
        App.await(() -> filters.getDialog() == null);
        // Camden serves Pizza, so it is still listed after the filter.
        assertEquals("Sample Kitchen Camden", text(row(list.getView(), R.id.list_view2, 0), R.id.tv_name));

        // The location is off: the settings are offered.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        popupRow(list, R.id.ln_current_loc).performClick();
        // With no provider on, the current-location row offers the settings instead of asking for
        // permission.
        assertEquals("Your location is not available. Turn on location in settings?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // This point is far from both stores, so no zone covers it.
        SelectStoreGeoLocationDialog far = pickOnMap(new LatLng(52.2, -1.0));
        App.await(() -> far.getView().findViewById(R.id.ln_no_stores).getVisibility() == View.VISIBLE);
        assertEquals("No stores found near this location.", text(far.getView(), R.id.tv_no_stores));
    }

    // Business categories of a portal company

    @Test
    public void portalCategoryListsItsStoresAndARowOpensTheStore() throws Exception {
        // A portal company's home screen shows a grid of business categories instead of a single
        // store's search.
        App.backend("POST", "company?companyType=PORTAL");
        start();
        RecyclerView grid = activity.findViewById(R.id.list_category);
        App.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        View bakery = item(grid, 1);
        assertEquals("Bakery", text(bakery, R.id.tv_name));
        bakery.performClick();
        NewSelectStoreBusinessDialog empty = shown(NewSelectStoreBusinessDialog.class);
        // The Bakery category has no stores, so its list shows the no-stores panel.
        App.await(() -> empty.getView().findViewById(R.id.ln_no_stores).getVisibility() == View.VISIBLE);
        assertEquals("No stores deliver to this postcode.", text(empty.getView(), R.id.tv_no_stores));
        empty.dismiss();

        item(grid, 0).performClick();
        // Waits for a new dialog instance, so the dismissed empty one is not taken for it.
        App.await(() -> find(NewSelectStoreBusinessDialog.class) != empty && find(NewSelectStoreBusinessDialog.class) != null);
        NewSelectStoreBusinessDialog list = shown(NewSelectStoreBusinessDialog.class);
        App.await(() -> recycler(list.getView(), R.id.list_view2).getAdapter() != null);
        // This list is opened from a category, and its search bar stays hidden.
        assertShown(list.getView(), false, R.id.search_bar);
        View open = item(recycler(list.getView(), R.id.list_view), 0);
        assertEquals("Sample Kitchen Westminster", text(open, R.id.tv_name));
        // In this list the address field holds the store's cuisines.
        assertEquals("Indian, Thai", text(open, R.id.tv_address));
        assertShown(open, false, R.id.ln_min_order);
        assertEquals("Open", text(open, R.id.tv_is_open));
        assertEquals("Sample Kitchen Camden", text(item(recycler(list.getView(), R.id.list_view2), 0), R.id.tv_name));
        // A row here opens the menu rather than the store page.
        open.performClick();
        shown(MenuDialog.class);
        assertEquals(1, activity.branch.getId().intValue());
    }

    // Collection near a place picked on the map

    @Test
    public void collectionAtAPickedPlaceListsNearestStoresWithoutMinimumOrder() throws Exception {
        App.backend("POST", "company?deliveryZoneType=RADIUS_KILOMETRES");
        start();
        // With radius zones the search button starts the map picker for a result.
        activity.findViewById(R.id.btn_search).performClick();
        // The map needs Play services to take a tap, so the place comes as the point the map starts at.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent.putExtra("LATLNG", HAMPSTEAD);
        // App.started runs the picker activity built with that intent, and tapping collect opens
        // the collection list in the main activity.
        App.started(Robolectric.buildActivity(SearchPlaceOnMapActivity.class, picker)).setup().get()
                .findViewById(R.id.btn_collect).performClick();
        NewSelectStoreDialog list = shown(NewSelectStoreDialog.class);
        RecyclerView stores = recycler(list.getView(), R.id.list_view);
        // Both stores are listed although Westminster's 5 km zone does not reach HAMPSTEAD, so
        // collection ignores delivery zones.
        App.await(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() == 2);
        View nearest = item(stores, 0);
        assertEquals("Sample Kitchen Camden", text(nearest, R.id.tv_name));
        assertEquals("Closed", text(nearest, R.id.tv_is_open));
        // Collection rows hide the minimum order.
        assertShown(nearest, false, R.id.ln_min_order);
        View westminster = item(stores, 1);
        assertEquals("Open", text(westminster, R.id.tv_is_open));
        westminster.performClick();
        MenuDialog menu = shown(MenuDialog.class);
        assertEquals(1, activity.branch.getId().intValue());
        App.await(() -> menu.getView().findViewById(R.id.ln_min_order).getVisibility() == View.GONE);
        // When collecting, the menu shows no minimum order and an empty delivery fee.
        assertEquals("", text(menu.getView(), R.id.tv_delivery_fee));
    }

    // Name search and cuisine filter on a store list

    @Test
    public void nameSearchReplacesTheListAndRefusesEmptyOrUnknownNames() throws Exception {
        SelectStoreDialog list = searchPostcode("SW1A 1AA");
        View view = list.getView();
        EditText search = view.findViewById(R.id.edt_search);
        view.findViewById(R.id.img_search).performClick();
        // An empty name from the search icon and from the keyboard's search action give two
        // different toasts.
        assertEquals("Please enter a store name.", ShadowToast.getTextOfLatestToast());
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter restaurant name", ShadowToast.getTextOfLatestToast());

        search.setText("Nowhere");
        view.findViewById(R.id.img_search).performClick();
        App.await(() -> "No stores found with this name.".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown name keeps the current list, still one open row.
        assertEquals(1, listSize(view, R.id.list_view));

        // Lower-case "camden" still matches the store's name.
        search.setText("camden");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The result is the closed Camden only, so the open list is hidden.
        App.await(() -> view.findViewById(R.id.list_view).getVisibility() == View.GONE);
        assertEquals(1, listSize(view, R.id.list_view2));
        assertEquals("Sample Kitchen Camden", text(row(view, R.id.list_view2, 0), R.id.tv_name));
    }

    @Test
    public void cuisineFilterUpdatesTheOpenList() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps the screen
        SelectStoreDialog list = searchPostcode("SW1A 1AA");
        list.getView().findViewById(R.id.img_filters).performClick();
        FiltersCuisinesDialog filters = shown(FiltersCuisinesDialog.class);
        // The postcode list offers three cuisines, and Pizza is at index 2.
        assertEquals(3, listSize(filters.getView(), R.id.list_view));
        View pizza = row(filters.getView(), R.id.list_view, 2);
        assertEquals("Pizza", text(pizza, R.id.tv_name));
        pizza.performClick();
        // The tapped cuisine's index is kept in the activity until Apply is pressed.
        assertEquals(Collections.singletonList(2), activity.listPosition);
        filters.getView().findViewById(R.id.btn_apply).performClick();
        App.await(() -> filters.getDialog() == null);
        // Only Camden serves Pizza and it is closed, so the open list and its header are hidden.
        assertShown(list.getView(), false, R.id.list_view, R.id.tv_open);
        assertEquals("Sample Kitchen Camden", text(row(list.getView(), R.id.list_view2, 0), R.id.tv_name));
    }

    // Switching store with another store's items in the basket

    @Test
    public void switchingStoreAsksFirstKeepsBasketAndStoreOnCancelAndClearsOnYes() throws Exception {
        SelectStoreDialog list = searchPostcode("SW1A 1AA");
        // Opening Westminster first makes it the activity's branch before the basket is filled.
        row(list.getView(), R.id.list_view, 0).performClick(); // Westminster, the basket's store
        shown(StoreDialog.class).dismiss();
        // The basket as AddItemDialog leaves it after adding a Westminster item.
        Product product = new Product();
        product.setId(1);
        product.setPrice(new BigDecimal("3.50"));
        OrderItem item = new OrderItem();
        item.setProduct(product);
        item.setQuantity(2);
        item.setInstructions("");
        // An empty options list and empty instructions keep the item's price at the plain product
        // price.
        item.setOrderItemOptions(new java.util.ArrayList<>());
        // All three ids are set to 1 so the basket counts as belonging to Westminster.
        activity.branchId = 1;
        activity.branchIdMenu = 1;
        activity.menuId = 1;
        activity.addBasket(item);
        // Refreshes the basket bar on the open list from the activity's cart.
        AddItemListener.getIntance().setBasket();
        assertEquals("2", text(list.getView(), R.id.tv_amount_basket));
        // Two items at £3.50 each give 2 × 3.50 = £7.00.
        assertEquals("£7.00", text(list.getView(), R.id.tv_basket));

        View camden = row(list.getView(), R.id.list_view2, 0);
        // Camden differs from the basket's store, so the app asks before switching.
        camden.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(text(ask.getWindow().getDecorView(), android.R.id.message).startsWith("Your basket has items from another store."));
        ((androidx.appcompat.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.settle(() -> true);
        assertFalse(ask.isShowing());
        assertNull(find(StoreDialog.class));
        // Cancel leaves the basket with its one line, and no store page is opened.
        assertEquals(1, activity.shoppingCart.getItemCount());
        list.getView().findViewById(R.id.ln_basket).performClick(); // the kept basket goes on with its own, open store
        App.await(() -> App.find(activity, R.id.btn_proceed_checkout) != null);
        // Checkout reaching the login step shows the kept basket is still usable.
        App.find(activity, R.id.btn_proceed_checkout).performClick();
        shown(LoginDialog.class).dismiss();
        // Dismissed so the later find(StoreDialog) waits only on the switch.
        find(BasketDialog.class).dismiss();

        camden.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.await(() -> find(StoreDialog.class) != null);
        // Yes empties the basket, resets branchId to -1 and makes Camden the branch.
        assertEquals(0, activity.shoppingCart.getItemCount());
        assertEquals(-1, activity.branchId);
        assertEquals(2, activity.branch.getId().intValue());
        // An empty basket hides the basket bar on the list.
        assertShown(list.getView(), false, R.id.ln_basket);
    }

    // Failed answers: no connection to the backend

    @Test
    public void withoutConnectionListsAndStoresReportResponseErrors() throws Exception {
        SelectStoreDialog list = searchPostcode("SW1A 1AA");
        // Kept so the finally block can restore it, since the default selector is shared by the
        // whole process.
        ProxySelector device = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // the device's network is down
            @Override
            public List<Proxy> select(URI uri) {
                // Every connection goes through a proxy on the loopback address, so the app's
                // requests fail.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            row(list.getView(), R.id.list_view, 0).performClick();
            // A failed store fetch shows this toast and opens no store page.
            App.await(() -> "Response Error".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(find(StoreDialog.class));
            list.dismiss();
            activity.findViewById(R.id.btn_search).performClick();
            // A failed store search shows this upper-case text instead.
            App.await(() -> "RESPONSE ERROR".equals(ShadowToast.getTextOfLatestToast()));
            SelectStoreDialog failed = find(SelectStoreDialog.class);
            // The failed search shows neither the no-stores panel nor the section headers, so it
            // is not shown as an empty result.
            assertShown(failed.getView(), false, R.id.ln_no_stores, R.id.tv_open, R.id.tv_close);
        } finally {
            ProxySelector.setDefault(device);
        }
    }

    // Helpers: the app as a user drives it

    /** Stands in for the device's geocoder: the address of a point is its rounded coordinates. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Formats with Locale.ROOT so the decimal separator is always a dot, e.g. 51.5370,-0.1416
         * gives "51.537,-0.142".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, String.format(Locale.ROOT, "%.3f,%.3f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    private void start() throws Exception {
        activity = (MainActivity) App.launch();
        // The company is loaded asynchronously after launch, and most screens depend on it.
        App.await(() -> activity.company != null);
        // Each call takes one pending started activity, so the loop drains the first-run
        // onboarding and later calls see only what the test triggers.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the onboarding, started on the first run
        }
    }

    /** Starts with the device's location providers on and a location fix at the point. */
    private void startWithLocation(LatLng point) throws Exception {
        // The fix is built first but can only be installed after start(), when the activity's
        // location service exists.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(point.latitude);
        fix.setLongitude(point.longitude);
        start();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off and the network provider is on, so the app's location check reads only this
        // fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        ((EditText) activity.findViewById(R.id.edt_post_code)).setText("SW1A 1AA");
    }

    /**
     * Waits until the newest alert dialog is showing and holds the location request text, so an
     * older dialog is never returned.
     */
    private static AlertDialog locationPrompt() throws InterruptedException {
        String ask = "Allow \"OrderTiger\" to access your location while you use the app";
        App.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ask.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the app's last location permission request as the user would; gives its code. */
    private int answerLocation(boolean allow) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked, and it must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Clears the activity's in-progress flag so a later permission request in the same test is
        // not refused as still pending.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false); // the request is over
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Lets the app finish its work on the permission result before the caller checks anything.
        App.settle(() -> true);
        return request.requestCode;
    }

    /** Taps the home search, then the point on the map picker it opened. */
    private SelectStoreGeoLocationDialog pickOnMap(LatLng point) throws Exception {
        // Dismissing any earlier geo list lets the await below tell the new one apart from it.
        SelectStoreGeoLocationDialog before = find(SelectStoreGeoLocationDialog.class);
        if (before != null) before.dismiss();
        activity.findViewById(R.id.btn_search).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchPlaceOnMapActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is limited to GB and to restaurant places.
        assertEquals("GB", picker.intent.getStringExtra("COUNTRY_CODE"));
        assertEquals("RESTAURANT", picker.intent.getStringExtra("TYPE"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("DATA", point));
        // The returned point is kept in the activity, and the geo search runs from it.
        assertEquals(point, activity.latLngPicker);
        App.await(() -> find(SelectStoreGeoLocationDialog.class) != null && find(SelectStoreGeoLocationDialog.class) != before);
        return shown(SelectStoreGeoLocationDialog.class);
    }

    /** Opens the location popup of the geo list and gives one of its rows. */
    private View popupRow(SelectStoreGeoLocationDialog list, int id) throws InterruptedException {
        list.getView().findViewById(R.id.ln_geo_location).performClick();
        App.settle(() -> true);
        // Reads every window the app has added, popups included, because the popup is not inside
        // the dialog's view tree.
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        // Searches from the newest window back, so the popup just opened wins over older windows
        // holding the same id.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View row = windows.get(i).findViewById(id);
            if (row != null) return row;
        }
        throw new AssertionError("no popup row");
    }

    private SelectStoreDialog searchPostcode(String postcode) throws Exception {
        start();
        return searchPostcodeStarted(postcode);
    }

    private SelectStoreDialog searchPostcodeStarted(String postcode) throws Exception {
        ((EditText) activity.findViewById(R.id.edt_post_code)).setText(postcode);
        activity.findViewById(R.id.btn_search).performClick();
        SelectStoreDialog list = shown(SelectStoreDialog.class);
        // Returns once either a store name appears anywhere in the activity or the no-stores panel
        // shows, covering both outcomes.
        App.await(() -> App.text(activity).contains("Sample Kitchen") || list.getView().findViewById(R.id.ln_no_stores).getVisibility() == View.VISIBLE);
        return list;
    }

    /** Types into the dialog's search field and waits for the live filter to show count rows. */
    private void filter(View dialog, String query, int count) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.edt_search)).setText(query);
        // Waits for the filtered list, so checks made right after see the rows for this query.
        App.await(() -> listSize(dialog, R.id.list_view) == count);
    }


    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        // Also waits for the view, which exists only after the fragment transaction has run.
        App.await(() -> find(type) != null && find(type).getView() != null);
        return find(type);
    }

    private <T extends Fragment> T find(Class<T> type) {
        return App.fragment(activity, type);
    }

    private static int listSize(View parent, int id) {
        ListView list = parent.findViewById(id);
        // Gives 0 while no adapter is set, so awaits can poll before any data arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static View row(View parent, int id, int i) {
        ListView list = parent.findViewById(id);
        // Uses the laid-out child if there is one, otherwise builds a fresh, unattached row from
        // the adapter; i must be below the adapter's count.
        return list.getChildCount() > i ? list.getChildAt(i) : list.getAdapter().getView(i, null, list);
    }

    private static RecyclerView recycler(View parent, int id) {
        return parent.findViewById(id);
    }

    private static View item(RecyclerView list, int i) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        // A row that is not bound yet is bound by measuring the list at a fixed width with
        // unbounded height and laying it out.
        if (holder == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            holder = list.findViewHolderForAdapterPosition(i);
        }
        assertNotNull("row " + i, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertShown(View parent, boolean shown, int... ids) {
        for (int id : ids) {
            // The resource name of the id is the failure message, so a failing id is named in the
            // report.
            assertEquals(parent.getResources().getResourceEntryName(id), shown, parent.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }
}
