/*
 * Lists a company's branches by straight-line distance from a LatLng given at construction, in a
 * full-screen dialog that also shows a basket bar. onCreateView binds views, hides the search,
 * filter and open/closed parts of the shared layout, fills the basket bar from the activity's cart
 * and starts a background fetch. The fetch result, or any set later passed to updateBranches, is
 * copied, sorted and given to a new list adapter. A static list holds each created instance from
 * onCreate to onDestroy, so outside code can reach live dialogs through getInstances.
 */
package evnelia.com.evnelia.dialog;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v1.BranchService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.NewSelectStoreAdapter;
import evnelia.com.evnelia.util.Util;

/**
 * Stores for collection, nearest to a picked point first; a tap opens the menu in collection mode.
 */
public class NewSelectStoreDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Entries are added in onCreate and removed in onDestroy, so an instance is only listed
     * between those two calls. It is a plain ArrayList changed from lifecycle callbacks.
     */
    private static List<NewSelectStoreDialog> instances = new ArrayList<>();

    private MainActivity activity;
    /**
     * Origin for distances, set only by the one-argument constructor. If it stays null, distance
     * catches the exception and returns Float.MAX_VALUE for every branch.
     */
    private LatLng latLng;
    private RecyclerView listView;
    private View lnBasket, lnNoStores, imgBack, tvSearchAgain;
    private TextView tvBasket, tvAmountBasket, tvNoStore;
    private ProgressBar proBar;

    public NewSelectStoreDialog() {
    }

    public NewSelectStoreDialog(LatLng latLng) {
        this.latLng = latLng;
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
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity is only set here, so setBasket and getBranches, which read its cart and
        // company, can only work after this line.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_new_select_store, container, false);
        listView = view.findViewById(R.id.list_view);
        lnBasket = view.findViewById(R.id.ln_basket);
        lnNoStores = view.findViewById(R.id.ln_no_stores);
        imgBack = view.findViewById(R.id.img_back);
        tvSearchAgain = view.findViewById(R.id.tv_search_again);
        tvBasket = view.findViewById(R.id.tv_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);
        tvNoStore = view.findViewById(R.id.tv_no_stores);
        proBar = view.findViewById(R.id.pro_bar);
        // One list sorted by distance: no search, filters or open/closed sections here.
        view.findViewById(R.id.search_bar).setVisibility(View.GONE);
        view.findViewById(R.id.img_filters).setVisibility(View.GONE);
        view.findViewById(R.id.tv_open).setVisibility(View.GONE);
        view.findViewById(R.id.tv_close).setVisibility(View.GONE);
        view.findViewById(R.id.list_view2).setVisibility(View.GONE);
        ((FloatingActionButton) view.findViewById(R.id.fab)).hide();
        listView.setNestedScrollingEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        // Runs after every view is bound, since both calls write to the bar, progress bar and list
        // fields.
        setBasket();
        getBranches();
        return view;
    }

    public static List<NewSelectStoreDialog> getInstances() {
        return instances;
    }

    /**
     * Counts units, not lines: two items with quantities 2 and 3 give 5. At 0 the bar is hidden;
     * the label shows the cart value in the company's currency format.
     */
    public void setBasket() {
        int amount = 0;
        for (OrderItem orderItem : activity.shoppingCart.getItems()) {
            amount = amount + orderItem.getQuantity();
        }
        lnBasket.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
        tvAmountBasket.setText(amount + "");
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    /**
     * A new service with its own RestTemplate is built per call. The request runs off the main
     * thread, and any exception becomes a null result.
     */
    private void getBranches() {
        proBar.setVisibility(View.VISIBLE);
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranchesByCompanyId(activity.company.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // The result can arrive after the dialog has closed; without this check the code
                // below would write to views of a discarded layout.
                if (isDetached() || getView() == null) return;
                proBar.setVisibility(View.GONE);
                // null means the request failed. An empty collection still goes to updateBranches
                // and shows the no-stores panel.
                if (branches != null) {
                    updateBranches(branches);
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Also called by the cuisine filter relay with a new set of branches.
     */
    public void updateBranches(Collection<Branch> branches) {
        // Copied so sorting leaves the caller's collection untouched.
        List<Branch> sorted = new ArrayList<>(branches);
        Collections.sort(sorted, new Comparator<Branch>() {
            @Override
            public int compare(Branch b1, Branch b2) {
                // Ascending metres. Branches at Float.MAX_VALUE end up last, and Collections.sort
                // is stable, so equal distances keep their incoming order.
                return Float.compare(distance(b1), distance(b2));
            }
        });
        lnNoStores.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
        tvNoStore.setText(getString(R.string.no_restaurant_for_location));
        listView.setAdapter(new NewSelectStoreAdapter(activity, sorted, activity.company, "", "", "", activity, false, true));
    }

    /**
     * Metres from the picked point; stores without usable coordinates go last.
     */
    private float distance(Branch branch) {
        // Preset to MAX_VALUE so a branch whose coordinates fail to parse sorts last. Example: a
        // non-numeric latitude throws NumberFormatException and that branch lands after one 2500 m
        // away.
        float[] result = {Float.MAX_VALUE};
        try {
            Location.distanceBetween(latLng.latitude, latLng.longitude,
                    Double.parseDouble(branch.getLatitude()), Double.parseDouble(branch.getLongitude()), result);
        } catch (Exception e) {
            result[0] = Float.MAX_VALUE;
        }
        return result[0];
    }

    @Override
    public void onClick(View view) {
        // Search again only closes the dialog, the same as back.
        if (view == imgBack || view == tvSearchAgain) {
            dismiss();
        } else if (view == lnBasket) {
            // Shown through the child fragment manager so the basket is tied to this dialog.
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        }
    }
}
