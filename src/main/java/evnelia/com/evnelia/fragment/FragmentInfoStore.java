/*
 * Builds a branch details screen from one Branch and one Company: name, address and post code, an
 * embedded web map, a Google map marker, the accepted payment types, a delivery-zone list and a
 * weekly hours table that switches between delivery, collection, curb-side and catering.
 * onCreateView binds the views in init, fills the text and detects which order types the branch
 * has. It then runs the matching hour builders, followed by the payment and zone builders. The
 * four hour builders all write the same seven openTime strings and day cells, so the last one that
 * finds an open day decides the table and the highlighted tab, and a tab tap reruns its builder.
 * The map marker is drawn later, when the map fragment calls back onMapReady.
 */
package evnelia.com.evnelia.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.model.DayTimeSlot;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.PaymentMethod;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ordertiger.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import evnelia.com.evnelia.object.NestedListView;
import evnelia.com.evnelia.util.Util;

/**
 * The fragment is its own click listener for the four order tabs and the phone label, and its own
 * map-ready callback for the nested SupportMapFragment, so onClick and onMapReady are where user
 * taps and map setup arrive.
 */
public class FragmentInfoStore extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    /**
     * Branch labels written once by getDataBranch; tvPhone is also a click target that leads to
     * checkPerCallSuport.
     */
    private TextView tvName, tvAddressLine, tvPostCode, tvPhone;
    /**
     * The seven cells of the hours table. They are written only at the end of a getOpenTime method
     * that found at least one day not closed, and then always all seven together.
     */
    private TextView tvOpenTimeMon, tvOpenTimeTue, tvOpenTimeWeb, tvOpenTimeThu, tvOpenTimeFri, tvOpenTimeSat, tvOpenTimeSun;
    /**
     * Per-day hour strings shared by all four getOpenTime methods. A method overwrites a day's
     * string when it can format that day or the day has no slots, but leaves it untouched when the
     * day has slots yet none remain to print, so a value from the previous builder run can carry
     * over.
     */
    private String openTimeMon = "", openTimeTue = "", openTimeWeb = "";
    private String openTimeThu = "", openTimeFri = "", openTimeSat = "", openTimeSun = "";
    /**
     * lnPaymentTypes receives one generated TextView per distinct payment type; the two zone
     * layouts are always hidden together whenever no zone list is shown.
     */
    private LinearLayout lnPaymentTypes, lnDeliveryZones, lnDeliveryZonesContainer;
    /**
     * The four order-type tabs. onCreateView sets their first visibility, each getOpenTime method
     * may hide its own tab, and the builder that runs last with open days gives its own tab the
     * enabled look.
     */
    private TextView tvDelivery, tvCollection, tvCurbSide, tvCatering;
    /**
     * Zone list; it gets an adapter only when zones exist and the company's zone type is outside
     * the four types that hide the zone section.
     */
    private NestedListView listView;
    /**
     * Null until onMapReady assigns it; only onMapReady and the AsyncTask it starts use it, and
     * both run after the assignment.
     */
    private GoogleMap mMap;
    /**
     * Nested map fragment, looked up in init and used only to request the map.
     */
    SupportMapFragment mapFragment;
    /**
     * Embedded web map, configured and loaded once in init.
     */
    private WebView webView;
    /**
     * Both are set only by the two-argument constructor and read by every builder, the zone
     * adapter and the call flow; apart from getDataBranch, nothing here checks them for null.
     */
    private Branch branch;
    private Company company;
    /**
     * Request code sent with the CALL_PHONE permission request and matched in
     * onRequestPermissionsResult; results with any other code are ignored there.
     */
    public static final int REQUEST_CALL = 2;

    /**
     * Leaves branch and company null. onCreateView reads branch.getDayOpeningTimes() right after
     * getDataBranch, so creating the view of an instance built this way stops with a
     * NullPointerException. Android uses this constructor when it recreates a fragment, and
     * nothing here restores the two fields.
     */
    public FragmentInfoStore() {
    }

    /**
     * Keeps the references as given, without an arguments bundle; these two objects are the
     * fragment's only data.
     */
    public FragmentInfoStore(Branch branch, Company company) {
        this.branch = branch;
        this.company = company;
    }

    /**
     * This and the onDestroy and onDetach overrides only call super; no state is set up or
     * released in them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_info_store, container, false);
        // init must run first: it binds every view field that the later steps write to, and it
        // starts the asynchronous map request.
        init(v);
        getDataBranch();
        // Each flag becomes true if at least one opening-time entry carries that exact,
        // case-sensitive order-type string. The loop never stops early, and entries with any other
        // string are ignored.
        boolean delivery_order = false, collection_order = false, curb_side_order = false, catering_order = false;
        for (DayOpeningTime op : this.branch.getDayOpeningTimes()) {
            if (op.getOrderType().equals("DELIVERY")) {
                delivery_order = true;
            }
            if (op.getOrderType().equals("COLLECTION")) {
                collection_order = true;
            }
            if (op.getOrderType().equals("CURB-SIDE")) {
                curb_side_order = true;
            }
            if (op.getOrderType().equals("CATERING")) {
                catering_order = true;
            }
        }

        // Builders run in the order curb-side, catering, collection, delivery. Each one that finds
        // an open day repaints all four tabs and rewrites the seven cells, so the last successful
        // one wins. Example: a branch with collection and delivery hours ends with delivery
        // highlighted and its hours shown; if delivery is closed all week, its tab is hidden and
        // collection's table stays.
        if (curb_side_order == true) {
            // Shown before the builder runs because the builder hides it again when all seven days
            // come out closed.
            tvCurbSide.setVisibility(View.VISIBLE);
            getOpenTimeCurbSide();
        } else {
            tvCurbSide.setVisibility(View.GONE);

        }
        // Catering runs second, so its table stays on screen only if neither collection nor
        // delivery later finds an open day.
        if (catering_order == true) {
            tvCatering.setVisibility(View.VISIBLE);
            getOpenTimeCatering();
        } else {
            tvCatering.setVisibility(View.GONE);

        }

        // Collection runs third; only a delivery builder that finds at least one open day can
        // replace its table and highlight.
        if (collection_order == true) {
            tvCollection.setVisibility(View.VISIBLE);
            getOpenTimeCollection();
        } else {
            tvCollection.setVisibility(View.GONE);
        }
        // Delivery runs last, so when it finds any open day its tab is the highlighted one once
        // the view is built.
        if (delivery_order == true) {
            tvDelivery.setVisibility(View.VISIBLE);
            getOpenTimeDelivery();
        } else tvDelivery.setVisibility(View.GONE);


        // The payment and zone sections do not depend on the tabs; each appends its rows once per
        // view creation.
        getPaymentType();
        getDeliveryZonez();
        return v;
    }

    /**
     * Binds all views by id. Each cast assumes the layout uses that widget type at that id, and a
     * missing id gives null and a NullPointerException at first use.
     */
    private void init(View v) {
        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvAddressLine = (TextView) v.findViewById(R.id.tv_address_line);
        tvPostCode = (TextView) v.findViewById(R.id.tv_post_code);
        tvPhone = (TextView) v.findViewById(R.id.tv_phone);
        tvDelivery = (TextView) v.findViewById(R.id.tv_delivery);
        tvCollection = (TextView) v.findViewById(R.id.tv_collection);
        tvCurbSide = (TextView) v.findViewById(R.id.tv_curb_side);
        tvCatering = (TextView) v.findViewById(R.id.tv_catering);
        tvOpenTimeMon = (TextView) v.findViewById(R.id.tv_open_time_monday);
        tvOpenTimeTue = (TextView) v.findViewById(R.id.tv_open_time_tuesday);
        tvOpenTimeWeb = (TextView) v.findViewById(R.id.tv_open_time_webnesday);
        tvOpenTimeThu = (TextView) v.findViewById(R.id.tv_open_time_thurday);
        tvOpenTimeFri = (TextView) v.findViewById(R.id.tv_open_time_friday);
        tvOpenTimeSat = (TextView) v.findViewById(R.id.tv_open_time_saturday);
        tvOpenTimeSun = (TextView) v.findViewById(R.id.tv_open_time_sunday);
        lnPaymentTypes = (LinearLayout) v.findViewById(R.id.ln_payment_type);
        lnDeliveryZones = (LinearLayout) v.findViewById(R.id.ln_delivery_zones);
        lnDeliveryZonesContainer = (LinearLayout) v.findViewById(R.id.ln_delivery_zones_container);
        listView = (NestedListView) v.findViewById(R.id.list_view);
        webView = (WebView) v.findViewById(R.id.webview);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app; the WebChromeClient receives page UI events such as progress and
        // dialogs.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        // JavaScript is enabled before loadUrl so that the page's scripts run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(true);
        // Loads a fixed embedded map page. The address does not depend on branch or company, so
        // every branch shows the same page here.
        webView.loadUrl("https://www.google.com/maps/d/u/0/embed?mid=15DF1csgWOGNoWd2ZifVEQD1KBZ0");
        // One listener, this fragment, serves all five views; onClick tells them apart by object
        // identity.
        tvDelivery.setOnClickListener(this);
        tvCollection.setOnClickListener(this);
        tvCurbSide.setOnClickListener(this);
        tvCatering.setOnClickListener(this);
        tvPhone.setOnClickListener(this);
        tvPhone.setVisibility(View.GONE);


        // The map fragment sits inside this fragment's layout, so it is looked up through the
        // child fragment manager. getMapAsync returns at once, and onMapReady is called later on
        // the main thread.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    /**
     * Draws the branch marker once the map exists. If the coordinates fail any check, the map
     * keeps its default camera and gets no marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // Coordinates arrive as strings. Both must be non-null and must still contain a character
        // after every whitespace character is removed, so a value made only of spaces is rejected
        // before any parsing.
        if (branch.getLatitude() != null && branch.getLongitude() != null
                && !branch.getLatitude().replaceAll("\\s", "").equals("") && !branch.getLongitude().replaceAll("\\s", "").equals("")) {
            // A second check: Util.convertToDouble must return non-null for both values before
            // Double.parseDouble runs on the original strings.
            if (Util.convertToDouble(branch.getLatitude()) != null && Util.convertToDouble(branch.getLongitude()) != null) {
                // Final so that the anonymous AsyncTask below can capture it for both the marker
                // and the camera.
                final LatLng latLng = new LatLng(Double.parseDouble(branch.getLatitude()), Double.parseDouble(branch.getLongitude()));
                // The logo download runs in doInBackground, off the main thread. onPostExecute
                // runs on the main thread, where the map may be changed. One task is started per
                // onMapReady call.
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        // Companies of type RESTAURANT never fetch a logo and get the default pin.
                        // Any other type downloads branch.getLocationWebLogoUrl() through
                        // Util.getBitmapFromURL, and a null result there also ends with the
                        // default pin.
                        if (company.getCompanyType().equals("RESTAURANT")) {
                            return null;
                        } else {
                            return Util.getBitmapFromURL(branch.getLocationWebLogoUrl());
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (bitmap != null) {
                            // The logo is forced to 80 by 80 pixels with filtering off, whatever
                            // its source size, so a 200 by 100 image loses its 2:1 aspect ratio.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, false);
                            mMap.addMarker(new MarkerOptions().position(latLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                        } else {
                            mMap.addMarker(new MarkerOptions().position(latLng));

                        }
                        // Runs for both kinds of marker: the camera jumps without animation to the
                        // branch at zoom level 15.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

                    }
                }.execute();


            }
        }
    }

    /**
     * Each label falls back to blank text when branch or that value is null. Name, address line
     * and post code are set once and never updated.
     */
    private void getDataBranch() {
        tvName.setText(branch != null && branch.getName() != null ? branch.getName().toString() : "");
        tvAddressLine.setText(branch != null && branch.getAddressLine1() != null ? branch.getAddressLine1().toString() : "");
        tvPostCode.setText(branch != null && branch.getPostCode() != null ? branch.getPostCode().toString() : "");

    }

    /**
     * Builds the DELIVERY hours table. Entries keep the order that branch.getDayOpeningTimes()
     * gives them. Position 0 feeds openTimeSun, 1 openTimeMon, 2 openTimeTue, 3 openTimeWeb, 4
     * openTimeThu, 5 openTimeFri and 6 openTimeSat. Each position is paired with the next one, 6
     * wrapping to 0, so a slot ending at 24:00 can be joined with the next day's slot starting at
     * 00:00. At least seven DELIVERY entries are needed; with fewer, toArray()[n] throws
     * ArrayIndexOutOfBoundsException. Entries beyond seven are never read.
     */
    private void getOpenTimeDelivery() {
        // Pads minutes to two digits: 5 becomes "05" and 30 stays "30". Hours are concatenated as
        // plain ints, so five past nine prints as "9:05", not "09:05".
        final NumberFormat formatTime = new DecimalFormat("00");
        // A LinkedList keeps insertion order, which the position-to-day mapping below depends on.
        Collection<DayOpeningTime> dayOpeningTimes = new LinkedList<>();
        for (DayOpeningTime day : this.branch.getDayOpeningTimes()) {
            if (day.getOrderType().equals("DELIVERY")) {
                dayOpeningTimes.add(day);
            }
        }
        // toArray() builds a new array on every call. Only positions 0 and 1 are read here: the
        // first is the day being formatted and the second is its following day.
        DayOpeningTime dayOpeningTimeSunToy = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        DayOpeningTime dayOpeningTimeSunNext = (DayOpeningTime) dayOpeningTimes.toArray()[1];
        Collection<DayTimeSlot> dayTimeSlotSunToy = dayOpeningTimeSunToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotSunNext = dayOpeningTimeSunNext.getDayTimeSlots();
        // An empty slot list means the day is closed. A non-empty list can still end with nothing
        // to print, which leaves openTimeSun unchanged.
        if (!dayTimeSlotSunToy.isEmpty()) {

            // Holds this day's kept slots in input order, plus at most one slot added after the
            // loop.
            Collection<DayTimeSlot> dayTimeSlotSun = new LinkedList<>();
            DayTimeSlot dayTimeSlotDone1 = null;
            DayTimeSlot dayTimeSlotDone2 = null;
            // One pass over this day's slots. A slot ending exactly at 24:00 is held as
            // dayTimeSlotDone1 instead of being kept directly; if several do, the last one wins. A
            // slot starting at 00:00 that does not end at 24:00 is dropped, whether or not the day
            // before ends at 24:00. A whole-day 00:00-24:00 slot takes the first branch, so it is
            // not dropped.
            for (DayTimeSlot day : dayTimeSlotSunToy) {

                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    // Searches the following day for a slot starting at exactly 00:00; if more
                    // than one matches, the last one found in iteration order becomes
                    // dayTimeSlotDone2.
                    for (DayTimeSlot dayNext : dayTimeSlotSunNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDone2 = dayNext;
                        }

                    }
                    dayTimeSlotDone1 = day;


                } else {

                    // The empty branch is the drop. A 00:00 start on this day appears only through
                    // position 6's pass at the end, and only when that day ends at 24:00, where it
                    // becomes the merged closing time.
                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotSun.add(day);
                }

            }

            // Builds a new merged slot: the start comes from today's 24:00 slot, the closing time
            // from the next day's 00:00 slot, and the opening-time id from today. Example:
            // 18:00-24:00 today and 00:00-02:30 tomorrow give 18:00 to 2:30, printed "18:00 -
            // 2:30". It is appended after the loop, so it always comes after this day's other kept
            // slots.
            if (dayTimeSlotDone1 != null && dayTimeSlotDone2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDone1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDone1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDone1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDone2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDone2.getClosingMinute());
                dayTimeSlotSun.add(dayTimeNew);


            } else if (dayTimeSlotDone1 != null && dayTimeSlotDone2 == null) {
                // No matching 00:00 slot on the next day: the 24:00 slot is kept unchanged, for
                // example "20:00 - 24:00".
                dayTimeSlotSun.add(dayTimeSlotDone1);

            }
            // Only the first one or two kept slots are printed. With no kept slots, as when the
            // day's only slot is 00:00-01:00, neither branch runs and openTimeSun keeps its
            // previous value.
            if (dayTimeSlotSun.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSun.toArray()[0];
                // A single slot prints as start and closing time: 11 h 30 min to 14 h 0 min gives
                // "11:30 - 14:00".
                openTimeSun = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());


            } else if (dayTimeSlotSun.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSun.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotSun.toArray()[1];
                // Two slots are joined by " | ", for example "11:00 - 14:00 | 17:30 - 22:00"; a
                // third or later kept slot is not shown.
                openTimeSun = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());


            }

        } else {
            // The closed text comes from resources, so it follows the app's locale. The same
            // string is compared at the end to decide whether the whole week is closed. getString
            // needs the fragment to be attached.
            openTimeSun = getString(R.string.store_close);
        }


        // Position 1 feeds openTimeMon and is paired with position 2 for the 00:00 search; the
        // same steps as for position 0 follow.
        DayOpeningTime dayOpeningTimeMonToy = (DayOpeningTime) dayOpeningTimes.toArray()[1];
        DayOpeningTime dayOpeningTimeMonNext = (DayOpeningTime) dayOpeningTimes.toArray()[2];
        Collection<DayTimeSlot> dayTimeSlotMonToy = dayOpeningTimeMonToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotMonNext = dayOpeningTimeMonNext.getDayTimeSlots();

        // Example for this block: slots 10:00-15:00 and 17:00-24:00, with next-day slots
        // 00:00-01:30 and 09:00-12:00. 10:00-15:00 is kept, 17:00-24:00 is held and 00:00-01:30 is
        // found, so the result is "10:00 - 15:00 | 17:00 - 1:30".
        if (!dayTimeSlotMonToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotMon = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneMon1 = null;
            DayTimeSlot dayTimeSlotDoneMon2 = null;
            for (DayTimeSlot day : dayTimeSlotMonToy) {


                // Only an exact 24:00 closing counts: a slot ending at 23:59 is treated as a
                // normal slot and is never merged.
                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotMonNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneMon2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneMon1 = day;


                } else {

                    // A 00:00 start here is dropped. It is shown only if position 0's day ends at
                    // 24:00, in which case it was already folded into openTimeSun as that day's
                    // closing time.
                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotMon.add(day);
                }

            }

            // The merged slot is a new object; the branch's own DayTimeSlot objects are left as
            // they were.
            if (dayTimeSlotDoneMon1 != null && dayTimeSlotDoneMon2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneMon1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneMon1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneMon1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneMon2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneMon2.getClosingMinute());
                dayTimeSlotMon.add(dayTimeNew);


            } else if (dayTimeSlotDoneMon1 != null && dayTimeSlotDoneMon2 == null) {
                dayTimeSlotMon.add(dayTimeSlotDoneMon1);

            }
            if (dayTimeSlotMon.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotMon.toArray()[0];
                openTimeMon = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotMon.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotMon.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotMon.toArray()[1];
                openTimeMon = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            // Closed text for openTimeMon when position 1 has no slots at all.
            openTimeMon = getString(R.string.store_close);
        }

        // Position 2 feeds openTimeTue and is paired with position 3.
        DayOpeningTime dayOpeningTimeTueToy = (DayOpeningTime) dayOpeningTimes.toArray()[2];
        DayOpeningTime dayOpeningTimeTueNext = (DayOpeningTime) dayOpeningTimes.toArray()[3];
        Collection<DayTimeSlot> dayTimeSlotTueToy = dayOpeningTimeTueToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotTueNext = dayOpeningTimeTueNext.getDayTimeSlots();

        // Example of the two-slot limit: slots 07:00-10:00, 12:00-15:00 and 18:00-24:00, with the
        // next day starting 00:00-01:00. The first two are kept, and the third is merged to
        // 18:00-1:00 and appended last. The text is "7:00 - 10:00 | 12:00 - 15:00", so the
        // overnight part does not show.
        if (!dayTimeSlotTueToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotTue = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneTue1 = null;
            DayTimeSlot dayTimeSlotDoneTue2 = null;
            for (DayTimeSlot day : dayTimeSlotTueToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotTueNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneTue2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneTue1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotTue.add(day);
                }

            }

            if (dayTimeSlotDoneTue1 != null && dayTimeSlotDoneTue2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneTue1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneTue1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneTue1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneTue2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneTue2.getClosingMinute());
                dayTimeSlotTue.add(dayTimeNew);


            } else if (dayTimeSlotDoneTue1 != null && dayTimeSlotDoneTue2 == null) {
                dayTimeSlotTue.add(dayTimeSlotDoneTue1);

            }
            if (dayTimeSlotTue.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotTue.toArray()[0];
                openTimeTue = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotTue.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotTue.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotTue.toArray()[1];
                openTimeTue = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeTue = getString(R.string.store_close);
        }


        // Position 3 feeds openTimeWeb, and later tvOpenTimeWeb; it is paired with position 4.
        DayOpeningTime dayOpeningTimeWebToy = (DayOpeningTime) dayOpeningTimes.toArray()[3];
        DayOpeningTime dayOpeningTimeWebNext = (DayOpeningTime) dayOpeningTimes.toArray()[4];
        Collection<DayTimeSlot> dayTimeSlotWebToy = dayOpeningTimeWebToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotWebNext = dayOpeningTimeWebNext.getDayTimeSlots();

        // Example with nothing printable: if this day's only slot is 00:00-04:00, it is dropped
        // and the kept list is empty, so openTimeWeb keeps whatever value an earlier run left in
        // it.
        if (!dayTimeSlotWebToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotWeb = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneWeb1 = null;
            DayTimeSlot dayTimeSlotDoneWeb2 = null;
            for (DayTimeSlot day : dayTimeSlotWebToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotWebNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneWeb2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneWeb1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotWeb.add(day);
                }

            }

            if (dayTimeSlotDoneWeb1 != null && dayTimeSlotDoneWeb2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneWeb1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneWeb1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneWeb1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneWeb2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneWeb2.getClosingMinute());
                dayTimeSlotWeb.add(dayTimeNew);


            } else if (dayTimeSlotDoneWeb1 != null && dayTimeSlotDoneWeb2 == null) {
                dayTimeSlotWeb.add(dayTimeSlotDoneWeb1);

            }
            if (dayTimeSlotWeb.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotWeb.toArray()[0];
                openTimeWeb = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotWeb.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotWeb.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotWeb.toArray()[1];
                openTimeWeb = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeWeb = getString(R.string.store_close);
        }
        // Position 4 feeds openTimeThu and is paired with position 5.
        DayOpeningTime dayOpeningTimeThuToy = (DayOpeningTime) dayOpeningTimes.toArray()[4];
        DayOpeningTime dayOpeningTimeThuNext = (DayOpeningTime) dayOpeningTimes.toArray()[5];
        Collection<DayTimeSlot> dayTimeSlotThuToy = dayOpeningTimeThuToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotThuNext = dayOpeningTimeThuNext.getDayTimeSlots();

        // Example with a whole-day slot: 00:00-24:00 today and 00:00-03:00 tomorrow. The whole-day
        // slot is held, the 00:00 start is found, and the merged text is "0:00 - 3:00".
        if (!dayTimeSlotThuToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotThu = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneThu1 = null;
            DayTimeSlot dayTimeSlotDoneThu2 = null;
            for (DayTimeSlot day : dayTimeSlotThuToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotThuNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneThu2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneThu1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotThu.add(day);
                }

            }

            if (dayTimeSlotDoneThu1 != null && dayTimeSlotDoneThu2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneThu1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneThu1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneThu1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneThu2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneThu2.getClosingMinute());
                dayTimeSlotThu.add(dayTimeNew);


            } else if (dayTimeSlotDoneThu1 != null && dayTimeSlotDoneThu2 == null) {
                dayTimeSlotThu.add(dayTimeSlotDoneThu1);

            }
            if (dayTimeSlotThu.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotThu.toArray()[0];
                openTimeThu = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotThu.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotThu.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotThu.toArray()[1];
                openTimeThu = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeThu = getString(R.string.store_close);
        }

        // Position 5 feeds openTimeFri and is paired with position 6.
        DayOpeningTime dayOpeningTimeFriToy = (DayOpeningTime) dayOpeningTimes.toArray()[5];
        DayOpeningTime dayOpeningTimeFriNext = (DayOpeningTime) dayOpeningTimes.toArray()[6];
        Collection<DayTimeSlot> dayTimeSlotFriToy = dayOpeningTimeFriToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotFriNext = dayOpeningTimeFriNext.getDayTimeSlots();

        // Example where the next day has no 00:00 slot: 16:00-24:00 today and 10:00-14:00
        // tomorrow. No match is found, dayTimeSlotDoneFri2 stays null, and the held slot is kept
        // alone as "16:00 - 24:00".
        if (!dayTimeSlotFriToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotFri = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneFri1 = null;
            DayTimeSlot dayTimeSlotDoneFri2 = null;
            for (DayTimeSlot day : dayTimeSlotFriToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotFriNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneFri2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneFri1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotFri.add(day);
                }

            }

            if (dayTimeSlotDoneFri1 != null && dayTimeSlotDoneFri2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneFri1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneFri1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneFri1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneFri2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneFri2.getClosingMinute());
                dayTimeSlotFri.add(dayTimeNew);


            } else if (dayTimeSlotDoneFri1 != null && dayTimeSlotDoneFri2 == null) {
                dayTimeSlotFri.add(dayTimeSlotDoneFri1);

            }
            if (dayTimeSlotFri.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotFri.toArray()[0];
                openTimeFri = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotFri.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotFri.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotFri.toArray()[1];
                openTimeFri = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeFri = getString(R.string.store_close);
        }

        // Position 6 feeds openTimeSat and wraps to position 0 as its next day, so an opening on
        // this day that runs past 24:00 is joined with position 0's 00:00 slot.
        DayOpeningTime dayOpeningTimeSatToy = (DayOpeningTime) dayOpeningTimes.toArray()[6];
        DayOpeningTime dayOpeningTimeSatNext = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        Collection<DayTimeSlot> dayTimeSlotSatToy = dayOpeningTimeSatToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotSatNext = dayOpeningTimeSatNext.getDayTimeSlots();

        // Example across the wrap: 22:00-24:00 on this day and 00:00-03:00 at position 0 give
        // "22:00 - 3:00". Position 0's own pass earlier dropped that 00:00-03:00 slot from
        // openTimeSun.
        if (!dayTimeSlotSatToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotSat = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneSat1 = null;
            DayTimeSlot dayTimeSlotDoneSat2 = null;
            for (DayTimeSlot day : dayTimeSlotSatToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotSatNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneSat2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneSat1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotSat.add(day);
                }

            }

            if (dayTimeSlotDoneSat1 != null && dayTimeSlotDoneSat2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneSat1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneSat1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneSat1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneSat2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneSat2.getClosingMinute());
                dayTimeSlotSat.add(dayTimeNew);


            } else if (dayTimeSlotDoneSat1 != null && dayTimeSlotDoneSat2 == null) {
                dayTimeSlotSat.add(dayTimeSlotDoneSat1);

            }
            if (dayTimeSlotSat.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSat.toArray()[0];
                openTimeSat = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotSat.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSat.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotSat.toArray()[1];
                openTimeSat = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeSat = getString(R.string.store_close);
        }
        // The tab counts as closed only if all seven strings equal the closed text, and the &&
        // chain stops at the first mismatch. A day that kept an older string counts as open.
        if (openTimeMon.equals(getString(R.string.store_close)) && openTimeTue.equals(getString(R.string.store_close))
                && openTimeWeb.equals(getString(R.string.store_close)) && openTimeThu.equals(getString(R.string.store_close))
                && openTimeFri.equals(getString(R.string.store_close)) && openTimeSat.equals(getString(R.string.store_close))
                && openTimeSun.equals(getString(R.string.store_close))) {
            // When the week is closed, only this tab is hidden; the seven cells and the other tabs
            // keep what an earlier builder set.
            tvDelivery.setVisibility(View.GONE);
        } else {
            // This tab gets the enabled background and white text, and the other three return to
            // the plain background and tab_color_default, so exactly one tab looks selected after
            // any successful run.
            tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time_enable);
            tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCurbSide.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCatering.setBackgroundResource(R.drawable.border_tv_open_time);
            tvDelivery.setTextColor(getResources().getColor(R.color.white));
            tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCurbSide.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCatering.setTextColor(getResources().getColor(R.color.tab_color_default));
            // The cells are filled in a fixed order from the seven strings, with tvOpenTimeWeb
            // taking openTimeWeb. The strings are pushed only here, so a closed week leaves the
            // cells as they were.
            tvOpenTimeMon.setText(openTimeMon);
            tvOpenTimeTue.setText(openTimeTue);
            tvOpenTimeWeb.setText(openTimeWeb);
            tvOpenTimeThu.setText(openTimeThu);
            tvOpenTimeFri.setText(openTimeFri);
            tvOpenTimeSat.setText(openTimeSat);
            tvOpenTimeSun.setText(openTimeSun);
        }


    }

    /**
     * Builds the COLLECTION hours table with the same position-to-day pairing, overnight merging,
     * two-slot limit and closed check as the delivery builder; only the filter string and the tab
     * it hides or highlights differ. It needs at least seven COLLECTION entries and writes the
     * shared openTime fields.
     */
    private void getOpenTimeCollection() {
        final NumberFormat formatTime = new DecimalFormat("00");
        Collection<DayOpeningTime> dayOpeningTimes = new LinkedList<>();
        for (DayOpeningTime day : this.branch.getDayOpeningTimes()) {
            // Exact, case-sensitive match on the order type; entries of other types are skipped,
            // so the seven positions count only COLLECTION entries.
            if (day.getOrderType().equals("COLLECTION")) {
                dayOpeningTimes.add(day);
            }
        }
        // Collection positions 0 and 1: the day that feeds openTimeSun and its following day.
        DayOpeningTime dayOpeningTimeSunToy = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        DayOpeningTime dayOpeningTimeSunNext = (DayOpeningTime) dayOpeningTimes.toArray()[1];
        Collection<DayTimeSlot> dayTimeSlotSunToy = dayOpeningTimeSunToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotSunNext = dayOpeningTimeSunNext.getDayTimeSlots();
        if (!dayTimeSlotSunToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotSun = new LinkedList<>();
            DayTimeSlot dayTimeSlotDone1 = null;
            DayTimeSlot dayTimeSlotDone2 = null;
            for (DayTimeSlot day : dayTimeSlotSunToy) {

                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    // Example: 19:00-24:00 today, with next-day slots 00:00-00:30 and then
                    // 00:00-01:00. Both match the search, and the later one, 00:00-01:00, is used,
                    // giving "19:00 - 1:00".
                    for (DayTimeSlot dayNext : dayTimeSlotSunNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDone2 = dayNext;
                        }

                    }
                    dayTimeSlotDone1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotSun.add(day);
                }

            }

            if (dayTimeSlotDone1 != null && dayTimeSlotDone2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDone1.getDayOpeningTimeId());
                // The merged slot takes today's opening-time id; only its start, closing and id
                // are set.
                dayTimeNew.setStartHour(dayTimeSlotDone1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDone1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDone2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDone2.getClosingMinute());
                dayTimeSlotSun.add(dayTimeNew);


            } else if (dayTimeSlotDone1 != null && dayTimeSlotDone2 == null) {
                dayTimeSlotSun.add(dayTimeSlotDone1);

            }
            if (dayTimeSlotSun.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSun.toArray()[0];
                // Minutes 0 and 45 format as "00" and "45", so 8 h 0 min to 12 h 45 min prints
                // "8:00 - 12:45".
                openTimeSun = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());


            } else if (dayTimeSlotSun.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSun.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotSun.toArray()[1];
                openTimeSun = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());


            }

        } else {
            openTimeSun = getString(R.string.store_close);
        }


        // Position 1 feeds openTimeMon for collection and is paired with position 2.
        DayOpeningTime dayOpeningTimeMonToy = (DayOpeningTime) dayOpeningTimes.toArray()[1];
        DayOpeningTime dayOpeningTimeMonNext = (DayOpeningTime) dayOpeningTimes.toArray()[2];
        Collection<DayTimeSlot> dayTimeSlotMonToy = dayOpeningTimeMonToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotMonNext = dayOpeningTimeMonNext.getDayTimeSlots();

        // Example: slots 06:00-09:00 and 16:00-20:00, with no 24:00 closing. Both are kept in
        // input order and nothing is merged, so openTimeMon becomes "6:00 - 9:00 | 16:00 - 20:00".
        if (!dayTimeSlotMonToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotMon = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneMon1 = null;
            DayTimeSlot dayTimeSlotDoneMon2 = null;
            for (DayTimeSlot day : dayTimeSlotMonToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotMonNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneMon2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneMon1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotMon.add(day);
                }

            }

            if (dayTimeSlotDoneMon1 != null && dayTimeSlotDoneMon2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneMon1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneMon1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneMon1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneMon2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneMon2.getClosingMinute());
                dayTimeSlotMon.add(dayTimeNew);


            } else if (dayTimeSlotDoneMon1 != null && dayTimeSlotDoneMon2 == null) {
                dayTimeSlotMon.add(dayTimeSlotDoneMon1);

            }
            if (dayTimeSlotMon.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotMon.toArray()[0];
                openTimeMon = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotMon.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotMon.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotMon.toArray()[1];
                openTimeMon = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeMon = getString(R.string.store_close);
        }

        // Position 2 feeds openTimeTue and is paired with position 3.
        DayOpeningTime dayOpeningTimeTueToy = (DayOpeningTime) dayOpeningTimes.toArray()[2];
        DayOpeningTime dayOpeningTimeTueNext = (DayOpeningTime) dayOpeningTimes.toArray()[3];
        Collection<DayTimeSlot> dayTimeSlotTueToy = dayOpeningTimeTueToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotTueNext = dayOpeningTimeTueNext.getDayTimeSlots();

        // Nothing sorts the slots: if they arrive as 18:00-22:00 and then 08:00-11:00, they print
        // in that order, as "18:00 - 22:00 | 8:00 - 11:00".
        if (!dayTimeSlotTueToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotTue = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneTue1 = null;
            DayTimeSlot dayTimeSlotDoneTue2 = null;
            for (DayTimeSlot day : dayTimeSlotTueToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotTueNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneTue2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneTue1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotTue.add(day);
                }

            }

            if (dayTimeSlotDoneTue1 != null && dayTimeSlotDoneTue2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneTue1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneTue1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneTue1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneTue2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneTue2.getClosingMinute());
                dayTimeSlotTue.add(dayTimeNew);


            } else if (dayTimeSlotDoneTue1 != null && dayTimeSlotDoneTue2 == null) {
                dayTimeSlotTue.add(dayTimeSlotDoneTue1);

            }
            if (dayTimeSlotTue.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotTue.toArray()[0];
                openTimeTue = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotTue.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotTue.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotTue.toArray()[1];
                openTimeTue = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeTue = getString(R.string.store_close);
        }


        // Position 3 feeds openTimeWeb and is paired with position 4.
        DayOpeningTime dayOpeningTimeWebToy = (DayOpeningTime) dayOpeningTimes.toArray()[3];
        DayOpeningTime dayOpeningTimeWebNext = (DayOpeningTime) dayOpeningTimes.toArray()[4];
        Collection<DayTimeSlot> dayTimeSlotWebToy = dayOpeningTimeWebToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotWebNext = dayOpeningTimeWebNext.getDayTimeSlots();

        // Example: a single slot 09:15-17:45 prints "9:15 - 17:45".
        if (!dayTimeSlotWebToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotWeb = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneWeb1 = null;
            DayTimeSlot dayTimeSlotDoneWeb2 = null;
            for (DayTimeSlot day : dayTimeSlotWebToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotWebNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneWeb2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneWeb1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotWeb.add(day);
                }

            }

            if (dayTimeSlotDoneWeb1 != null && dayTimeSlotDoneWeb2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneWeb1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneWeb1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneWeb1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneWeb2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneWeb2.getClosingMinute());
                dayTimeSlotWeb.add(dayTimeNew);


            } else if (dayTimeSlotDoneWeb1 != null && dayTimeSlotDoneWeb2 == null) {
                dayTimeSlotWeb.add(dayTimeSlotDoneWeb1);

            }
            if (dayTimeSlotWeb.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotWeb.toArray()[0];
                openTimeWeb = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotWeb.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotWeb.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotWeb.toArray()[1];
                openTimeWeb = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeWeb = getString(R.string.store_close);
        }
        // Position 4 feeds openTimeThu and is paired with position 5.
        DayOpeningTime dayOpeningTimeThuToy = (DayOpeningTime) dayOpeningTimes.toArray()[4];
        DayOpeningTime dayOpeningTimeThuNext = (DayOpeningTime) dayOpeningTimes.toArray()[5];
        Collection<DayTimeSlot> dayTimeSlotThuToy = dayOpeningTimeThuToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotThuNext = dayOpeningTimeThuNext.getDayTimeSlots();

        // Example: this day ends with 21:00-24:00 and the next day has no slots. The inner search
        // finds nothing, so the text is "21:00 - 24:00".
        if (!dayTimeSlotThuToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotThu = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneThu1 = null;
            DayTimeSlot dayTimeSlotDoneThu2 = null;
            for (DayTimeSlot day : dayTimeSlotThuToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotThuNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneThu2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneThu1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotThu.add(day);
                }

            }

            if (dayTimeSlotDoneThu1 != null && dayTimeSlotDoneThu2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneThu1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneThu1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneThu1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneThu2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneThu2.getClosingMinute());
                dayTimeSlotThu.add(dayTimeNew);


            } else if (dayTimeSlotDoneThu1 != null && dayTimeSlotDoneThu2 == null) {
                dayTimeSlotThu.add(dayTimeSlotDoneThu1);

            }
            if (dayTimeSlotThu.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotThu.toArray()[0];
                openTimeThu = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotThu.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotThu.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotThu.toArray()[1];
                openTimeThu = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeThu = getString(R.string.store_close);
        }

        // Position 5 feeds openTimeFri and is paired with position 6.
        DayOpeningTime dayOpeningTimeFriToy = (DayOpeningTime) dayOpeningTimes.toArray()[5];
        DayOpeningTime dayOpeningTimeFriNext = (DayOpeningTime) dayOpeningTimes.toArray()[6];
        Collection<DayTimeSlot> dayTimeSlotFriToy = dayOpeningTimeFriToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotFriNext = dayOpeningTimeFriNext.getDayTimeSlots();

        // Example: two 24:00 slots, 12:00-24:00 and then 20:00-24:00, with a next-day 00:00-02:00
        // slot. The second overwrites the first as dayTimeSlotDoneFri1, so the text is only "20:00
        // - 2:00".
        if (!dayTimeSlotFriToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotFri = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneFri1 = null;
            DayTimeSlot dayTimeSlotDoneFri2 = null;
            for (DayTimeSlot day : dayTimeSlotFriToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotFriNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneFri2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneFri1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotFri.add(day);
                }

            }

            if (dayTimeSlotDoneFri1 != null && dayTimeSlotDoneFri2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneFri1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneFri1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneFri1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneFri2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneFri2.getClosingMinute());
                dayTimeSlotFri.add(dayTimeNew);


            } else if (dayTimeSlotDoneFri1 != null && dayTimeSlotDoneFri2 == null) {
                dayTimeSlotFri.add(dayTimeSlotDoneFri1);

            }
            if (dayTimeSlotFri.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotFri.toArray()[0];
                openTimeFri = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotFri.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotFri.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotFri.toArray()[1];
                openTimeFri = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeFri = getString(R.string.store_close);
        }

        // Position 6 feeds openTimeSat and wraps to position 0 for its next day.
        DayOpeningTime dayOpeningTimeSatToy = (DayOpeningTime) dayOpeningTimes.toArray()[6];
        DayOpeningTime dayOpeningTimeSatNext = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        Collection<DayTimeSlot> dayTimeSlotSatToy = dayOpeningTimeSatToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotSatNext = dayOpeningTimeSatNext.getDayTimeSlots();

        // Wrap example: slots 11:00-15:00 and 23:00-24:00 here, with 00:00-01:00 at position 0,
        // give "11:00 - 15:00 | 23:00 - 1:00".
        if (!dayTimeSlotSatToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotSat = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneSat1 = null;
            DayTimeSlot dayTimeSlotDoneSat2 = null;
            for (DayTimeSlot day : dayTimeSlotSatToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotSatNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneSat2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneSat1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotSat.add(day);
                }

            }

            if (dayTimeSlotDoneSat1 != null && dayTimeSlotDoneSat2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneSat1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneSat1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneSat1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneSat2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneSat2.getClosingMinute());
                dayTimeSlotSat.add(dayTimeNew);


            } else if (dayTimeSlotDoneSat1 != null && dayTimeSlotDoneSat2 == null) {
                dayTimeSlotSat.add(dayTimeSlotDoneSat1);

            }
            if (dayTimeSlotSat.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSat.toArray()[0];
                openTimeSat = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotSat.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSat.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotSat.toArray()[1];
                openTimeSat = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeSat = getString(R.string.store_close);
        }
        // Same all-closed test as in the delivery builder, applied to the strings just built from
        // COLLECTION entries.
        if (openTimeMon.equals(getString(R.string.store_close)) && openTimeTue.equals(getString(R.string.store_close))
                && openTimeWeb.equals(getString(R.string.store_close)) && openTimeThu.equals(getString(R.string.store_close))
                && openTimeFri.equals(getString(R.string.store_close)) && openTimeSat.equals(getString(R.string.store_close))
                && openTimeSun.equals(getString(R.string.store_close))) {
            // Hides only the collection tab. In onCreateView the delivery builder can still run
            // after this and fill the table.
            tvCollection.setVisibility(View.GONE);
        } else {
            tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time);
            // The collection tab becomes the highlighted one, and the delivery tab goes back to
            // plain even if delivery's hours were showing before the tap.
            tvCollection.setBackgroundResource(R.drawable.border_tv_open_time_enable);
            tvCurbSide.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCatering.setBackgroundResource(R.drawable.border_tv_open_time);
            tvDelivery.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCollection.setTextColor(getResources().getColor(R.color.white));
            tvCurbSide.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCatering.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvOpenTimeMon.setText(openTimeMon);
            tvOpenTimeTue.setText(openTimeTue);
            tvOpenTimeWeb.setText(openTimeWeb);
            tvOpenTimeThu.setText(openTimeThu);
            tvOpenTimeFri.setText(openTimeFri);
            tvOpenTimeSat.setText(openTimeSat);
            tvOpenTimeSun.setText(openTimeSun);
        }


    }

    /**
     * Builds the CURB-SIDE hours table with the same steps as the other builders and needs at
     * least seven CURB-SIDE entries. onCreateView runs it first, so its table stays only if
     * catering, collection and delivery all find closed weeks or are absent.
     */
    private void getOpenTimeCurbSide() {
        final NumberFormat formatTime = new DecimalFormat("00");
        Collection<DayOpeningTime> dayOpeningTimes = new LinkedList<>();
        for (DayOpeningTime day : this.branch.getDayOpeningTimes()) {
            // The filter string includes the hyphen and must match exactly.
            if (day.getOrderType().equals("CURB-SIDE")) {
                dayOpeningTimes.add(day);
            }
        }
        // Curb-side positions 0 and 1: the day that feeds openTimeSun and its following day.
        DayOpeningTime dayOpeningTimeSunToy = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        DayOpeningTime dayOpeningTimeSunNext = (DayOpeningTime) dayOpeningTimes.toArray()[1];
        Collection<DayTimeSlot> dayTimeSlotSunToy = dayOpeningTimeSunToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotSunNext = dayOpeningTimeSunNext.getDayTimeSlots();
        // Example: if position 0 has no slots, openTimeSun becomes the closed text regardless of
        // what position 6 holds.
        if (!dayTimeSlotSunToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotSun = new LinkedList<>();
            DayTimeSlot dayTimeSlotDone1 = null;
            DayTimeSlot dayTimeSlotDone2 = null;
            for (DayTimeSlot day : dayTimeSlotSunToy) {

                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotSunNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDone2 = dayNext;
                        }

                    }
                    dayTimeSlotDone1 = day;


                } else {

                    // Example: slots 00:00-06:00 and 12:00-18:00 keep only 12:00-18:00, so
                    // openTimeSun reads "12:00 - 18:00"; the early slot is dropped even when the
                    // day before ended at 22:00.
                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotSun.add(day);
                }

            }

            if (dayTimeSlotDone1 != null && dayTimeSlotDone2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDone1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDone1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDone1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDone2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDone2.getClosingMinute());
                dayTimeSlotSun.add(dayTimeNew);


            } else if (dayTimeSlotDone1 != null && dayTimeSlotDone2 == null) {
                dayTimeSlotSun.add(dayTimeSlotDone1);

            }
            if (dayTimeSlotSun.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSun.toArray()[0];
                openTimeSun = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());


            } else if (dayTimeSlotSun.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSun.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotSun.toArray()[1];
                openTimeSun = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());


            }

        } else {
            openTimeSun = getString(R.string.store_close);
        }


        // Position 1 feeds openTimeMon and is paired with position 2.
        DayOpeningTime dayOpeningTimeMonToy = (DayOpeningTime) dayOpeningTimes.toArray()[1];
        DayOpeningTime dayOpeningTimeMonNext = (DayOpeningTime) dayOpeningTimes.toArray()[2];
        Collection<DayTimeSlot> dayTimeSlotMonToy = dayOpeningTimeMonToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotMonNext = dayOpeningTimeMonNext.getDayTimeSlots();

        if (!dayTimeSlotMonToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotMon = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneMon1 = null;
            DayTimeSlot dayTimeSlotDoneMon2 = null;
            for (DayTimeSlot day : dayTimeSlotMonToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotMonNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneMon2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneMon1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotMon.add(day);
                }

            }

            if (dayTimeSlotDoneMon1 != null && dayTimeSlotDoneMon2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneMon1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneMon1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneMon1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneMon2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneMon2.getClosingMinute());
                dayTimeSlotMon.add(dayTimeNew);


            } else if (dayTimeSlotDoneMon1 != null && dayTimeSlotDoneMon2 == null) {
                dayTimeSlotMon.add(dayTimeSlotDoneMon1);

            }
            if (dayTimeSlotMon.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotMon.toArray()[0];
                openTimeMon = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotMon.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotMon.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotMon.toArray()[1];
                openTimeMon = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeMon = getString(R.string.store_close);
        }

        // Position 2 feeds openTimeTue and is paired with position 3.
        DayOpeningTime dayOpeningTimeTueToy = (DayOpeningTime) dayOpeningTimes.toArray()[2];
        DayOpeningTime dayOpeningTimeTueNext = (DayOpeningTime) dayOpeningTimes.toArray()[3];
        Collection<DayTimeSlot> dayTimeSlotTueToy = dayOpeningTimeTueToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotTueNext = dayOpeningTimeTueNext.getDayTimeSlots();

        if (!dayTimeSlotTueToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotTue = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneTue1 = null;
            DayTimeSlot dayTimeSlotDoneTue2 = null;
            for (DayTimeSlot day : dayTimeSlotTueToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotTueNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneTue2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneTue1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotTue.add(day);
                }

            }

            if (dayTimeSlotDoneTue1 != null && dayTimeSlotDoneTue2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneTue1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneTue1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneTue1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneTue2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneTue2.getClosingMinute());
                dayTimeSlotTue.add(dayTimeNew);


            } else if (dayTimeSlotDoneTue1 != null && dayTimeSlotDoneTue2 == null) {
                dayTimeSlotTue.add(dayTimeSlotDoneTue1);

            }
            if (dayTimeSlotTue.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotTue.toArray()[0];
                openTimeTue = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotTue.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotTue.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotTue.toArray()[1];
                openTimeTue = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeTue = getString(R.string.store_close);
        }


        // Position 3 feeds openTimeWeb and is paired with position 4.
        DayOpeningTime dayOpeningTimeWebToy = (DayOpeningTime) dayOpeningTimes.toArray()[3];
        DayOpeningTime dayOpeningTimeWebNext = (DayOpeningTime) dayOpeningTimes.toArray()[4];
        Collection<DayTimeSlot> dayTimeSlotWebToy = dayOpeningTimeWebToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotWebNext = dayOpeningTimeWebNext.getDayTimeSlots();

        if (!dayTimeSlotWebToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotWeb = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneWeb1 = null;
            DayTimeSlot dayTimeSlotDoneWeb2 = null;
            for (DayTimeSlot day : dayTimeSlotWebToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotWebNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneWeb2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneWeb1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotWeb.add(day);
                }

            }

            if (dayTimeSlotDoneWeb1 != null && dayTimeSlotDoneWeb2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneWeb1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneWeb1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneWeb1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneWeb2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneWeb2.getClosingMinute());
                dayTimeSlotWeb.add(dayTimeNew);


            } else if (dayTimeSlotDoneWeb1 != null && dayTimeSlotDoneWeb2 == null) {
                dayTimeSlotWeb.add(dayTimeSlotDoneWeb1);

            }
            if (dayTimeSlotWeb.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotWeb.toArray()[0];
                openTimeWeb = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotWeb.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotWeb.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotWeb.toArray()[1];
                openTimeWeb = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeWeb = getString(R.string.store_close);
        }
        // Position 4 feeds openTimeThu and is paired with position 5.
        DayOpeningTime dayOpeningTimeThuToy = (DayOpeningTime) dayOpeningTimes.toArray()[4];
        DayOpeningTime dayOpeningTimeThuNext = (DayOpeningTime) dayOpeningTimes.toArray()[5];
        Collection<DayTimeSlot> dayTimeSlotThuToy = dayOpeningTimeThuToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotThuNext = dayOpeningTimeThuNext.getDayTimeSlots();

        if (!dayTimeSlotThuToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotThu = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneThu1 = null;
            DayTimeSlot dayTimeSlotDoneThu2 = null;
            for (DayTimeSlot day : dayTimeSlotThuToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotThuNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneThu2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneThu1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotThu.add(day);
                }

            }

            if (dayTimeSlotDoneThu1 != null && dayTimeSlotDoneThu2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneThu1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneThu1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneThu1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneThu2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneThu2.getClosingMinute());
                dayTimeSlotThu.add(dayTimeNew);


            } else if (dayTimeSlotDoneThu1 != null && dayTimeSlotDoneThu2 == null) {
                dayTimeSlotThu.add(dayTimeSlotDoneThu1);

            }
            if (dayTimeSlotThu.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotThu.toArray()[0];
                openTimeThu = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotThu.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotThu.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotThu.toArray()[1];
                openTimeThu = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeThu = getString(R.string.store_close);
        }

        // Position 5 feeds openTimeFri and is paired with position 6.
        DayOpeningTime dayOpeningTimeFriToy = (DayOpeningTime) dayOpeningTimes.toArray()[5];
        DayOpeningTime dayOpeningTimeFriNext = (DayOpeningTime) dayOpeningTimes.toArray()[6];
        Collection<DayTimeSlot> dayTimeSlotFriToy = dayOpeningTimeFriToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotFriNext = dayOpeningTimeFriNext.getDayTimeSlots();

        if (!dayTimeSlotFriToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotFri = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneFri1 = null;
            DayTimeSlot dayTimeSlotDoneFri2 = null;
            for (DayTimeSlot day : dayTimeSlotFriToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotFriNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneFri2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneFri1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotFri.add(day);
                }

            }

            if (dayTimeSlotDoneFri1 != null && dayTimeSlotDoneFri2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneFri1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneFri1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneFri1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneFri2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneFri2.getClosingMinute());
                dayTimeSlotFri.add(dayTimeNew);


            } else if (dayTimeSlotDoneFri1 != null && dayTimeSlotDoneFri2 == null) {
                dayTimeSlotFri.add(dayTimeSlotDoneFri1);

            }
            if (dayTimeSlotFri.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotFri.toArray()[0];
                openTimeFri = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotFri.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotFri.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotFri.toArray()[1];
                openTimeFri = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeFri = getString(R.string.store_close);
        }

        // Position 6 feeds openTimeSat and wraps to position 0 as its next day.
        DayOpeningTime dayOpeningTimeSatToy = (DayOpeningTime) dayOpeningTimes.toArray()[6];
        DayOpeningTime dayOpeningTimeSatNext = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        Collection<DayTimeSlot> dayTimeSlotSatToy = dayOpeningTimeSatToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotSatNext = dayOpeningTimeSatNext.getDayTimeSlots();

        if (!dayTimeSlotSatToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotSat = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneSat1 = null;
            DayTimeSlot dayTimeSlotDoneSat2 = null;
            for (DayTimeSlot day : dayTimeSlotSatToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotSatNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneSat2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneSat1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotSat.add(day);
                }

            }

            if (dayTimeSlotDoneSat1 != null && dayTimeSlotDoneSat2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneSat1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneSat1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneSat1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneSat2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneSat2.getClosingMinute());
                dayTimeSlotSat.add(dayTimeNew);


            } else if (dayTimeSlotDoneSat1 != null && dayTimeSlotDoneSat2 == null) {
                dayTimeSlotSat.add(dayTimeSlotDoneSat1);

            }
            if (dayTimeSlotSat.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSat.toArray()[0];
                openTimeSat = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotSat.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSat.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotSat.toArray()[1];
                openTimeSat = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeSat = getString(R.string.store_close);
        }
        // All-closed test for the curb-side strings; any day that is not the closed text keeps the
        // tab.
        if (openTimeMon.equals(getString(R.string.store_close)) && openTimeTue.equals(getString(R.string.store_close))
                && openTimeWeb.equals(getString(R.string.store_close)) && openTimeThu.equals(getString(R.string.store_close))
                && openTimeFri.equals(getString(R.string.store_close)) && openTimeSat.equals(getString(R.string.store_close))
                && openTimeSun.equals(getString(R.string.store_close))) {
            // Hides only the curb-side tab; the table and the other tabs are untouched.
            tvCurbSide.setVisibility(View.GONE);
        } else {
            tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
            // The curb-side tab takes the enabled background and white text, and the other three
            // are reset to plain.
            tvCurbSide.setBackgroundResource(R.drawable.border_tv_open_time_enable);
            tvCatering.setBackgroundResource(R.drawable.border_tv_open_time);
            tvDelivery.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCurbSide.setTextColor(getResources().getColor(R.color.white));
            tvCatering.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvOpenTimeMon.setText(openTimeMon);
            tvOpenTimeTue.setText(openTimeTue);
            tvOpenTimeWeb.setText(openTimeWeb);
            tvOpenTimeThu.setText(openTimeThu);
            tvOpenTimeFri.setText(openTimeFri);
            tvOpenTimeSat.setText(openTimeSat);
            tvOpenTimeSun.setText(openTimeSun);
        }


    }

    /**
     * Builds the CATERING hours table with the same steps as the other builders and needs at least
     * seven CATERING entries. In onCreateView it runs second, after curb-side and before
     * collection and delivery.
     */
    private void getOpenTimeCatering() {
        final NumberFormat formatTime = new DecimalFormat("00");
        Collection<DayOpeningTime> dayOpeningTimes = new LinkedList<>();
        for (DayOpeningTime day : this.branch.getDayOpeningTimes()) {
            // Only entries whose order type is exactly CATERING count toward the seven positions.
            if (day.getOrderType().equals("CATERING")) {
                dayOpeningTimes.add(day);
            }
        }
        // Catering positions 0 and 1: the day that feeds openTimeSun and its following day.
        DayOpeningTime dayOpeningTimeSunToy = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        DayOpeningTime dayOpeningTimeSunNext = (DayOpeningTime) dayOpeningTimes.toArray()[1];
        Collection<DayTimeSlot> dayTimeSlotSunToy = dayOpeningTimeSunToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotSunNext = dayOpeningTimeSunNext.getDayTimeSlots();
        if (!dayTimeSlotSunToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotSun = new LinkedList<>();
            DayTimeSlot dayTimeSlotDone1 = null;
            DayTimeSlot dayTimeSlotDone2 = null;
            for (DayTimeSlot day : dayTimeSlotSunToy) {

                // Example: a single 00:00-24:00 slot whose next day has no 00:00 start is held and
                // then kept alone, printing "0:00 - 24:00".
                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotSunNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDone2 = dayNext;
                        }

                    }
                    dayTimeSlotDone1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotSun.add(day);
                }

            }

            if (dayTimeSlotDone1 != null && dayTimeSlotDone2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDone1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDone1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDone1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDone2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDone2.getClosingMinute());
                dayTimeSlotSun.add(dayTimeNew);


            } else if (dayTimeSlotDone1 != null && dayTimeSlotDone2 == null) {
                dayTimeSlotSun.add(dayTimeSlotDone1);

            }
            if (dayTimeSlotSun.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSun.toArray()[0];
                openTimeSun = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());


            } else if (dayTimeSlotSun.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSun.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotSun.toArray()[1];
                openTimeSun = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());


            }

        } else {
            openTimeSun = getString(R.string.store_close);
        }


        // Position 1 feeds openTimeMon and is paired with position 2.
        DayOpeningTime dayOpeningTimeMonToy = (DayOpeningTime) dayOpeningTimes.toArray()[1];
        DayOpeningTime dayOpeningTimeMonNext = (DayOpeningTime) dayOpeningTimes.toArray()[2];
        Collection<DayTimeSlot> dayTimeSlotMonToy = dayOpeningTimeMonToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotMonNext = dayOpeningTimeMonNext.getDayTimeSlots();

        if (!dayTimeSlotMonToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotMon = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneMon1 = null;
            DayTimeSlot dayTimeSlotDoneMon2 = null;
            for (DayTimeSlot day : dayTimeSlotMonToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotMonNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneMon2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneMon1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotMon.add(day);
                }

            }

            if (dayTimeSlotDoneMon1 != null && dayTimeSlotDoneMon2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneMon1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneMon1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneMon1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneMon2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneMon2.getClosingMinute());
                dayTimeSlotMon.add(dayTimeNew);


            } else if (dayTimeSlotDoneMon1 != null && dayTimeSlotDoneMon2 == null) {
                dayTimeSlotMon.add(dayTimeSlotDoneMon1);

            }
            if (dayTimeSlotMon.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotMon.toArray()[0];
                openTimeMon = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotMon.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotMon.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotMon.toArray()[1];
                openTimeMon = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeMon = getString(R.string.store_close);
        }

        // Position 2 feeds openTimeTue and is paired with position 3.
        DayOpeningTime dayOpeningTimeTueToy = (DayOpeningTime) dayOpeningTimes.toArray()[2];
        DayOpeningTime dayOpeningTimeTueNext = (DayOpeningTime) dayOpeningTimes.toArray()[3];
        Collection<DayTimeSlot> dayTimeSlotTueToy = dayOpeningTimeTueToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotTueNext = dayOpeningTimeTueNext.getDayTimeSlots();

        if (!dayTimeSlotTueToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotTue = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneTue1 = null;
            DayTimeSlot dayTimeSlotDoneTue2 = null;
            for (DayTimeSlot day : dayTimeSlotTueToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotTueNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneTue2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneTue1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotTue.add(day);
                }

            }

            if (dayTimeSlotDoneTue1 != null && dayTimeSlotDoneTue2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneTue1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneTue1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneTue1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneTue2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneTue2.getClosingMinute());
                dayTimeSlotTue.add(dayTimeNew);


            } else if (dayTimeSlotDoneTue1 != null && dayTimeSlotDoneTue2 == null) {
                dayTimeSlotTue.add(dayTimeSlotDoneTue1);

            }
            if (dayTimeSlotTue.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotTue.toArray()[0];
                openTimeTue = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotTue.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotTue.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotTue.toArray()[1];
                openTimeTue = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeTue = getString(R.string.store_close);
        }


        // Position 3 feeds openTimeWeb and is paired with position 4.
        DayOpeningTime dayOpeningTimeWebToy = (DayOpeningTime) dayOpeningTimes.toArray()[3];
        DayOpeningTime dayOpeningTimeWebNext = (DayOpeningTime) dayOpeningTimes.toArray()[4];
        Collection<DayTimeSlot> dayTimeSlotWebToy = dayOpeningTimeWebToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotWebNext = dayOpeningTimeWebNext.getDayTimeSlots();

        if (!dayTimeSlotWebToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotWeb = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneWeb1 = null;
            DayTimeSlot dayTimeSlotDoneWeb2 = null;
            for (DayTimeSlot day : dayTimeSlotWebToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotWebNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneWeb2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneWeb1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotWeb.add(day);
                }

            }

            if (dayTimeSlotDoneWeb1 != null && dayTimeSlotDoneWeb2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneWeb1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneWeb1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneWeb1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneWeb2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneWeb2.getClosingMinute());
                dayTimeSlotWeb.add(dayTimeNew);


            } else if (dayTimeSlotDoneWeb1 != null && dayTimeSlotDoneWeb2 == null) {
                dayTimeSlotWeb.add(dayTimeSlotDoneWeb1);

            }
            if (dayTimeSlotWeb.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotWeb.toArray()[0];
                openTimeWeb = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotWeb.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotWeb.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotWeb.toArray()[1];
                openTimeWeb = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeWeb = getString(R.string.store_close);
        }
        // Position 4 feeds openTimeThu and is paired with position 5.
        DayOpeningTime dayOpeningTimeThuToy = (DayOpeningTime) dayOpeningTimes.toArray()[4];
        DayOpeningTime dayOpeningTimeThuNext = (DayOpeningTime) dayOpeningTimes.toArray()[5];
        Collection<DayTimeSlot> dayTimeSlotThuToy = dayOpeningTimeThuToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotThuNext = dayOpeningTimeThuNext.getDayTimeSlots();

        if (!dayTimeSlotThuToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotThu = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneThu1 = null;
            DayTimeSlot dayTimeSlotDoneThu2 = null;
            for (DayTimeSlot day : dayTimeSlotThuToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotThuNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneThu2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneThu1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotThu.add(day);
                }

            }

            if (dayTimeSlotDoneThu1 != null && dayTimeSlotDoneThu2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneThu1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneThu1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneThu1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneThu2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneThu2.getClosingMinute());
                dayTimeSlotThu.add(dayTimeNew);


            } else if (dayTimeSlotDoneThu1 != null && dayTimeSlotDoneThu2 == null) {
                dayTimeSlotThu.add(dayTimeSlotDoneThu1);

            }
            if (dayTimeSlotThu.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotThu.toArray()[0];
                openTimeThu = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotThu.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotThu.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotThu.toArray()[1];
                openTimeThu = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeThu = getString(R.string.store_close);
        }

        // Position 5 feeds openTimeFri and is paired with position 6.
        DayOpeningTime dayOpeningTimeFriToy = (DayOpeningTime) dayOpeningTimes.toArray()[5];
        DayOpeningTime dayOpeningTimeFriNext = (DayOpeningTime) dayOpeningTimes.toArray()[6];
        Collection<DayTimeSlot> dayTimeSlotFriToy = dayOpeningTimeFriToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotFriNext = dayOpeningTimeFriNext.getDayTimeSlots();

        if (!dayTimeSlotFriToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotFri = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneFri1 = null;
            DayTimeSlot dayTimeSlotDoneFri2 = null;
            for (DayTimeSlot day : dayTimeSlotFriToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotFriNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneFri2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneFri1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotFri.add(day);
                }

            }

            if (dayTimeSlotDoneFri1 != null && dayTimeSlotDoneFri2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneFri1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneFri1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneFri1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneFri2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneFri2.getClosingMinute());
                dayTimeSlotFri.add(dayTimeNew);


            } else if (dayTimeSlotDoneFri1 != null && dayTimeSlotDoneFri2 == null) {
                dayTimeSlotFri.add(dayTimeSlotDoneFri1);

            }
            if (dayTimeSlotFri.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotFri.toArray()[0];
                openTimeFri = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotFri.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotFri.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotFri.toArray()[1];
                openTimeFri = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeFri = getString(R.string.store_close);
        }

        // Position 6 feeds openTimeSat and wraps to position 0, so a late opening here can close
        // on position 0's 00:00 slot.
        DayOpeningTime dayOpeningTimeSatToy = (DayOpeningTime) dayOpeningTimes.toArray()[6];
        DayOpeningTime dayOpeningTimeSatNext = (DayOpeningTime) dayOpeningTimes.toArray()[0];
        Collection<DayTimeSlot> dayTimeSlotSatToy = dayOpeningTimeSatToy.getDayTimeSlots();
        Collection<DayTimeSlot> dayTimeSlotSatNext = dayOpeningTimeSatNext.getDayTimeSlots();

        if (!dayTimeSlotSatToy.isEmpty()) {

            Collection<DayTimeSlot> dayTimeSlotSat = new LinkedList<>();
            DayTimeSlot dayTimeSlotDoneSat1 = null;
            DayTimeSlot dayTimeSlotDoneSat2 = null;
            for (DayTimeSlot day : dayTimeSlotSatToy) {


                if (day.getClosingHour() == 24 && day.getClosingMinute() == 0) {
                    for (DayTimeSlot dayNext : dayTimeSlotSatNext) {
                        if (dayNext.getStartHour() == 0 && dayNext.getStartMinute() == 0) {
                            dayTimeSlotDoneSat2 = dayNext;
                        }

                    }
                    dayTimeSlotDoneSat1 = day;


                } else {

                    if (day.getStartHour() == 0 && day.getStartMinute() == 0) {

                    } else
                        dayTimeSlotSat.add(day);
                }

            }

            if (dayTimeSlotDoneSat1 != null && dayTimeSlotDoneSat2 != null) {
                DayTimeSlot dayTimeNew = new DayTimeSlot();
                dayTimeNew.setDayOpeningTimeId(dayTimeSlotDoneSat1.getDayOpeningTimeId());
                dayTimeNew.setStartHour(dayTimeSlotDoneSat1.getStartHour());
                dayTimeNew.setStartMinute(dayTimeSlotDoneSat1.getStartMinute());
                dayTimeNew.setClosingHour(dayTimeSlotDoneSat2.getClosingHour());
                dayTimeNew.setClosingMinute(dayTimeSlotDoneSat2.getClosingMinute());
                dayTimeSlotSat.add(dayTimeNew);


            } else if (dayTimeSlotDoneSat1 != null && dayTimeSlotDoneSat2 == null) {
                dayTimeSlotSat.add(dayTimeSlotDoneSat1);

            }
            if (dayTimeSlotSat.size() == 1) {

                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSat.toArray()[0];
                openTimeSat = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute());

            } else if (dayTimeSlotSat.size() > 1) {
                DayTimeSlot dayOpen1 = (DayTimeSlot) dayTimeSlotSat.toArray()[0];
                DayTimeSlot dayOpen2 = (DayTimeSlot) dayTimeSlotSat.toArray()[1];
                openTimeSat = dayOpen1.getStartHour() + ":" + formatTime.format(dayOpen1.getStartMinute()) + " - "
                        + dayOpen1.getClosingHour() + ":" + formatTime.format(dayOpen1.getClosingMinute()) + " | " +
                        dayOpen2.getStartHour() + ":" + formatTime.format(dayOpen2.getStartMinute()) + " - "
                        + dayOpen2.getClosingHour() + ":" + formatTime.format(dayOpen2.getClosingMinute());

            }
        } else {
            openTimeSat = getString(R.string.store_close);
        }
        // All-closed test for the catering strings.
        if (openTimeMon.equals(getString(R.string.store_close)) && openTimeTue.equals(getString(R.string.store_close))
                && openTimeWeb.equals(getString(R.string.store_close)) && openTimeThu.equals(getString(R.string.store_close))
                && openTimeFri.equals(getString(R.string.store_close)) && openTimeSat.equals(getString(R.string.store_close))
                && openTimeSun.equals(getString(R.string.store_close))) {
            // Hides only the catering tab; collection or delivery may still fill the table later
            // in onCreateView.
            tvCatering.setVisibility(View.GONE);
        } else {
            tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
            tvCurbSide.setBackgroundResource(R.drawable.border_tv_open_time);
            // The catering tab becomes the highlighted one, and the other three return to the
            // plain background and default colour.
            tvCatering.setBackgroundResource(R.drawable.border_tv_open_time_enable);
            tvDelivery.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCurbSide.setTextColor(getResources().getColor(R.color.tab_color_default));
            tvCatering.setTextColor(getResources().getColor(R.color.white));
            tvOpenTimeMon.setText(openTimeMon);
            tvOpenTimeTue.setText(openTimeTue);
            tvOpenTimeWeb.setText(openTimeWeb);
            tvOpenTimeThu.setText(openTimeThu);
            tvOpenTimeFri.setText(openTimeFri);
            tvOpenTimeSat.setText(openTimeSat);
            tvOpenTimeSun.setText(openTimeSun);
        }


    }

    /**
     * Lists the payment types: distinct payment-type strings in first-seen order, with null
     * methods skipped, one row per type. Example: CARD, CASH, CARD and null give two rows, the
     * card label and then the cash label.
     */
    private void getPaymentType() {
        Collection<PaymentMethod> paymentMethods = this.branch.getPaymentMethods();
        ArrayList<String> dataPayment = new ArrayList<>();
        // Index i reads the i-th element of a new toArray() on each pass, so the row order follows
        // the collection's iteration order.
        for (int i = 0; i < paymentMethods.size(); i++) {
            final PaymentMethod method = (PaymentMethod) paymentMethods.toArray()[i];
            if (method != null) {
                // contains compares with equals, so duplicates are removed by exact string.
                if (!dataPayment.contains(method.getPaymentType())) {
                    dataPayment.add(method.getPaymentType());
                }
            }
        }
        for (String str : dataPayment) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            TextView tvPayment = new TextView(getActivity());
            tvPayment.setLayoutParams(params);
            // CASH and CARD get localized labels from resources; any other type prints its raw
            // string after " - ".
            if (str.equals("CASH")) {
                tvPayment.setText(" - " + getResources().getString(R.string.cash));

            } else if (str.equals("CARD")) {
                tvPayment.setText(" - " + getResources().getString(R.string.card));

            } else {
                tvPayment.setText(" - " + str);

            }
            // setTextSize(float) uses sp units, so 16 scales with the user's font size setting.
            tvPayment.setTextSize(16);
            tvPayment.setTextColor(getActivity().getResources().getColor(R.color.black));
            // Rows are appended and never cleared, so this must run once per inflated view;
            // onCreateView is its only caller.
            lnPaymentTypes.addView(tvPayment);
        }
    }

    /**
     * Shows the zone list only when zones exist and the company's zone type is none of
     * CITYPOLYGON, POLYGON, RADIUS_KILOMETRES or RADIUS_MILES. Otherwise both zone layouts are
     * hidden.
     */
    private void getDeliveryZonez() {
        Collection<DeliveryZone> deliveryZones = this.branch.getDeliveryZones();
        if (deliveryZones != null && deliveryZones.size() != 0) {
            // The zone type is compared by exact string; a null type throws here once zones exist.
            if (this.company.getDeliveryZoneType().equals("CITYPOLYGON")
                    || this.company.getDeliveryZoneType().equals("POLYGON")
                    || this.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                    || this.company.getDeliveryZoneType().equals("RADIUS_MILES")
            ) {
                lnDeliveryZonesContainer.setVisibility(View.GONE);
                lnDeliveryZones.setVisibility(View.GONE);
            } else {
                DeliveryTimeZonesAdapter adapter = new DeliveryTimeZonesAdapter(getActivity(), deliveryZones);
                listView.setAdapter(adapter);
                // Disabling the list turns off row interaction; the rows are still drawn.
                listView.setEnabled(false);
            }

        } else {
            lnDeliveryZonesContainer.setVisibility(View.GONE);
            lnDeliveryZones.setVisibility(View.GONE);

        }

    }


    /**
     * Adapter over the zone collection. It reads company from the enclosing fragment for the zone
     * type and for currency formatting.
     */
    private class DeliveryTimeZonesAdapter extends BaseAdapter {
        private Context context;
        private Collection<DeliveryZone> deliveryZones;

        public DeliveryTimeZonesAdapter(Context context, Collection<DeliveryZone> deliveryZones) {
            this.context = context;
            this.deliveryZones = deliveryZones;
        }

        @Override
        public int getCount() {
            // A null collection gives an empty list; getDeliveryZonez only creates the adapter
            // after checking for null and empty.
            return deliveryZones == null ? 0 : deliveryZones.size();
        }

        @Override
        public DeliveryZone getItem(int position) {
            // Each call copies the collection into an array and picks the position; getView calls
            // it several times per row.
            return (DeliveryZone) deliveryZones.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids stay stable only while the collection does not
            // change.
            return position;
        }

        /**
         * Uses the view-holder pattern: a row is inflated and its four TextViews looked up only
         * when no recycled row is offered, and recycled rows carry their holder in the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // attachToRoot is false because the ListView adds the row itself.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_delivery_timezones, parent, false);

                holder.tvZone = (TextView) convertView.findViewById(R.id.tv_zone);
                holder.tvPostCode = (TextView) convertView.findViewById(R.id.tv_post_code);
                holder.tvDeliveryFee = (TextView) convertView.findViewById(R.id.tv_delivery_fee);
                holder.tvMinDelivery = (TextView) convertView.findViewById(R.id.tv_min_delivery);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // tvZone is written only for CITYAREA. Since the zone type is company-wide, every row
            // takes the same branch, and in the other cases tvZone keeps the layout's own text.
            if (company.getDeliveryZoneType().equals("CITYAREA")) {
                holder.tvZone.setText(getResources().getString(R.string.zones));
                // Area and city joined by a slash: area A and city B show "A/B".
                holder.tvPostCode.setText(getItem(position).getArea() + "/" + getItem(position).getCity());
            } else if (company.getDeliveryZoneType().equals("ZIPCODE")) {
                holder.tvPostCode.setText(getItem(position).getZipCode());
            } else if (company.getDeliveryZoneType().equals("ZIPCODE2")) {
                // The two zip parts are joined by a single space: "AB1" and "2CD" show "AB1 2CD".
                holder.tvPostCode.setText(getItem(position).getFirstPartZipCode() + " " + getItem(position).getSecondPartZipCode());
            } else {
                // Any other zone type shows the zone name.
                holder.tvPostCode.setText(getItem(position).getName());
            }
            // Minimum order amount per zone, formatted by Util.convertStringCurrencyFomatter with
            // the company.
            holder.tvMinDelivery.setText(""
                    + Util.convertStringCurrencyFomatter(context,
                    company,
                    getItem(position).getMinimumDelivery()
            ));
            // Fee text rules, tested with compareTo, so 0 and 0.00 both count as zero. With a
            // non-zero fee, a non-zero less-than charge whose string differs from the fee gives
            // "<fee> over <minimum free>, <charge> if less than <minimum free>"; otherwise only
            // the fee is shown. Example: fee 2.50, charge 4.00 and minimum 20.00 give "2.50 over
            // 20.00, 4.00 if less than 20.00" after formatting.
            if (getItem(position).getDeliveryFee().compareTo(BigDecimal.ZERO) != 0) {
                if (getItem(position).getLessThanFreeDeliveryCharge().compareTo(BigDecimal.ZERO) != 0) {
                    // String.valueOf uses BigDecimal.toString, which keeps the scale, so 2.5 and
                    // 2.50 count as different here and produce the long text even though compareTo
                    // treats them as equal.
                    if (!String.valueOf(getItem(position).getLessThanFreeDeliveryCharge()).equals(String.valueOf(getItem(position).getDeliveryFee()))) {
                        holder.tvDeliveryFee.setText(Util.convertStringCurrencyFomatter(context,
                                company,
                                getItem(position).getDeliveryFee())
                                + " over "
                                + Util.convertStringCurrencyFomatter(context,
                                company,
                                getItem(position).getMinimumFreeDelivery())
                                + ", "
                                + Util.convertStringCurrencyFomatter(context,
                                company,
                                getItem(position).getLessThanFreeDeliveryCharge())
                                + " if less than "
                                + Util.convertStringCurrencyFomatter(context,
                                company,
                                getItem(position).getMinimumFreeDelivery())
                        );
                    } else {
                        // The charge for small orders equals the fee, so only the fee is shown.
                        holder.tvDeliveryFee.setText("" + Util.convertStringCurrencyFomatter(context,
                                company,
                                getItem(position).getDeliveryFee()));

                    }
                } else {
                    // No charge for small orders: only the fee is shown.
                    holder.tvDeliveryFee.setText("" + Util.convertStringCurrencyFomatter(context,
                            company,
                            getItem(position).getDeliveryFee()));
                }

            } else {
                // A zero fee with a charge for small orders: charge 3.00 and minimum 15.00 give
                // "Free Delivery over 15.00, 3.00 if less than 15.00" after formatting. These
                // English words are fixed strings, not resources.
                if (getItem(position).getLessThanFreeDeliveryCharge().compareTo(BigDecimal.ZERO) != 0) {
                    holder.tvDeliveryFee.setText(
                            "Free Delivery over "
                                    + Util.convertStringCurrencyFomatter(context,
                                    company,
                                    getItem(position).getMinimumFreeDelivery())
                                    + ", "
                                    + Util.convertStringCurrencyFomatter(context,
                                    company,
                                    getItem(position).getLessThanFreeDeliveryCharge())
                                    + " if less than "
                                    + Util.convertStringCurrencyFomatter(context,
                                    company,
                                    getItem(position).getMinimumFreeDelivery()));
                } else {
                    // Both fee and charge are zero.
                    holder.tvDeliveryFee.setText("Free Delivery");
                }


            }
            return convertView;
        }

        /**
         * Holds the four row TextViews so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tvZone, tvPostCode, tvDeliveryFee, tvMinDelivery;
        }
    }

    /**
     * Calls the given number directly when CALL_PHONE is already granted; otherwise it requests
     * the permission with REQUEST_CALL and places no call now.
     */
    private void checkPerCallSuport(String phone) {
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request goes through the activity. A call after a grant is placed in
            // onRequestPermissionsResult using branch.getPhone(), not this method's phone
            // argument.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CALL);
        } else {
            // ACTION_CALL with a tel: URI dials without a confirmation screen, which is why
            // CALL_PHONE must be granted first.
            String dial = "tel:" + phone;
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(dial)));
        }
    }

    /**
     * Handles only REQUEST_CALL. The call uses branch.getPhone(), the same number onClick passes
     * to checkPerCallSuport.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALL:
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial and shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Checks the permission again just before ACTION_CALL and returns without
                    // calling if the check fails.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    String phone = branch.getPhone();
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phone));
                    startActivity(callIntent);

                } else {
                    // Fixed English text, not a resource.
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Dispatches by identity against the fields bound in init. A tab tap reruns its builder, which
     * recomputes the shared strings, repaints the tabs, and hides the tapped tab if its week comes
     * out closed.
     */
    @Override
    public void onClick(View view) {
        if (view == tvDelivery) {
            getOpenTimeDelivery();
        } else if (view == tvCollection) {
            getOpenTimeCollection();
        } else if (view == tvCurbSide) {
            getOpenTimeCurbSide();
        } else if (view == tvCatering) {
            getOpenTimeCatering();
        } else if (view == tvPhone) {
            checkPerCallSuport(this.branch.getPhone());
        }
    }
}
