/*
 * Lets the user choose a location and lists the company's branches that serve it, split into open
 * and closed groups inside a scrolling panel. A location comes from the constructor, the device
 * GPS, or a map picker activity, and every change goes through changeLocation, which empties the
 * working lists and calls getBranches(false) for a fresh geo query. Fetches run in AsyncTasks, and
 * their onPostExecute callbacks sort results through getbranch into the shared open, closed, all
 * and filter collections before getStores builds one adapter per group. A name search and the
 * public updateBranches rebuild only the open and closed groups, leaving branchesFilters as the
 * last geo results. A static list tracks live instances between onCreate and onDetach/onDestroy.
 */
package evnelia.com.evnelia.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v1.BranchService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.SelectStoreAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;
import com.selnenix.evnelia.util.Constants;

public class SelectStoreGeoLocationDialog  extends DialogFragment implements View.OnClickListener  {
    private MainActivity activity;
    private ImageView imgBack,imgCurrentLocCheck,imgSearch,imgFilters,imgLastSearchCheck;
    private TextView tvOpen, tvClose,tvBasket,tvAmountBasket,tvSearchAgain,tvTitle,tvNoStore,tvLastAddress;
    private ListView listView,listView2;
    private FrameLayout frTitle;
    private ScrollView scrStore;
    private LinearLayout lnSearchBar,dimLayout,lnBasket,lnGeoLocation,lnNoStores;
    private EditText edtSearch;
    private ProgressDialog mProgressBar;
    private SelectStoreAdapter adapter,adapter2;
    /**
     * Collects every branch from every fetch without removing duplicates; it is only emptied by
     * changeLocation, and it decides whether the "no stores" panel appears when a fetch returns
     * nothing.
     */
    private Collection<Branch> branchesAll=new LinkedList<>();
    /**
     * Fed only by geo fetches (getbranch with update true) and handed to FiltersCuisinesDialog;
     * name searches and updateBranches leave it unchanged.
     */
    private  Collection<Branch> branchesFilters=new LinkedList<>();
    /**
     * Open and closed groups, each shown by its own ListView; contains() checks keep a branch from
     * being added twice within one group.
     */
    private Collection<Branch> branchesOpen=new LinkedList<>();
    private  Collection<Branch> branchesClosed=new LinkedList<>();
    private String strCity="",strArea="";
    private String postCodeSearch;
    private double latitude;
    private double longitude;
    /**
     * Written by both permission paths, but it only steers the branch inside
     * onRequestPermissionsResult.
     */
    private boolean mLocationPermissionGranted=false;
    /**
     * The "last searched" location; set by the LatLng constructor and by a successful map-picker
     * result, and read when the user picks "last searched" or opens filters.
     */
    private LatLng latLng;
    private ProgressBar proBar;
    /**
     * Request codes 1 and 4 tell the two permission flows apart when the result returns, and 3
     * matches the map-picker result in onActivityResult.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS = 4;
    public static final int PLACE_PICKER_CITYPOLEGON = 3;
    /**
     * Static registry of dialogs that are currently created, so outside code can reach an open
     * instance.
     */
    private static List<SelectStoreGeoLocationDialog> instances = new ArrayList<>();


