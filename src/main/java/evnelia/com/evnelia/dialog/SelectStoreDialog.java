/*
 * Shows a full-screen dialog that lists stores for a postcode, city or area, split into an open
 * list and a closed list. Shortly after the view is created, a timer starts a background
 * BranchService fetch. getbranch merges the result into shared collections and getStores renders
 * it, sizing both ListViews to their full content so they scroll together inside one ScrollView. A
 * name search and the public updateBranches replace only the open and closed collections and
 * re-render, leaving the filter set from the first fetch in place. The header also shows a basket
 * summary and opens basket and cuisine-filter dialogs.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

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
import evnelia.com.evnelia.adapter.SelectStoreAdapter;
import evnelia.com.evnelia.util.Util;
import com.selnenix.evnelia.util.Constants;

/**
 * Clicks on the back, search-again, basket, filter and search views all go to the single onClick
 * below, which tells them apart by identity.
 */
public class SelectStoreDialog extends DialogFragment implements View.OnClickListener {

    private TextView tvOpen, tvClose, tvSearchAgain, tvBasket, tvAmountBasket, tvNoStore;

    private ListView listView, listView2;

    private ImageView imgBack, imgFilters, imgSearch;

    private FrameLayout frTitle;

    private LinearLayout lnNoStores, lnBasket, lnSearchBar;

    private EditText edtSearch;

    private MainActivity activity;

    /**
     * Holds every branch from the location fetch or from any getbranch call, appended without a
     * duplicate check. It is only read to decide whether an empty fetch shows the no-stores panel.
     */
    private Collection<Branch> branchesAll = new LinkedList<Branch>();

    /**
     * Holds the open branches followed by the closed ones, filled only when getbranch runs with
     * setBranches true, which is the location fetch. It is handed to the cuisine filter dialog, so
     * searches and updateBranches leave it unchanged.
     */
    private Collection<Branch> branchesFilters = new LinkedList<Branch>();

    /**
     * Holds the branches Util.checkBranchOpen reports open; branchesClosed holds the rest. A
     * search or updateBranches replaces both with new lists rather than clearing them.
     */
    private Collection<Branch> branchesOpen = new LinkedList<Branch>();

    private Collection<Branch> branchesClosed = new LinkedList<Branch>();

    private SelectStoreAdapter adapter, adapter2;

    private ProgressDialog mProgressBar;

    private ScrollView scrStore;

    /**
     * Starts the first fetch. onDestroy cancels and clears it so it cannot call getBranches after
     * the dialog is destroyed.
     */
    private CountDownTimer countDownTimer;

    private ProgressBar proBar;

    /**
     * With the no-argument constructor, postCodeSearch stays null and city and area stay empty.
     */
    private String postCodeSearch, strCity = "", strArea = "";

    /**
     * Registry of live dialogs. Each one is added in onCreate and removed in both onDetach and
     * onDestroy; the second removal is a no-op.
     */
    private static List<SelectStoreDialog> instances = new ArrayList<>();

    /**
     * The system uses this constructor when it recreates the fragment; the search parameters then
     * keep their field defaults.
     */
    public SelectStoreDialog() {
    }

