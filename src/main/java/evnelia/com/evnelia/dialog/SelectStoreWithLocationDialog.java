/*
 * Shows a dialog that lists stores for a post code, city and area, ordered nearest first when the
 * device location is known. After the view is built, a short timer opens a blocking progress
 * dialog and checks whether the GPS or network location provider is on. If neither is on, the user
 * can open location settings, which leads to a later re-check, or decline and search without a
 * location. Branches are then fetched off the main thread, sorted by distance, and given to a list
 * adapter with a matching array of distances in miles. A static list tracks live instances so
 * other code can push new branches through updateBranches.
 */
package evnelia.com.evnelia.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v1.BranchService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.SelectStoreWithLocationAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.util.Util;
import com.selnenix.evnelia.util.Constants;

public class SelectStoreWithLocationDialog extends DialogFragment implements View.OnClickListener {

    private FrameLayout frTitle;
    private LinearLayout lnNoStores;
    private ScrollView scrStore;
    private ListView listView;
    private ImageView imgBack;
    private TextView tvSearchAgain, tvBasket, tvAmountBasket, tvNoStore;
    private LinearLayout lnBasket;
    private SelectStoreWithLocationAdapter adapter;
    private MainActivity activity;

    /**
     * Set by getbranch to the last non-empty collection it received, so it is the same object that
     * getbranch reordered; an empty result leaves the previous value in place.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();

    private ProgressDialog mProgressBar;

    /**
     * Empty by default and sent as the city and area search parameters when the no-argument
     * constructor is used.
     */
    private String strCity = "", strArea = "";

    /**
     * distances[i] is the distance in miles to the branch at position i of branchesAll; it stays
     * null until branches arrive while a location is known.
     */
    private float[] distances;

    /**
     * Instances join in onCreate and leave in onDestroy or onDetach; a second remove of an absent
     * element leaves the list unchanged.
     */
    private static List<SelectStoreWithLocationDialog> instances = new ArrayList<>();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    /**
     * Stays null when the user declines location access, and then getbranch computes no distances.
     */
    private Location mLastLocation;
    private String postCodeSearch;

    public SelectStoreWithLocationDialog() {

    }

