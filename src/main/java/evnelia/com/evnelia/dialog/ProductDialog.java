/*
 * Shows a paged, searchable list of products for one branch, menu and category, with a basket
 * summary bar. onCreateView wires the views in init, fills the basket totals and, after a 300 ms
 * timer, requests the first page through getProductStores. getProductStores calls ProductService
 * on an AsyncTask and hands each page to setProduct, which appends it to productsAll, advances
 * offset by LIMIT and rebuilds the adapter. Scrolling to the bottom asks for the next page only
 * while isDataReturned is true and isLoadedAll is false. A search resets paging and reloads with
 * the typed prefix; each created instance sits in a static list until destroyed or detached.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.ProductService;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.ProductAdapter;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class ProductDialog extends DialogFragment implements View.OnClickListener {

    private ImageView imgBack;
    private TextView tvTitle,tvBasket,tvAmountBasket;
    private ProgressBar proBar;
    private ListView listView;
    private LinearLayout lnNoProducts,lnBasket;
    private ProductAdapter productAdapter;
    private Branch branch;
    private Menu menu;
    private Category category;
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    /**
     * LIMIT is the page size and offset is where the next page starts; offset grows by LIMIT after
     * each non-empty page, so it goes 0, 30, 60.
     */
    private int LIMIT=30, offset=0;
    /**
     * isDataReturned is false while a request is in flight, which blocks further scroll loads.
     * isLoadedAll becomes true once a page comes back shorter than LIMIT. The getProductStores
     * parameter of the same name shadows isRefreshing.
     */
    private boolean isDataReturned=false,isLoadedAll=false, isRefreshing=false;
    /**
     * Holds every page received, in order; list positions index into it through toArray.
     */
    private Collection<Product> productsAll=new LinkedList<>();
    private ProgressDialog mProgressBar;
    private EditText edtSearch;
    private ImageView imgSearch;
    private String startsWith;

    /**
     * Static registry of live dialogs: added in onCreate, removed in onDestroy and onDetach.
     * Removing an instance that is already gone has no effect.
     */
    private static List<ProductDialog> instances = new ArrayList<>();

    public ProductDialog() {
        //Empty Constructor
    }

    /**
     * Stores the three objects that the title and the product query read; they are not put in the
     * fragment arguments.
     */
    @SuppressLint("ValidFragment")
    public ProductDialog(Branch branch, Menu menu, Category category) {
        this.branch = branch;
        this.menu = menu;
        this.category = category;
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
    public void onStart()
    {
        super.onStart();
        // safety check
        if (getDialog() != null)  getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast ties this dialog to MainActivity, whose languageCountry, shoppingCart and
        // company fields are read below.
        activity = (MainActivity) getActivity();
        checkConnectInternet=new CheckConnectInternet(activity);

        View view = inflater.inflate(R.layout.dialog_product, container,
                false);

        init(view);
        setBasket();


        // Load the first page once, after a 300 ms delay
        new CountDownTimer(300, 1000){

            public void onFinish() {
                // The first load is neither load-more nor refresh, so it shows the blocking
                // progress dialog.
                getProductStores(false, false);
            }

            public void onTick(long tick) {
            }
        }.start();

        return view;
    }

    private void init(View view){

        imgBack=(ImageView)view.findViewById(R.id.img_back);
        tvTitle=(TextView)view.findViewById(R.id.tv_title);
        tvBasket=(TextView)view.findViewById(R.id.tv_basket);
        tvAmountBasket=(TextView)view.findViewById(R.id.tv_amount_basket);
        proBar = (ProgressBar) view.findViewById(R.id.pro_bar);
        listView=(ListView)view.findViewById(R.id.list_view) ;

        lnBasket=(LinearLayout)view.findViewById(R.id.ln_basket);
        lnNoProducts=(LinearLayout)view.findViewById(R.id.ln_no_products);
        edtSearch=(EditText)view.findViewById(R.id.edt_search);
        imgSearch=(ImageView)view.findViewById(R.id.img_search);

        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // The title defaults to the plain name and is then always overwritten. The menu's second
        // or third language is matched against the activity language, and anything else falls back
        // to name1; for example, a match on getLanguage3 shows getName3.
        tvTitle.setText(category.getName());
        if(activity.languageCountry.equals(menu.getLanguage2())){
            tvTitle.setText(category.getName2());
        } else  if(activity.languageCountry.equals(menu.getLanguage3())){
            tvTitle.setText(category.getName3());
        } else {
            tvTitle.setText(category.getName1());
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the accumulated productsAll. The list is disabled for
                // 2.5 s so a quick second tap cannot open another AddItemDialog.
                new AddItemDialog(menu,0,0,category,(Product)productsAll.toArray()[position]).show(getChildFragmentManager(), "");
                listView.setEnabled(false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setEnabled(true);
                    }
                }, 2500);
            }
        });

        // load the next page when the list is scrolled to the bottom
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                if (listView.getAdapter() == null)
                    return;

                // The last child can be null while the list is still laying out its rows.
                if (listView.getChildAt(listView.getChildCount() - 1) == null)
                    return;

                // Fires only when the last adapter item is visible and its bottom edge lies within
                // the list's height, meaning the list is scrolled fully to the end.
                if (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 &&
                        listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()){

                    if(isDataReturned && !isLoadedAll){
                        proBar.setVisibility(View.VISIBLE);
                        getProductStores(true,  false);
                    }
                }
            }
        });

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action is handled; returning true consumes it even when
                // the text is empty.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(edtSearch.getText().toString().length()>0){
                        startsWith=edtSearch.getText().toString();
                        // Resets paging so the search results start from the first page.
                        offset =0;
                        LIMIT=30;
                        getProductStores(false, true);
                    }else{
                        Toast.makeText(activity,
                                getResources().getString(R.string.please_enter_product_branch_name)
                                ,Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });

    }

    private void getProductStores(boolean isLoadMore, boolean isRefreshing){

        // A refresh drops the accumulated products and detaches the adapter so old rows disappear
        // before the new ones arrive.
        if (isRefreshing && !isLoadMore){
            productsAll= new LinkedList<>();
            listView.setAdapter(null);
        }

        this.isDataReturned=false;

        // Initial loads and searches show a modal dialog; load-more relies on the inline proBar
        // shown by the scroll listener.
        if(!isLoadMore){
            mProgressBar=new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        final ProductService productService=new ProductService();
        productService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Product>>() {

            @Override
            protected Collection<Product> doInBackground(Void... params) {
                try{

                   // offset, LIMIT and startsWith are fields read on the background thread when
                   // the task runs. startsWith stays null until the first search.
                   return productService.findProducts(false, offset, LIMIT
                            ,branch.getId(), menu.getId(), category.getId(),
                            "optionoptiongroups,productoptiongroups,productdaytimes,producttags,ingredients,nutritions",
                            1, 0, startsWith);

                }catch (Exception e){
                    e.printStackTrace();
                    // A null result sends onPostExecute to the error toast.
                    return  null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Product> products){
                if(products != null){
                    setProduct(products);
                }else{
                    // A load-more request did not open a dialog, so nothing is cancelled for it.
                    if(!isLoadMore){
                        mProgressBar.cancel();
                    }
                    Toast.makeText(activity,"RESPONSE ERROR",Toast.LENGTH_SHORT).show();
                }
                // The footer bar is hidden after both success and failure.
                proBar.setVisibility(View.GONE);
            }
        }.execute();
    }

    private void setProduct(Collection<Product> products){
        // Each non-empty page is appended and advances offset; a short page marks the end. For
        // example, pages of 30 and then 12 leave offset at 60 with isLoadedAll true.
        if(products.size()>0){
            this.productsAll.addAll(products);
            offset += LIMIT;
            isLoadedAll=products.size()<LIMIT;
            this.isDataReturned=true;
            this.isRefreshing=false;
            lnNoProducts.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            productAdapter=new ProductAdapter(activity, productsAll, activity, menu);
            listView.setAdapter(productAdapter);
            // The adapter is rebuilt over the whole collection, so this scrolls to the first row
            // of the new page. After the second page, offset is 60 and row 30 is selected.
            listView.setSelection(offset - LIMIT);
            mProgressBar.cancel();
        }
        else if(productsAll.size()==0){
            this.isDataReturned = true;
            lnNoProducts.setVisibility(View.VISIBLE);
            mProgressBar.cancel();
        } else{
            // For an empty later page, isDataReturned stays false, so scrolling requests no
            // further pages.
            mProgressBar.cancel();
        }
    }

    /**
     * Sums item quantities for the count badge and formats the cart value with the company's
     * currency.
     */
    public void setBasket(){

        int amount=0;

        for (OrderItem item: activity.shoppingCart.getItems()) {
            amount = amount + item.getQuantity();
        }

        tvAmountBasket.setText(""+amount);
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity,activity.company,activity.shoppingCart.getValue()));
    }

    @Override
    public void onClick(View v) {

        // Matches the clicked view by identity against the stored views.
        if(v== imgBack){
            dismiss();
        } else if(v== lnBasket){
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        } else if(v== imgSearch){
            // Mirrors the keyboard search path: it needs non-empty text and resets paging before a
            // refreshing load.
            if(edtSearch.getText().toString().length()>0){
                startsWith=edtSearch.getText().toString();
                offset =0;
                LIMIT=30;
                getProductStores(false, true);
            }else{
                Toast.makeText(activity,getResources().getString(R.string.please_enter_product_branch_name),Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Returns the live static list itself, so callers see additions and removals as they happen.
     */
    public static List<ProductDialog> getInstances() {
        return instances;
    }
}
