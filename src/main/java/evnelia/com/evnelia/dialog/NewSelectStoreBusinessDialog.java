/*
 * Shows, in a full-screen dialog, the branches of the current company that belong to one business
 * category, split into open and closed lists, with a basket summary bar and a search by name.
 * onCreateView binds views through init, fills the basket bar through setBasket, then after a
 * short timer calls getBranches(false). That method fetches on a background AsyncTask and, back on
 * the main thread, passes results to getbranch, which sorts them into the open and closed
 * collections, and then to getStores, which builds the two RecyclerViews from those collections. A
 * name search, or an outside call to updateBranches, first resets the open and closed collections
 * and then runs the same two steps. Created dialogs are kept in a static list so other code can
 * reach them through getInstances.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v1.BranchService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.NewSelectStoreAdapter;
import evnelia.com.evnelia.util.Util;
import com.selnenix.evnelia.util.Constants;

public class NewSelectStoreBusinessDialog extends DialogFragment implements View.OnClickListener{

    /**
     * adapter backs listView with open branches and adapter2 backs listView2 with closed ones;
     * getStores builds new ones each time results arrive.
     */
    private NewSelectStoreAdapter adapter, adapter2;
    private RecyclerView listView, listView2;
    private TextView tvClose, tvOpen, tvSearchAgain, tvBasket, tvAmountBasket, tvNoStore;
    private ImageView imgBack, imgFilters, imgSearch;
    private LinearLayout lnBasket, lnNoStores, lnSearchBar;
    private MainActivity activity;
    private ProgressBar proBar;
    private EditText edtSearch;
    private ProgressDialog mProgressBar;
    private FrameLayout frTitle;
    private NestedScrollView scrStore;
    /**
     * Sent with the company id to the branch service; stays null when the no-argument constructor
     * is used, which is the one Android calls when it re-creates the fragment.
     */
    private Integer categoryId;
    /**
     * Only ever appended to by getbranch, never cleared or reassigned, so the "no stores" panel,
     * which checks its size, can show only while nothing has loaded yet.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();
    /**
     * Handed to the filters dialog; it grows only when getbranch runs with updateFilters true,
     * which happens only after the category fetch.
     */
    private Collection<Branch> branchesFilters = new LinkedList<>();
    /**
     * branchesOpen and branchesClosed hold the split made by Util.checkBranchOpen; updateBranches
     * and updateBranchesSearch replace them with new lists, so a new result replaces the previous
     * split.
     */
    private Collection<Branch> branchesOpen = new LinkedList<>();
    private Collection<Branch> branchesClosed = new LinkedList<>();
    /**
     * Static, so it lives longer than any one dialog: onCreate adds each dialog and onDestroy or
     * onDetach removes it, and a second remove of the same dialog just returns false.
     */
    private static List<NewSelectStoreBusinessDialog> instances = new ArrayList<>();

    public NewSelectStoreBusinessDialog(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public NewSelectStoreBusinessDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before the dialog is built, so the style is in place when the dialog
        // is created.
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
        // getDialog is null when the fragment is shown inside a layout rather than as a dialog;
        // the window exists by onStart, so the fade animation is set here.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host is MainActivity; company and shoppingCart are read from it throughout,
        // and init needs it to be set first.
        activity = (MainActivity)getActivity();
        final View view = inflater.inflate(R.layout.dialog_new_select_store, container, false);
        init(view);
        setBasket();
        // Load the branches shortly after the view has been created
        new CountDownTimer(300, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                getBranches(false);
            }
        }.start();
        return  view;
    }

    /**
     * Adds the branches to branchesAll and to the open or closed list, skipping any branch already
     * in that list as judged by Branch.equals. Example: two calls that both bring open branch A
     * leave A twice in branchesAll but once in branchesOpen. An empty collection changes nothing.
     */
    private void getbranch(final Collection<Branch> branches, boolean updateFilters){
        if(branches.size() > 0) {
            branchesAll.addAll(branches);
            for (Branch branch : branches) {
                if (Util.checkBranchOpen(branch)) {
                    if(!branchesOpen.contains(branch)) {
                        branchesOpen.add(branch);
                    }
                } else {
                    if(!branchesClosed.contains(branch)) {
                        branchesClosed.add(branch);
                    }
                }
            }
            // Appends the whole current split, open first: with open A, B and closed C,
            // branchesFilters gains A, B, C in that order.
            if(updateFilters) {
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesClosed);
            }
        }
    }

    private void init(View view){
        frTitle = (FrameLayout)view.findViewById(R.id.fr_title);
        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        scrStore = (NestedScrollView) view.findViewById(R.id.scr_store);
        tvOpen = (TextView)view.findViewById(R.id.tv_open);
        tvClose = (TextView)view.findViewById(R.id.tv_close);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        listView2 = (RecyclerView) view.findViewById(R.id.list_view2);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvSearchAgain = (TextView) view.findViewById(R.id.tv_search_again);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        lnSearchBar = (LinearLayout) view.findViewById(R.id.search_bar);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        tvNoStore = (TextView) view.findViewById(R.id.tv_no_stores);
        edtSearch = (EditText)view.findViewById(R.id.edt_search);
        imgFilters = (ImageView)view.findViewById(R.id.img_filters);
        imgSearch = (ImageView)view.findViewById(R.id.img_search);
        proBar = (ProgressBar)view.findViewById(R.id.pro_bar);
        listView.setNestedScrollingEnabled(false);
        listView2.setNestedScrollingEnabled(false);

        lnSearchBar.setVisibility(View.GONE);
        // The company and its type are null-checked before the comparison; the filters button is
        // hidden only for the GROCERYPORTAL type.
        if(activity.company!=null && activity.company.getCompanyType()!=null && activity.company.getCompanyType().equals("GROCERYPORTAL")){
            imgFilters.setVisibility(View.GONE);
        }
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The chat button starts out hidden; when tapped, it opens the chat activity.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });
        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // The keyboard's search action does the same as tapping imgSearch. It returns true to
        // consume only IME_ACTION_SEARCH and lets every other action fall through.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(edtSearch.getText().toString().length() > 0) {
                        getBranches(edtSearch.getText().toString());
                    }else{
                        Toast.makeText(activity, "Please enter restaurant name", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Public so other code can refresh the bar after the cart changes. The badge shows the total
     * quantity, so items with quantities 2 and 3 show "5"; the label shows the cart value
     * formatted for the company's currency.
     */
    public void setBasket() {
        if(activity.shoppingCart.getItemCount() > 0){
            lnBasket.setVisibility(View.VISIBLE);
            int amount = 0;
            for(OrderItem orderItem : activity.shoppingCart.getItems()){
                amount = amount + orderItem.getQuantity();
            }
            tvAmountBasket.setText(amount + "");
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        }else{
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * With isLoadMore false, it shows a non-cancelable progress dialog that later steps close;
     * with true, no dialog is created. The one call here passes false.
     */
    private void getBranches(boolean isLoadMore){
        if(!isLoadMore) {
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
                        // Any exception in the request becomes null, and onPostExecute shows that
                        // as "RESPONSE ERROR".
                        return branchService.getBranchesWithBusinessCategoryId(activity.company.getId(), categoryId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
            }


            @Override
            protected void onPostExecute(final Collection<Branch> branches) {
                // There are three outcomes: a non-empty result is split with updateFilters true
                // and then displayed; an empty one shows the no-stores panel only if nothing has
                // loaded before; null shows the error toast.
                if (branches != null) {
                    if (branches.size() > 0) {
                        getbranch(branches, true);
                        getStores(branches, false);
                        proBar.setVisibility(View.GONE);

                    }else{
                        if(branchesAll.size() == 0) {
                            lnNoStores.setVisibility(View.VISIBLE);
                            // The message follows the company's delivery zone type: ZIPCODE,
                            // ZIPCODE2 and CITYAREA each get their own text, and any other type
                            // gets the name-based one.
                            if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));
                            } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));
                            } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")){
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));
                            }else{
                                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));
                            }
                            mProgressBar.cancel();
                        }else{
                            mProgressBar.cancel();
                        }
                    }
                    }else{
                    // The progress dialog is closed only when this call created it, that is, when
                    // isLoadMore was false.
                    if(!isLoadMore) {
                        mProgressBar.cancel();
                    }
                        Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                        proBar.setVisibility(View.GONE);
                    }
            }
        }.execute();
    }

    /**
     * When branches is non-empty, both lists are built from branchesOpen and branchesClosed rather
     * than from the argument, so getbranch must run first. Each list uses a one-column grid with 5
     * dp spacing, and both section headers stay hidden in every path. It also cancels
     * mProgressBar, so a progress dialog must already have been created.
     */
    private void getStores(final Collection<Branch> branches, boolean updateFilters){
        if(branches.size() > 0) {
            scrStore.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            if(branchesOpen.size() > 0) {
                tvOpen.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                tvOpen.setFocusable(true);
                tvOpen.setText(activity.getResources().getString(R.string.store_restaurant_open));
                adapter = new NewSelectStoreAdapter(getActivity(), branchesOpen, activity.company, "", "", "", activity, false);
                GridLayoutManager layoutManager2 = new GridLayoutManager(activity, 1);
                listView.setLayoutManager(layoutManager2);
                while(listView.getItemDecorationCount() > 0) listView.removeItemDecorationAt(0);
                listView.addItemDecoration(new NewSelectStoreBusinessDialog.GridSpacingItemDecoration(1, dpToPx(5), true));
                listView.setItemAnimator(new DefaultItemAnimator());
                listView.setAdapter(adapter);
                listView.setHasFixedSize(false);
            }else{
                tvOpen.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
            // Built the same way as the open list, but listView2 is made non-focusable.
            if(branchesClosed.size() > 0) {
                tvClose.setVisibility(View.GONE);
                listView2.setVisibility(View.VISIBLE);
                tvClose.setText(activity.getResources().getString(R.string.store_restaurant_closed));
                adapter2 = new NewSelectStoreAdapter(getActivity(), branchesClosed, activity.company, "", "", "", activity, false);
                GridLayoutManager layoutManager3 = new GridLayoutManager(activity, 1);
                listView2.setLayoutManager(layoutManager3);
                while(listView2.getItemDecorationCount() > 0) listView2.removeItemDecorationAt(0);
                listView2.addItemDecoration(new NewSelectStoreBusinessDialog.GridSpacingItemDecoration(1, dpToPx(5), true));
                listView2.setItemAnimator(new DefaultItemAnimator());
                listView2.setAdapter(adapter2);
                listView2.setFocusable(false);
                listView2.setHasFixedSize(false);
            }else{
                tvClose.setVisibility(View.GONE);
                listView2.setVisibility(View.GONE);
            }
            mProgressBar.cancel();
        }else{
            // With no results and nothing loaded before, it hides the scroll view and shows the
            // no-stores panel with a zone-specific message, as in getBranches.
            if(branchesAll.size() == 0) {
                scrStore.setVisibility(View.GONE);
                lnNoStores.setVisibility(View.VISIBLE);
                if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));
                }else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));
                } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")){
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));
                }else{
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));
                }
                mProgressBar.cancel();
            }else{
                mProgressBar.cancel();
            }
        }
    }

    /**
     * Searches by name under Constants.COMPANY_ID, not the activity's company id, and ignores
     * categoryId. A non-empty result replaces the shown lists through updateBranchesSearch.
     */
    private void getBranches(final String name){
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
                    return branchService.getBranchesWithName(Constants.COMPANY_ID, name);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> branches) {

                if (branches != null) {
                    if(branches.size() > 0) {
                        updateBranchesSearch(branches);
                        mProgressBar.cancel();
                    }else{
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_restaurant_for_name), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                }else{
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * New open and closed lists and detached adapters make sure the search result replaces, rather
     * than adds to, the current display; branchesAll still keeps growing.
     */
    private void updateBranchesSearch(Collection<Branch> branchs){
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getbranch(branchs, false);
        getStores(branchs, false);
    }

    /**
     * Matches the clicked view by identity against the fields bound in init. The back image and
     * "search again" both just dismiss the dialog.
     */
    @Override
    public void onClick(View view) {
        if(view == imgBack){
            dismiss();
        }else if(view == tvSearchAgain){
            this.dismiss();
        }else if(view == lnBasket){
            // Shown through the child fragment manager, so the basket dialog belongs to this
            // dialog.
            BasketDialog basketDialog = new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(), "");
        }else if(view == imgFilters){
            // The filters dialog gets branchesFilters, which holds the branches from the category
            // fetch.
            FiltersCuisinesDialog filtersCuisinesDialog = new FiltersCuisinesDialog(branchesFilters);
            filtersCuisinesDialog.show(getChildFragmentManager(), "");
        }else if(view == imgSearch){
            if(edtSearch.getText().toString().length() > 0) {
                getBranches(edtSearch.getText().toString());
            }else{
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Splits spacing so that, with includeEdge, inner gaps equal the outer margins. Example with
     * spanCount 2 and spacing 10: column 0 gets left 10, right 5; column 1 gets left 5, right 10,
     * so the middle gap is 10. With spanCount 1, as used here, every item gets 10 on both sides.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column
            // Only items in the first row (position below spanCount) get top spacing; every item
            // gets bottom spacing.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Converts using the screen density and rounds to the nearest pixel; at density 2.0, dpToPx(5)
     * returns 10.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Returns the static list itself, not a copy, so callers see dialogs as they are added and
     * removed.
     */
    public static List<NewSelectStoreBusinessDialog> getInstances(){
        return instances;
    }

    /**
     * Public way to replace the shown branches, for example from a dialog found through
     * getInstances. Both lists are made visible first so that getStores can hide whichever ends up
     * empty. It needs the view to be created and a progress dialog to exist, because getStores
     * cancels it.
     */
    public void updateBranches(Collection<Branch> branches){
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getbranch(branches, false);
        getStores(branches, true);
    }

}