    /**
     * Android recreates fragments through the public no-argument constructor; an instance built
     * this way keeps latitude and longitude at 0.0 and latLng at null.
     */
    public SelectStoreGeoLocationDialog(){}
    /**
     * Keeps the postcode, city and area only to pass them to each SelectStoreAdapter; coordinates
     * stay at 0.0.
     */
    public SelectStoreGeoLocationDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch=postCodeSearch;
        this.strCity=strCity;
        this.strArea=strArea;
    }
    public SelectStoreGeoLocationDialog(LatLng latLng) {
        this.latLng=latLng;
        this.latitude=latLng.latitude;
        this.longitude=latLng.longitude;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created for the style to apply.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        // Registers this instance; both onDetach and onDestroy remove it, and the second remove
        // has no effect because ArrayList.remove just returns false when the item is absent.
        instances.add(this);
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
        if (getDialog() != null) {
            // getDialog() is null when the fragment is embedded rather than shown as a dialog, so
            // the animation is set only for a real dialog window.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity, whose company, shoppingCart and
        // latLngPicker fields are used throughout.
        activity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.dialog_select_store_geo_location, container, false);
        init(rootView);
        // Delays the first geo fetch by about 300 ms so it starts after the view is returned and
        // attached; getBranches(false) then shows the blocking progress dialog.
        new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                getBranches(false);
            }
        }.start();
        return rootView;
    }

    /**
     * Sorts a fetched batch with Util.checkBranchOpen into the open or closed group and adds the
     * whole batch to branchesAll. With update true, the entire current open and closed lists are
     * appended to branchesFilters, not just this batch. An empty batch changes nothing.
     */
    private void getbranch(Collection<Branch> branches, boolean update) {
        if (branches.size()>0){
            branchesAll.addAll(branches);
            for (Branch branch : branches) {
                if (Util.checkBranchOpen(branch)){
                    if (!branchesOpen.contains(branch)){
                        branchesOpen.add(branch);
                    }
                }else {
                    if (!branchesClosed.contains(branch)){
                        branchesClosed.add(branch);
                    }
                }
            }
            if (update){
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesClosed);
            }
        }
    }

    private void init(View rootView) {
        frTitle=rootView.findViewById(R.id.fr_title);
        lnNoStores=rootView.findViewById(R.id.ln_no_stores);
        scrStore=rootView.findViewById(R.id.scr_store);
        tvTitle=rootView.findViewById(R.id.tv_title);
        tvOpen = rootView.findViewById(R.id.tv_open);
        tvClose = rootView.findViewById(R.id.tv_close);
        listView=rootView.findViewById(R.id.list_view);
        listView2=rootView.findViewById(R.id.list_view2);
        imgBack=rootView.findViewById(R.id.img_back);
        tvSearchAgain = rootView.findViewById(R.id.tv_search_again);
        lnSearchBar=rootView.findViewById(R.id.search_bar);
        dimLayout=rootView.findViewById(R.id.bac_dim_layout);
        lnGeoLocation=rootView.findViewById(R.id.ln_geo_location);
        tvNoStore=rootView.findViewById(R.id.tv_no_stores);
        edtSearch=rootView.findViewById(R.id.edt_search);
        imgFilters=rootView.findViewById(R.id.img_filters);
        imgSearch=rootView.findViewById(R.id.img_search);
        proBar=rootView.findViewById(R.id.pro_bar);
        lnBasket=rootView.findViewById(R.id.ln_basket);
        tvAmountBasket=rootView.findViewById(R.id.tv_amount_basket);
        tvBasket=rootView.findViewById(R.id.tv_basket);

        // Grocery-portal companies get no cuisine filter button.
        if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            imgFilters.setVisibility(View.GONE);
        }

        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        // The chat button is hidden, though its click listener is still attached.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

        // Reverse-geocodes the starting coordinates for the header; with the postcode or
        // no-argument constructors this is the point 0.0, 0.0.
        tvTitle.setText(getCompleteAddressString(latitude, longitude));

        View popupView = getLayoutInflater().inflate(R.layout.popup_geolocation, null);
        // The popup is not focusable (last argument false), so dimLayout is shown and hidden by
        // hand alongside it to darken the content.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                false);
        tvLastAddress = popupView.findViewById(R.id.tv_last_address);
        tvLastAddress.setText(getCompleteAddressString(latitude, longitude));
        imgCurrentLocCheck=popupView.findViewById(R.id.img_current_loc_check);
        imgLastSearchCheck=popupView.findViewById(R.id.img_last_search_check);
        LinearLayout lnCurrentLoc=popupView.findViewById(R.id.ln_current_loc);
        LinearLayout lnLastSearched=popupView.findViewById(R.id.ln_last_searched);
        LinearLayout lnNewAddress=popupView.findViewById(R.id.ln_new_address);

        lnCurrentLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // Asks for permission and re-reads GPS only when "current location" is not already
                // the checked option; otherwise the tap just closes the popup.
                if(imgCurrentLocCheck.getVisibility()==View.GONE){
                    getLocationPermission();
                }
            }
        });
        lnLastSearched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // Restores the coordinates from the latLng field; the refetch runs only when "last
                // searched" was not already checked, but the header is re-geocoded either way.
                latitude=latLng.latitude;
                longitude=latLng.longitude;
                tvTitle.setText(getCompleteAddressString(latitude, longitude));
                if(imgLastSearchCheck.getVisibility()==View.GONE){
                    imgCurrentLocCheck.setVisibility(View.GONE);
                    imgLastSearchCheck.setVisibility(View.VISIBLE);
                    changeLocation();
                }
            }
        });
        lnNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // Starts the flow that opens the map picker: permission check, then GPS position
                // or the first company branch as the map's starting point.
                getPermissionNewAddress();

            }
        });

        lnGeoLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                    dimLayout.setVisibility(View.GONE);
                }else{
                    popupWindow.showAsDropDown(v);
                    dimLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);

        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        lnBasket.setOnClickListener(this);

        // Handles the keyboard's search action only, returning true to consume it; other editor
        // actions return false and keep default handling.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (edtSearch.getText().toString().length()>0){
                        getBranches(edtSearch.getText().toString());
                    }else {
                        Toast.makeText(activity, "Please enter restaurant name", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reverse-geocodes synchronously on the calling thread, asking for one result. An empty result
     * list makes get(0) throw, which the catch turns into an empty string, as it does any geocoder
     * failure. Address lines are joined with "\n" and then every newline is removed, so lines "1
     * High St" and "Leeds" come back as "1 High StLeeds".
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAdd.replace("\n","");
    }

    /**
     * Uses request code 4 so the permission result resumes getLocationNewAddress instead of
     * reading the device location.
     */
    private void getPermissionNewAddress() {
        if (ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getLocationNewAddress();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS);
        }
    }
    /**
     * When GPS can give a position, the picker opens centred on the device; otherwise the first
     * company branch supplies the starting point.
     */
    private void getLocationNewAddress() {
        GPSTracker gpsTracker = new GPSTracker(activity);
        if(!gpsTracker.canGetLocation()){
            findBranchesByCompanyId();
        }else{
            LatLng latLng=new LatLng(gpsTracker.getLatitude(),gpsTracker.getLongitude());
            openMapPicker(latLng);
        }
    }
    /**
     * Fetches all branches of the company to centre the map picker. The blocking progress dialog
     * is cancelled on every result path.
     */
    private void findBranchesByCompanyId() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranchesByCompanyId(Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> branches) {
                if (branches != null) {
                    if(branches.size()>0) {
                        mProgressBar.cancel();
                       // Takes the first element in the returned collection's iteration order.
                       Branch branch =(Branch) branches.toArray()[0];
                        LatLng latLng=null;
                        // Coordinates are used only when both strings are non-empty and
                        // Util.convertToDouble gives a non-null value for each; otherwise the
                        // picker is opened with a null LatLng.
                        if (!branch.getLatitude().equals("") && !branch.getLongitude().equals("") && Util.convertToDouble(branch.getLatitude())!=null
                                && Util.convertToDouble(branch.getLongitude())!=null) {
                            latLng = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                        }
                        openMapPicker(latLng);
                    }else{
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }

    /**
     * Passes the starting point, the company's country code (empty when the company, its locale or
     * the country is null) and the company type. Starting it from the fragment routes the result
     * to this fragment's onActivityResult under PLACE_PICKER_CITYPOLEGON.
     */
    private void openMapPicker(final LatLng latLng){
            Intent intent = new Intent(activity, SearchPlaceOnMapActivity.class);
            intent.putExtra("LATLNG",latLng);
            String countryCode = "";
            if (activity.company != null && activity.company.getCompanyLocale() != null &&
                    activity.company.getCompanyLocale().getCountry() != null) {
                countryCode = activity.company.getCompanyLocale().getCountry();
            }
            intent.putExtra("COUNTRY_CODE", countryCode);
            intent.putExtra("TYPE", activity.company.getCompanyType());
            startActivityForResult(intent, PLACE_PICKER_CITYPOLEGON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or other results are ignored, and the current location and lists stay as they
        // were.
        if (requestCode == PLACE_PICKER_CITYPOLEGON && resultCode == Activity.RESULT_OK) {
            // Replacing latLng makes the picked place the new "last searched" option, and both the
            // header and the popup's last-address row show its geocoded address.
            latLng= data.getParcelableExtra("DATA");
            latitude=latLng.latitude;
            longitude=latLng.longitude;
            tvTitle.setText(getCompleteAddressString(latitude,longitude));
            tvLastAddress.setText(getCompleteAddressString(latitude,longitude));
            imgCurrentLocCheck.setVisibility(View.GONE);
            imgLastSearchCheck.setVisibility(View.VISIBLE);
            changeLocation();
        }
    }
    /**
     * The working lists are replaced rather than cleared, and the adapters are detached, so the
     * next fetch starts from an empty state, branchesFilters included.
     */
    private void changeLocation() {
        // The store page looks up its delivery zone at this point.
        activity.latLngPicker = new LatLng(latitude, longitude);
        branchesOpen=new LinkedList<>();
        branchesClosed=new LinkedList<>();
        branchesAll=new LinkedList<>();
        branchesFilters=new LinkedList<>();
        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getBranches(false);
    }
    /**
     * Uses request code 1 so a granted result continues into getDeviceLocation.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        } else {
            // The request goes through ActivityCompat with the host activity, so the result is
            // delivered to the activity's callback; the method below runs only when that result is
            // passed on to this fragment.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public  void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // Only the first grant result is checked because exactly one permission was
                // requested; an empty array (an interrupted request) counts as denied.
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getDeviceLocation();
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Same check as above, but a grant resumes the new-address flow; this case falls out
            // of the switch instead of returning.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS:{
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getLocationNewAddress();
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void getDeviceLocation() {
        GPSTracker gpsTracker = new GPSTracker(getActivity());
        if(!gpsTracker.canGetLocation()){
            // Without a GPS position the user is sent to location settings, and the location and
            // lists stay unchanged.
            gpsTracker.showSettingsAlert();
        }else{
            // The header shows a fixed "current location" label instead of a geocoded address.
            tvTitle.setText(activity.getResources().getString(R.string.current_location));
            latitude=gpsTracker.getLatitude();
            longitude=gpsTracker.getLongitude();
            imgCurrentLocCheck.setVisibility(View.VISIBLE);
            imgLastSearchCheck.setVisibility(View.GONE);
            changeLocation();
        }
    }

    /**
     * Public so outside code can refresh the basket bar. The badge sums getQuantity over all
     * items, so two items with quantities 2 and 3 show "5"; the price line formats the cart's
     * total value in the company's currency.
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount()>0){
            lnBasket.setVisibility(View.VISIBLE);
            int i=0;
            for(OrderItem orderItem:activity.shoppingCart.getItems())
            {
                i+=orderItem.getQuantity();
            }
            tvAmountBasket.setText("" + i);
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        }else{
            lnBasket.setVisibility(View.GONE);

        }
    }

    /**
     * With update false, a blocking progress dialog is shown and later cancelled on every result
     * path; with update true, none is created and the cancel calls reuse whatever mProgressBar was
     * created last.
     */
    private void getBranches(final boolean update) {
        if (!update){
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    // Queries branches serving the current coordinates under the company's
                    // delivery-zone type; any exception becomes null and is reported as a response
                    // error.
                    return branchService.getBranchesWithGeoLocation(
                            activity.company.getDeliveryZoneType(), latitude, longitude, Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> branches) {
                if (branches != null) {
                    if(branches.size()>0) {
                        // Sorts the results into the groups and feeds branchesFilters, then builds
                        // the lists; getStores cancels the progress dialog.
                        getbranch(branches,true);
                        getStores(branches,false);
                       proBar.setVisibility(View.GONE);
                    }else{
                        // An empty result shows the "no stores" panel only when nothing has been
                        // collected since the last changeLocation; the message depends on the zone
                        // type, and any type not listed falls back to the by-name message.
                        if (branchesAll.size()==0){
                            lnNoStores.setVisibility(View.VISIBLE);
                            if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));

                            } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));

                            } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));

                            }else if (activity.company.getDeliveryZoneType().equals("CITYPOLYGON") || activity.company.getDeliveryZoneType().equals("POLYGON")
                                    || activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_location));

                            } else {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));

                            }
                            mProgressBar.cancel();
                        }else{
                            mProgressBar.cancel();
                        }
                    }

                } else {
                    if (!update){
                        mProgressBar.cancel();
                    }
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    proBar.setVisibility(View.GONE);
                }
            }
        }.execute();

    }

    /**
     * Rebuilds both lists from branchesOpen and branchesClosed; the branches argument only decides
     * between the list view and the empty-state branch. Each group with members gets a new
     * SelectStoreAdapter and a fixed height; an empty group hides its header and ListView.
     */
    private void getStores(final Collection<Branch> branches,final boolean update) {
        if (branches.size()>0){
            scrStore.setVisibility(View.VISIBLE);
            lnNoStores.setVisibility(View.GONE);
            if (getActivity() != null) {
                // Sizes the first list from whatever adapter it currently holds, before the new
                // adapter is set; getActivity() guards against running after the fragment is
                // detached.
                setListViewHeightBasedOnItems(listView);
            }
            if (branchesOpen.size()>0){
                tvOpen.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                tvOpen.setFocusable(true);
                tvOpen.setText(activity.getResources().getString(R.string.store_restaurant_open));
                adapter = new SelectStoreAdapter(getActivity(), branchesOpen, activity.company,
                        postCodeSearch, strCity,strArea,activity,listView,true);
                listView.setAdapter(adapter);
                if (getActivity() != null) {
                    setListViewHeightBasedOnItems(listView);
                }

            }else {
                tvOpen.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
            if (branchesClosed.size()>0){
                tvClose.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);
                tvClose.setText(activity.getResources().getString(R.string.store_restaurant_closed));
                adapter2 = new SelectStoreAdapter(getActivity(),branchesClosed, activity.company,
                        postCodeSearch, strCity,strArea,activity,listView2,true);
                listView2.setAdapter(adapter2);
                listView2.setFocusable(false);
                if (getActivity() != null) {
                    setListViewHeightBasedOnItems(listView2);
                }
            }else {
                tvClose.setVisibility(View.GONE);
                listView2.setVisibility(View.GONE);
            }
            // Cancels the dialog from the last fetch on this path, then scrolls the panel back to
            // the top so the new results start in view.
            mProgressBar.cancel();
            scrStore.smoothScrollTo(0,0);

        }else{
            // Reached only when the caller passes an empty collection; unlike getBranches, polygon
            // and radius zone types fall through to the by-name message here.
            if (branchesAll.size()==0){
                scrStore.setVisibility(View.GONE);
                lnNoStores.setVisibility(View.VISIBLE);
                if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));

                } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));

                } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));

                } else {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));

                }
                mProgressBar.cancel();
            }else{
                mProgressBar.cancel();
            }
        }

    }

    /**
     * Searches the company's branches by name; a non-empty result replaces the open and closed
     * lists, while an empty one only shows a toast and keeps the current lists.
     */
    private void getBranches(final String name) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.getBranchesWithName(Constants.COMPANY_ID,name);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> branches) {
                if (branches != null) {
                    if(branches.size()>0) {
                        updateBranchesSearch(branches);
                        mProgressBar.cancel();
                    }else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_restaurant_for_name), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

   /**
    * Resets only the open and closed groups and detaches the adapters. branchesAll keeps growing
    * and branchesFilters keeps the geo results, because getbranch runs with update false.
    */
   private void updateBranchesSearch(Collection<Branch> branches) {
       branchesOpen=new LinkedList<>();
       branchesClosed=new LinkedList<>();
       listView.setAdapter(null);
       listView2.setAdapter(null);

       getbranch(branches,false);
       getStores(branches,false);


   }

    @Override
    public void onClick(final View v) {

        // Both the back icon and "search again" just close the dialog.
        if (v == imgBack) {
            dismiss();
        }else if (v == tvSearchAgain) {
            dismiss();
        }else if (v == lnBasket){
            BasketDialog basketDialog =new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(), "");
        }else if (v == imgFilters){
            // The filter dialog gets the last-searched point and the branches collected by geo
            // fetches, not the results of a name search.
            FiltersCuisinesDialog cuisinesDialog=new FiltersCuisinesDialog(latLng,branchesFilters);
            cuisinesDialog.show(getChildFragmentManager(), "");

        }else if (v == imgSearch){
            // Same check as the keyboard search action, but an empty field shows a string resource
            // instead of the fixed English toast.
            if (edtSearch.getText().toString().length()>0){
                getBranches(edtSearch.getText().toString());
            }else {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }
        }
    }





    /**
     * Gives the ListView a fixed height equal to all its rows so every row is laid out without the
     * list scrolling itself. Each row is inflated through the adapter and measured at up to the
     * list's width with an unconstrained height. Example: three rows of 100 px, 10 px top and
     * bottom padding and a 2 px divider give 20 + 300 + 2 × 2 = 324 px. With no adapter, nothing
     * changes.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                if (item != null){
                    // Rows get explicit wrap-content parameters before measuring, because
                    // measure() needs layout params on a view that is not yet attached to a
                    // parent.
                    item.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));                item.measure(widthSpec, 0);

                    totalItemsHeight += item.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
    /**
     * Returns the live static list itself, not a copy, so changes made by the caller affect the
     * registry.
     */
    public static List<SelectStoreGeoLocationDialog> getInstances() {
        return instances;
    }

    /**
     * Public entry that replaces the shown branches with a collection supplied from outside. Both
     * lists are made visible first, and getStores then hides whichever group ends up empty;
     * branchesFilters is left unchanged.
     */
    public void updateBranches(Collection<Branch> branches) {
        branchesOpen=new LinkedList<>();
        branchesClosed=new LinkedList<>();
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getbranch(branches,false);
        getStores(branches,true);
    }
}