    public SelectStoreWithLocationDialog(String postCodeSearch, String city, String area) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = city;
        this.strArea = area;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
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
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_select_store_with_location, container, false);

        init(view);
        setBasket();

        // A single 300 ms delay runs the progress dialog and location check after onCreateView has
        // returned the view; the progress dialog must exist before checkGpsEnable, because every
        // later path cancels it.
        new CountDownTimer(300, 1000) {


            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                //Start a Progress Bar dialog.
                mProgressBar = new ProgressDialog(activity);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage("Waiting ...");
                mProgressBar.show();

                //Check if the user has the GPS enable mode.
                checkGpsEnable();
            }
        }.start();

        return view;
    }

    /**
     * Fills distances from mLastLocation and reorders the branches by it; with no location the
     * branches keep their server order.
     */
    private void getbranch(Collection<Branch> newBranches) {

        if (newBranches.size() > 0) {
            if (mLastLocation != null) {

                distances = new float[newBranches.size()];
                for (int i = 0; i < newBranches.size(); i++) {
                    Branch branch = (Branch) newBranches.toArray()[i];
                    // A branch whose latitude or longitude does not convert keeps the array's
                    // default distance of 0.
                    if (Util.convertToDouble(branch.getLatitude()) != null && Util.convertToDouble(branch.getLongitude()) != null) {
                        // The provider name is only a label; distanceTo uses just the coordinates.
                        Location location = new Location(i + "");
                        location.setLatitude(Double.valueOf(branch.getLatitude()));
                        location.setLongitude(Double.valueOf(branch.getLongitude()));
                        // Metres to miles: 3218.688 m / 1609.344 = 2.0.
                        distances[i] = mLastLocation.distanceTo(location) / 1609.344f;
                    }
                }

                // Sort branches by distance, keeping distances aligned with them
                for (int i = 0; i < distances.length; i++) {
                    // Exchange sort that swaps branches and distances together so index i still
                    // pairs them; [3.2, 1.1, 2.0] becomes [1.1, 3.2, 2.0] on pass 0, then [1.1,
                    // 2.0, 3.2] on pass 1.
                    for (int j = i + 1; j <= distances.length - 1; j++) {
                        if (distances[i] > distances[j]) {
                            // Requires newBranches to be a List, since swapping needs positions.
                            Collections.swap((List<?>) newBranches, i, j);
                            float distance = distances[i];
                            distances[i] = distances[j];
                            distances[j] = distance;
                        }
                    }
                }
            }
            this.branchesAll = newBranches;
        }
    }

    /**
     * Binds the views and routes back, search-again and basket taps to onClick.
     */
    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);

        lnNoStores = view.findViewById(R.id.ln_no_stores);
        scrStore = view.findViewById(R.id.scr_store);
        listView = view.findViewById(R.id.list_view);

        imgBack = view.findViewById(R.id.img_back);
        tvSearchAgain = view.findViewById(R.id.tv_search_again);
        tvBasket = view.findViewById(R.id.tv_basket);
        lnBasket = view.findViewById(R.id.ln_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);
        tvNoStore = view.findViewById(R.id.tv_no_stores);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The chat button starts hidden; its listener opens the chat screen only if it is shown.
        fab.setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    /**
     * Shows the basket bar only when the cart has items: items of quantity 2 and 3 show "5", next
     * to the cart value formatted for the company's currency.
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            int totalQuantity = 0;
            for (OrderItem orderItem : activity.shoppingCart.getItems()) {
                totalQuantity = totalQuantity + orderItem.getQuantity();
            }
            tvAmountBasket.setText(totalQuantity + "");

            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the branch search on a background thread with a new RestTemplate, passing the delivery
     * zone type, the post code twice, city, area and the company id.
     */
    private void getBranches() {
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        final AsyncTask<Void, Void, Collection<Branch>> task = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(final Void... params) {
                try {
                    return branchService.getBranchesWithDeliveryZoneType(activity.company.getDeliveryZoneType(),
                            postCodeSearch, postCodeSearch,
                            strCity, strArea, Constants.COMPANY_ID, 15, 0);
                } catch (Exception e) {
                    // Any failure becomes a null result, which onPostExecute shows as an error.
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> branches) {
                // getbranch must run before getStores, because getStores builds the adapter from
                // branchesAll and distances, which getbranch sets.
                if (branches != null) {
                    getbranch(branches);
                    getStores(branches);
                } else {
                    // Cancelling here is required, since the progress dialog cannot be dismissed
                    // by the user.
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Shows either the store list or the empty message, and closes the progress dialog in both
     * cases.
     */
    private void getStores(Collection<Branch> newBranches) {

        if (newBranches.size() > 0) {
            scrStore.setVisibility(View.VISIBLE);
            lnNoStores.setVisibility(View.GONE);

            adapter = new SelectStoreWithLocationAdapter(getActivity(), branchesAll, activity.company,
                    postCodeSearch, strCity, strArea,
                    activity, listView, distances);
            listView.setAdapter(adapter);
            // The list sits inside a ScrollView, so it is given its full content height instead of
            // scrolling on its own.
            setListViewHeightBasedOnItems(listView);
            scrStore.smoothScrollTo(0, 0);
            mProgressBar.cancel();
        } else {
            scrStore.setVisibility(View.GONE);
            lnNoStores.setVisibility(View.VISIBLE);
            tvNoStore.setText("No Restaurant for name entered");

            mProgressBar.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Back and search-again both just close the dialog.
        if (v == imgBack) {
            dismiss();
        } else if (v == tvSearchAgain) {
            dismiss();
        } else if (v == lnBasket) {
            BasketDialog dialog = new BasketDialog(activity.shoppingCart);
            dialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Sums the measured height of every row plus padding and dividers: padding 8 + 8, three rows
     * of 100 and a divider of 1 give 16 + 300 + 2 = 318.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int numberOfItems = listAdapter.getCount();

        int totalItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        // Rows may be as wide as the list is now; the height spec of 0 is UNSPECIFIED, so each row
        // takes its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
            View listItem = listAdapter.getView(itemPos, null, listView);
            if (listItem != null) {
                listItem.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                listItem.measure(widthSpec, 0);
                totalItemsHeight += listItem.getMeasuredHeight();
            }
        }

        int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = totalItemsHeight + totalDividersHeight;
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }

    /**
     * Returns the live static list itself, so callers see later additions and removals.
     */
    public static List<SelectStoreWithLocationDialog> getInstances() {
        return instances;
    }

    /**
     * Re-runs the sort and display with new branches; needs the view to exist and mProgressBar to
     * be set, since getStores cancels it.
     */
    public void updateBranches(Collection<Branch> newBranches) {
        listView.setAdapter(null);
        getbranch(newBranches);
        getStores(newBranches);
    }

    /**
     * Check if the user has the option Locations setting mode.
     */
    private void checkGpsEnable() {
        // Each provider check sits in its own try block so an exception counts as that provider
        // being off.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;


        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {

            // The progress dialog is closed so the prompt can be answered.
            mProgressBar.cancel();

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("Allow " + "\"" + activity.getResources().getString(R.string.app_name) + "\"" + " to access your location while you use the app");
            dialog.setCancelable(false);
            dialog.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 1 is matched in onActivityResult to re-check once the user
                    // leaves the settings screen.
                    startActivityForResult(intent, 1);
                }
            });
            dialog.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    //Start a Progress Bar dialog.
                    mProgressBar = new ProgressDialog(activity);
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage("Waiting ...");
                    mProgressBar.show();

                    getBranches();
                }
            });
            dialog.show();
        } else {
            GPSTracker gpsTracker = new GPSTracker(activity);
            // The tracker's location may be null; getbranch then skips the distance step.
            mLastLocation = gpsTracker.getLocation();

            getBranches();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage("Waiting ...");
            mProgressBar.show();

            // Waits 5 s and checks the providers again; if they are still off, the prompt is shown
            // again.
            new CountDownTimer(5000, 1000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    checkGpsEnable();
                }
            }.start();
        }
    }
}
