/*
 * Shows a full-screen dialog of the branches that serve a postcode, city and area, loaded ten at a
 * time, with a basket summary and a name search. After the view is built, a 300 ms timer starts
 * the first paged request. Scrolling to the end of the list fetches the next page, and each page
 * is added to shared collections that feed both the list adapter and the cuisine filter dialog. A
 * name search, or an outside call to updateBranches, replaces the list contents and removes the
 * scroll listener, so paging stops for the rest of the dialog's life. A static list records every
 * instance between onCreate and onDestroy or onDetach.
 */
package evnelia.com.evnelia.dialog;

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
import android.widget.AbsListView;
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

public class SelectStoreMoreBranchDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Every branch returned by paged loads, in arrival order; paged results are appended without a
     * duplicate check and are never cleared here.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();
    /**
     * Input for the cuisine filter dialog; filled only by paged loads, with the current open list
     * followed by the closed list.
     */
    private Collection<Branch> branchesFilters = new LinkedList<>();
    private Collection<Branch> branchesOpen = new LinkedList<>();
    private Collection<Branch> branchesClosed = new LinkedList<>();

    /**
     * Shared by all instances; each instance adds itself in onCreate and removes itself in
     * onDestroy or onDetach, where a second remove does nothing.
     */
    private static List<SelectStoreMoreBranchDialog> instances = new ArrayList<>();

    private MainActivity activity;
    private TextView tvOpen;
    private TextView tvClose;
    private TextView tvBasket, tvSearchAgain, tvNoStore;
    private FrameLayout frTitle;
    private ListView listView, listView2;
    private ImageView imgBack, imgFilters;
    private SelectStoreAdapter adapter, adapter2;
    private LinearLayout lnNoStores, lnBasket, lnSearchBar;
    private ProgressDialog mProgressBar;
    private EditText edtSearch;
    private ImageView imgSearch;
    private ProgressBar proBar;
    private ScrollView scrStore;

    private String postCodeSearch;

    private String strCity = "",strArea = "";

    /**
     * Page size sent with each paged request; a page shorter than this marks the data as fully
     * loaded.
     */
    private  int LIMIT = 10;
    private int offset;

    /**
     * isDataReturned stays false while a page request is in flight, so the scroll listener cannot
     * start a second request during that time.
     */
    private boolean isDataReturned = false, isLoadedAll = false, isRefreshing = false;

    private TextView tvAmountBasket;

    public SelectStoreMoreBranchDialog() {

    }

    /**
     * Stores the search keys used by every paged request; with the no-argument constructor,
     * postCodeSearch stays null and city and area stay empty.
     */
    public SelectStoreMoreBranchDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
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

        // getDialog() returns null when the fragment is not shown as a dialog, so the animation is
        // set only when there is a window.
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_select_store_more_branch, container, false);

        init(view);
        setBasket();

        offset = 0;
        isDataReturned = false;

        // Acts as a 300 ms delay before the first load; the tick interval exceeds the total, so
        // ticks never matter and onTick stays empty.
        new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                getBranches(false);
            }
        }.start();

        return view;
    }

    /**
     * Appends each branch to branchesAll and sorts it into the open or closed list by
     * Util.checkBranchOpen, using equals to skip branches already sorted; with isFilter true,
     * branchesFilters then receives the whole current open and closed lists, not just this page.
     */
    private void getbranch(Collection<Branch> branchesOnline, boolean isFilter) {

        if (branchesOnline.size() > 0) {
            branchesAll.addAll(branchesOnline);

            for (Branch branch : branchesOnline) {

                if (Util.checkBranchOpen(branch)) {

                    if (!branchesOpen.contains(branch))
                        branchesOpen.add(branch);
                } else {

                    if (!branchesClosed.contains(branch))
                        branchesClosed.add(branch);
                }
            }

            if (isFilter) {
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesClosed);
            }
        }

    }

    private void init(View v) {

        frTitle = v.findViewById(R.id.fr_title);
        lnNoStores = v.findViewById(R.id.ln_no_stores);
        tvOpen = v.findViewById(R.id.tv_open);
        tvClose = v.findViewById(R.id.tv_close);
        listView = v.findViewById(R.id.list_view);
        imgBack = v.findViewById(R.id.img_back);
        tvSearchAgain = v.findViewById(R.id.tv_search_again);
        tvBasket = v.findViewById(R.id.tv_basket);
        lnBasket = v.findViewById(R.id.ln_basket);
        lnSearchBar = v.findViewById(R.id.search_bar);
        tvAmountBasket = v.findViewById(R.id.tv_amount_basket);


        tvNoStore = v.findViewById(R.id.tv_no_stores);
        edtSearch = v.findViewById(R.id.edt_search);
        imgFilters = v.findViewById(R.id.img_filters);
        imgSearch = v.findViewById(R.id.img_search);
        proBar = v.findViewById(R.id.pro_bar);

        // Grocery-portal companies get no cuisine filter button.
        if (activity.company.getCompanyType().equals("GROCERYPORTAL")){
            imgFilters.setVisibility(View.GONE);
        }

        // The chat button is hidden, but it keeps a listener that opens the chat screen if it is
        // shown.
        FloatingActionButton myFab = (FloatingActionButton) v.findViewById(R.id.fab);
        myFab.setVisibility(View.GONE);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(activity, ZopimChatActivity.class);
                startActivity(mIntent);
            }
        });

        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning true consumes it, and
                // any other action is passed on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (edtSearch.getText().toString().length() > 0) {
                        getBranches(edtSearch.getText().toString());
                    } else {
                        Toast.makeText(activity, "Please enter restaurant name", Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                // load the next page once the last row is fully visible
                if (listView.getAdapter() != null) {
                    // Requests the next page only when the last row is fully on screen, no request
                    // is pending, and the last page was full; for example, with 20 rows the last
                    // visible position must be 19 and that row's bottom at or above the list's
                    // height.
                    if ((listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) && (listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()) && isDataReturned && !isLoadedAll) {
                        proBar.setVisibility(View.VISIBLE);
                        getBranches(true);
                    }
                }
            }
        });
    }

    /**
     * Shows the basket bar only when the cart has items; the badge is the sum of quantities, so
     * items with quantities 1 and 3 show "4", and the label is the cart value formatted in the
     * company's currency.
     */
    public void setBasket() {

        if (activity.shoppingCart.getItemCount() > 0) {

            lnBasket.setVisibility(View.VISIBLE);
            int amount = 0;
            for (OrderItem orderItem : activity.shoppingCart.getItems()) {
                amount += orderItem.getQuantity();
            }

            tvAmountBasket.setText(amount + "");
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else
            lnBasket.setVisibility(View.GONE);
    }

    /**
     * Loads one page at the current offset; only the first load (isLoadMore false) shows a
     * blocking progress dialog, while later pages rely on the footer spinner shown by the scroll
     * listener.
     */
    private void getBranches(boolean isLoadMore) {

        isDataReturned = false;
        if (!isLoadMore) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    // Any exception is printed and turned into a null result, which onPostExecute
                    // reports as a response error.
                    return branchService.getBranchesWithDeliveryZoneType(activity.company.getDeliveryZoneType(), postCodeSearch, postCodeSearch, strCity, strArea, Constants.COMPANY_ID, LIMIT, offset);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {

                if (branches != null) {
                    if (branches.size() > 0) {
                        // Each non-empty page is passed to getStores with isLoadMore false, so the
                        // adapter is rebuilt over all branches and the list jumps to the first row
                        // of the new page.
                        getbranch(branches, true);
                        getStores(branches, false);

                        proBar.setVisibility(View.GONE);
                    } else {
                        // An empty page shows the no-stores panel only when nothing was loaded
                        // before; otherwise isDataReturned stays false, so the scroll listener
                        // never asks for another page.
                        if (branchesAll.size() == 0) {
                            isDataReturned = true;
                            lnNoStores.setVisibility(View.VISIBLE);
                            tvNoStore.setText("No Restaurant for name entered");
                            mProgressBar.cancel();
                        } else
                            mProgressBar.cancel();
                    }
                } else {
                    if (!isLoadMore)
                        mProgressBar.cancel();

                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    proBar.setVisibility(View.GONE);
                }

            }
        }.execute();
    }

    /**
     * Advances paging state and shows the branches; with isLoadMore false the adapter covers every
     * loaded branch, and with true it covers only the given collection.
     */
    private void getStores(Collection<Branch> branches, boolean isLoadMore) {


        if (branches.size() > 0) {
            // Offset advances by LIMIT, not by the page size; the short last page that ends paging
            // does not need an exact offset.
            offset += LIMIT;
            // For example, a page of 7 marks paging complete, while a page of exactly 10 allows
            // one more request that may come back empty.
            isLoadedAll = (branches.size() < LIMIT);
            isDataReturned = true;
            isRefreshing = false;
            lnNoStores.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            if (!isLoadMore) {
                adapter = new SelectStoreAdapter(getActivity(), branchesAll, activity.company, postCodeSearch, strCity, strArea, activity, listView, false);
            } else {
                adapter = new SelectStoreAdapter(getActivity(), branches, activity.company, postCodeSearch, strCity, strArea, activity, listView, false);
            }

            listView.setAdapter(adapter);
            if (!isLoadMore)
                listView.setSelection(offset - (LIMIT));

            // Cancels whatever progress dialog was created last, which on load-more calls is the
            // one from the first load.
            mProgressBar.cancel();
        } else {
            if (branchesAll.size() == 0) {
                isDataReturned = true;
                lnNoStores.setVisibility(View.VISIBLE);
                tvNoStore.setText("No Restaurant for name entered");
                mProgressBar.cancel();
            } else
                mProgressBar.cancel();
        }
    }

    /**
     * Runs a name search across the company's branches, independent of postcode, city, area and
     * paging, and always shows the blocking progress dialog.
     */
    private void getBranches(final String nameSearch) {

        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    return branchService.getBranchesWithName(Constants.COMPANY_ID, nameSearch);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {

                if (branches != null) {
                    if (branches.size() > 0) {
                        // Only a non-empty result replaces the list; an empty or failed search
                        // leaves the current list on screen and shows a toast.
                        updateBranchesSearch(branches);
                        mProgressBar.cancel();
                    } else {
                        Toast.makeText(activity, "No Restaurant for name entered", Toast.LENGTH_SHORT).show();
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
     * Replaces the list with the search results only; the scroll listener is removed first, so
     * paging does not resume on top of search results.
     */
    private void updateBranchesSearch(Collection<Branch> branches) {

        listView.setOnScrollListener(null);
        // Open and closed lists are replaced, but branchesAll keeps paged results and getbranch
        // appends these results to it; branchesFilters is left unchanged because isFilter is
        // false.
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();

        listView.setAdapter(null);
        getbranch(branches, false);

        if (branches.size() > 0) {
            lnNoStores.setVisibility(View.GONE);

            if (branches.size() > 0) {

                // The open header is given text and made focusable but stays hidden, like the
                // closed header below.
                tvOpen.setVisibility(View.GONE);
                tvOpen.setFocusable(true);
                tvOpen.setText("Restaurant Open");

                adapter = new SelectStoreAdapter(getActivity(), branches, activity.company, postCodeSearch, strCity, strArea,activity, listView, false);
                listView.setAdapter(adapter);

            } else
                tvOpen.setVisibility(View.GONE);

            mProgressBar.cancel();
        } else {
            lnNoStores.setVisibility(View.VISIBLE);
            tvNoStore.setText("No open restaurant for name entered");
            mProgressBar.cancel();
        }

        tvClose.setVisibility(View.GONE);

    }

    /**
     * Back and "search again" both just close the dialog; the basket and filter dialogs are shown
     * as child fragments so they belong to this dialog.
     */
    @Override
    public void onClick(View v) {

        if (v == imgBack)
            this.dismiss();
        else if (v == tvSearchAgain)
            this.dismiss();
        else if (v == lnBasket) {

            BasketDialog dialog = new BasketDialog(activity.shoppingCart);
            dialog.show(getChildFragmentManager(), "");
        } else if (v == imgFilters) {
            // The filter dialog receives branchesFilters itself, so it sees the branches that
            // paged loads have gathered so far.
            FiltersCuisinesDialog dialog = new FiltersCuisinesDialog(branchesFilters);
            dialog.show(getChildFragmentManager(), "");

        } else if (v == imgSearch) {

            // Same non-empty check as the keyboard search action, so the button and the keyboard
            // behave alike.
            if (edtSearch.getText().toString().length() > 0) {
                getBranches(edtSearch.getText().toString());
            } else {
                Toast.makeText(activity, "Please enter restaurant name", Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Sets the list's height to fit every row, so it can sit inside a scrolling parent without
     * scrolling itself; for example, three 100 px rows, 8 px top and bottom padding and 2 px
     * dividers give 316 + 4 = 320 px.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items, plus the list's vertical padding.
            int totalItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            // AT_MOST caps each row at the list's current width, so this must run after layout,
            // when getWidth() is no longer zero.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                if (item != null) {
                    item.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // A height spec of 0 is UNSPECIFIED, so each row reports its full natural
                    // height.
                    item.measure(widthSpec, 0);
                    totalItemsHeight += item.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Returns the live shared list itself, so callers see instances added and removed afterwards
     * and can change it.
     */
    public static List<SelectStoreMoreBranchDialog> getInstances() {
        return instances;
    }

    /**
     * Public entry point that replaces the list with the given branches and stops scroll paging;
     * getStores then advances the offset and shows only these branches without moving the
     * selection.
     */
    public void updateBranches(Collection<Branch> branches) {

        listView.setOnScrollListener(null);
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        getbranch(branches, false);

        getStores(branches, true);

    }
}