    /**
     * Stores the location parameters that are sent with the branch fetch; the lint suppression
     * permits a fragment constructor with arguments.
     */
    @SuppressLint("ValidFragment")
    public SelectStoreDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.DialogStyle);

        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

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
        // getDialog returns null when the fragment is not shown as a dialog, so the animation is
        // set only when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a MainActivity, because its company and shoppingCart are read
        // throughout this class.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_select_store, container, false);

        init(view);

        setBasket();

        // A 300 ms countdown with a 1000 ms tick interval does nothing on ticks and acts as a
        // one-shot delay. About 300 ms after the view is returned, onFinish starts the location
        // fetch with its blocking progress dialog.
        countDownTimer = new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                getBranches(false);
            }
        };
        countDownTimer.start();

        return view;
    }

    /**
     * Sorts result into the open and closed lists with Util.checkBranchOpen, skipping any branch
     * already present there (by Branch.equals), and appends every branch to branchesAll. With
     * setBranches true it then appends the whole open list and the whole closed list to
     * branchesFilters, without deduplication. For example, two open branches and one closed branch
     * give a filter list of open, open, closed. An empty result changes nothing.
     */
    private void getbranch(Collection<Branch> result, boolean setBranches) {
        if (result.size() > 0) {
            branchesAll.addAll(result);

            for (Branch branch : result) {
                if (Util.checkBranchOpen(branch)) {
                    if (!branchesOpen.contains(branch)) {
                        branchesOpen.add(branch);
                    }
                } else {
                    if (!branchesClosed.contains(branch)) {
                        branchesClosed.add(branch);
                    }
                }
            }

            if(setBranches) {
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesClosed);
            }
        }
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        scrStore = (ScrollView) view.findViewById(R.id.scr_store);

        tvOpen = (TextView) view.findViewById(R.id.tv_open);
        tvClose = (TextView) view.findViewById(R.id.tv_close);

        listView = (ListView) view.findViewById(R.id.list_view);
        listView2 = (ListView) view.findViewById(R.id.list_view2);

        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvSearchAgain = (TextView) view.findViewById(R.id.tv_search_again);

        tvBasket = (TextView) view.findViewById(R.id.tv_basket);

        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        lnSearchBar = (LinearLayout) view.findViewById(R.id.search_bar);

        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);

        tvNoStore = (TextView) view.findViewById(R.id.tv_no_stores);

        edtSearch = (EditText) view.findViewById(R.id.edt_search);

        imgFilters = (ImageView) view.findViewById(R.id.img_filters);
        imgSearch = (ImageView) view.findViewById(R.id.img_search);

        proBar = (ProgressBar) view.findViewById(R.id.pro_bar);

        // Grocery-portal companies get no cuisine filter button; with no company the button keeps
        // its layout visibility.
        if (activity.company != null) {
            if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
                imgFilters.setVisibility(View.GONE);
            }
        }

        // The chat button is hidden, although its listener would open the chat screen if it were
        // shown.
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

        // Both section headers stay hidden until getStores knows whether each list has entries.
        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);

        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a name search, and that action is
                // consumed. An empty field shows a toast instead of calling the service. Other
                // actions return false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (edtSearch.getText().toString().length() > 0)
                        getBranches(edtSearch.getText().toString());
                    else
                        Toast.makeText(activity, "Please enter restaurant name", Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows the basket bar only when the cart holds items. The badge shows total quantity, not the
     * number of lines: lines with quantities 2 and 3 show "5". The label shows the cart value
     * formatted by Util for the company.
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);

            int count = 0;
            for (OrderItem order : activity.shoppingCart.getItems()) {
                count = order.getQuantity() + count;
            }

            tvAmountBasket.setText("" + count);
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches branches for the company's delivery zone type, postcode (passed for both postcode
     * arguments), city and area. Only when isLoadMore is false is a non-cancellable progress
     * dialog created, so the failure branch cancels it only in that case. Exceptions in the
     * background call are printed and become null, which onPostExecute reports with a response
     * error toast.
     */
    private void getBranches(boolean isLoadMore) {
        if (!isLoadMore) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Collection<Branch>> task = new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.getBranchesWithDeliveryZoneType(activity.company.getDeliveryZoneType(), postCodeSearch, postCodeSearch, strCity, strArea, Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> result) {
                // Non-empty results are merged with setBranches true, so the filter set is built
                // from this fetch. getStores then renders them and cancels the progress dialog.
                if (result != null) {
                    if (result.size() > 0) {
                        getbranch(result, true);
                        getStores(result, false);
                        proBar.setVisibility(View.GONE);
                    } else {
                        // An empty response shows the no-stores panel only if nothing was fetched
                        // before. The message follows the delivery zone type: "CITYAREA" picks
                        // no_restaurant_for_cityarea, and any type not listed falls back to the
                        // name message.
                        if (branchesAll.size() == 0) {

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
                        } else {
                            mProgressBar.cancel();
                        }
                    }
                } else {
                    if (!isLoadMore) {
                        mProgressBar.cancel();
                    }
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    proBar.setVisibility(View.GONE);
                }
            }

        };
        task.execute();
    }

    /**
     * Renders the current open and closed lists, each under its own header with its own adapter,
     * and hides any header and list whose collection is empty. Each ListView is resized to its
     * full content height because it sits inside scrStore. result only decides between rendering
     * and the empty-state path, which mirrors getBranches. Every path cancels mProgressBar, so an
     * earlier fetch must have created it.
     */
    private void getStores(Collection<Branch> result, boolean sorting) {
        if (result.size() > 0) {
            scrStore.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            // Sizing is skipped once the fragment is no longer attached to an activity.
            if (getActivity() != null)
                setListViewHeightBasedOnItems(listView);

            if (branchesOpen.size() > 0) {
                tvOpen.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                tvOpen.setFocusable(true);
                tvOpen.setText(activity.getResources().getString(R.string.store_restaurant_open));
                adapter = new SelectStoreAdapter(getActivity(), branchesOpen, activity.company, postCodeSearch, strCity, strArea, activity, listView, true);
                listView.setAdapter(adapter);
                if (getActivity() != null)
                    setListViewHeightBasedOnItems(listView);
            } else {
                tvOpen.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }

            if (branchesClosed.size() > 0) {
                tvClose.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);
                tvClose.setText(activity.getResources().getString(R.string.store_restaurant_closed));
                adapter2 = new SelectStoreAdapter(getActivity(), branchesClosed, activity.company, postCodeSearch, strCity, strArea, activity, listView2, true);
                listView2.setAdapter(adapter2);
                listView2.setFocusable(false);
                if (getActivity() != null)
                    setListViewHeightBasedOnItems(listView2);
            } else {
                tvClose.setVisibility(View.GONE);
                listView2.setVisibility(View.GONE);
            }

            mProgressBar.cancel();
        } else {
            if (branchesAll.size() == 0) {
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
            } else {
                mProgressBar.cancel();
            }
        }
    }

    /**
     * Searches the company's branches by name. Unlike the location fetch, it always shows the
     * progress dialog. An empty result only shows a toast and leaves the current lists on screen.
     */
    private void getBranches(final String name) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        AsyncTask<Void, Void, Collection<Branch>> task = new AsyncTask<Void, Void, Collection<Branch>>() {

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
            protected void onPostExecute(Collection<Branch> result) {
                if (result != null) {
                    if (result.size() > 0) {
                        updateBranchesSearch(result);
                        mProgressBar.cancel();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_restaurant_for_name), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }

        };
        task.execute();
    }

    /**
     * Replaces the open and closed lists with new ones and detaches both adapters, then classifies
     * result without touching the filter set. branchesAll keeps growing.
     */
    private void updateBranchesSearch(Collection<Branch> result) {
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getbranch(result, false);
        getStores(result, false);
    }

    @Override
    public void onClick(View view) {
        // Back and search-again both just close the dialog.
        if (view == imgBack) {
            dismiss();
        } else if (view == tvSearchAgain) {
            dismiss();
        } else if (view == lnBasket) {
            BasketDialog dialog = new BasketDialog(activity.shoppingCart);
            dialog.show(getChildFragmentManager(), "");
        } else if (view == imgFilters) {
            // The filter dialog receives branchesFilters, which holds the location fetch's
            // branches, not the current search result.
            FiltersCuisinesDialog dialog = new FiltersCuisinesDialog(branchesFilters);
            dialog.show(getChildFragmentManager(), "");
        } else if (view == imgSearch) {
            if (edtSearch.getText().toString().length() > 0) {
                getBranches(edtSearch.getText().toString());
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets a ListView's height to the sum of its rows, so it shows every row inside the outer
     * ScrollView instead of scrolling by itself. Each row view is built from the adapter and
     * measured with at most the list's width and unrestricted height. Divider heights between rows
     * and the vertical padding are then added. For example, three 100 px rows, 2 px dividers and 8
     * px top and bottom padding give 300 + 4 + 16 = 320 px. Without an adapter nothing changes.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);

                if (item != null) {
                    item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.UNSPECIFIED);
                    totalItemsHeight += item.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Get padding
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Returns the static list itself, so callers see later additions and removals.
     */
    public static List<SelectStoreDialog> getInstances() {
        return instances;
    }

    /**
     * Rebuilds the open and closed lists from branches and re-renders them. Both lists are made
     * visible first, so getStores hides only the empty ones. The filter set is left unchanged, and
     * getStores cancels mProgressBar, so an earlier fetch must have created it.
     */
    public void updateBranches(Collection<Branch> branches) {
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
