/*
 * Shows one branch as a store page: a header with the branch's name, address or cuisines, open
 * state, accepted order and payment types, discount offers, delivery fee and minimum order, and
 * below it the menu's categories as tabs over two-column product grids. onCreateView binds the
 * views and fills the header at once, then a 300 ms timer starts the menu fetch. Menus, delivery
 * zones and single products are each fetched in an AsyncTask whose onPostExecute applies the
 * result on the main thread. A chosen menu becomes groupList and productMap, and setupRecyclerView
 * turns those into parallel lists of category headers and grids that the tab and scroll listeners
 * keep in step. Tapping a product fetches it and opens AddItemDialog, and each dialog is kept in a
 * static list from onCreate until it detaches or is destroyed.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.MenuService;
import com.selnenix.core.service.ProductService;
import com.selnenix.core.service.api.v1.DeliveryZoneService;
import com.selnenix.core.util.DateUtil;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.adapter.MenuAdapter;
import evnelia.com.evnelia.object.ScrollableTabView;
import evnelia.com.evnelia.util.Util;

/**
 * DialogFragment that also handles its own header clicks. Most fields below are filled by
 * onCreateView, init and the async callbacks, so view fields stay null until init has run.
 */
public class MenuDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Host activity, cast in onCreateView. Nearly every method reads company, language, location,
     * cart or post code fields from it, so it must be set before the header and menu code runs.
     */
    private MainActivity activity;
    /**
     * Shared by getMenu and getProductMenu. Each call replaces it with a new non-cancelable
     * dialog, and each onPostExecute cancels whichever dialog the field holds at that moment.
     */
    private ProgressDialog mProgressBar;
    private Collection<Product> products = new LinkedList<>();
    /**
     * The store being shown. The branch-free constructor leaves it null; setStoreDetail and
     * checkOrderDiscount test for null before reading it.
     */
    private Branch branch;
    /**
     * Review count and average rating. The reviews row is shown only when both are non-null, and
     * both are handed unchanged to InfoDialog.
     */
    private Integer count;
    private Double numberStar;
    private FrameLayout frTitle;
    private RecyclerView mRecyclerView;
    /**
     * Display names of the current menu's categories in category order. Index i here is also tab
     * i, section i in lnRecyclerView and position i in the menu's categories collection.
     */
    private List<String> groupList;
    /**
     * Category display name to that category's products, in insertion order. Because names are
     * keys, two categories with the same display name leave only the later one's products, and
     * both sections built from groupList show that list.
     */
    private Map<String, Collection<Product>> productMap;
    private MenuAdapter.RecyclerViewClickListener mListener;
    private ImageView imgLogo, imgDelivery, imgCollection, imgCard, imgCash, imgBack, imgInfo, imgBasket;
    private TextView tvBasket, tvMenu, tvAmountBasket, tvName, tvAddress, tvDeliveryFee, tvMinOrder, tvIsOpen, tvPostCode, tvCountReviews;
    private LinearLayout lnBasket, lnOff, lnDeliveryFee, lnMinOrder, lnReviews, lnMenus, lnRecyclerView;
    private View viewPaymentMethod, vMenus;
    /**
     * Tab strip whose titles come from groupList; taps go to mTabListener, which scrolls to the
     * matching header.
     */
    private ScrollableTabView mTabView;
    /**
     * Grid for each category, index-aligned with lnCategories and groupList; setupRecyclerView
     * clears and refills both lists together.
     */
    private ArrayList<RecyclerView> recyclerViews = new ArrayList<>();
    /**
     * Header layout for each category; its top is the scroll target for a tab tap and the start of
     * the range the scroll listener tests.
     */
    private ArrayList<LinearLayout> lnCategories = new ArrayList<>();
    /**
     * Set by the NestedScrollView scroll callback and cleared by the ViewTreeObserver scroll
     * callback; mTabListener only scrolls while it is false.
     */
    private boolean scrollviewFlag = false;
    /**
     * True for 300 ms after a tab tap, during which the scroll listener does not change the
     * selected tab, so a tap-driven smooth scroll does not fight the tab selection.
     */
    private boolean tabviewFlag = false;
    private RatingBar ratingBar;
    private MenuAdapter adapter;
    /**
     * When true, findDeliveryZones writes no fee or minimum order and hides the minimum order row.
     */
    private boolean isOrderCollection = false;
    /**
     * Static, so it is shared by every MenuDialog and outlives any one dialog; entries are added
     * in onCreate and removed in onDetach and onDestroy.
     */
    private static List<MenuDialog> instances = new ArrayList<>();
    private Spinner spinMenus;
    private NestedScrollView scrollView;
    /**
     * Spinner labels, one per menu, in the same order as menus.toArray(), so a spinner position
     * also indexes the matching menu.
     */
    private String[] strMenus;
    private Collection<Menu> menus;
    /**
     * Menu currently displayed; MenuAdapter and AddItemDialog receive it.
     */
    private Menu menu;
    /**
     * Rounded-corner transform for the logo: 10 dp corners, a zero-width border and not oval.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(10)
            .oval(false)
            .build();

    /**
     * Arguments are kept only in fields, not in a Bundle. The framework re-creates fragments
     * through the no-argument constructor, which sets none of them.
     */
    public MenuDialog(Branch branch, Integer count, Double numberStar) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
    }

    /**
     * Same as the three-argument form, plus isOrderCollection, which suppresses the delivery fee
     * and minimum order in findDeliveryZones.
     */
    public MenuDialog(Branch branch, Integer count, Double numberStar, boolean isOrderCollection) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
        this.isOrderCollection = isOrderCollection;
    }

    /**
     * count and numberStar stay null here, so setStoreDetail hides the reviews row.
     */
    public MenuDialog(Branch branch) {
        this.branch = branch;
    }

    /**
     * Branch plus collection mode, with no reviews; the reviews row is hidden.
     */
    public MenuDialog(Branch branch, boolean isOrderCollection) {
        this.branch = branch;
        this.isOrderCollection = isOrderCollection;
    }

    /**
     * Leaves branch, count and numberStar null and isOrderCollection false.
     */
    public MenuDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, and onCreate runs before onCreateDialog,
        // so the style applies to this dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registration lasts until onDetach or onDestroy removes it.
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDetach may already have removed this entry; List.remove then finds nothing and returns
        // false, so the second removal changes nothing.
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
        // getDialog returns null when the fragment is not shown as a dialog, so the fade animation
        // is set only when a dialog window exists.
        if(getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A host that is not a MainActivity makes this cast throw ClassCastException.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_menu, container, false);
        // init must come first: checkOrderDiscount, setStoreDetail and setBasket all write to
        // views that init looks up.
        init(view);
        // Fills lnOff with discount lines from the branch's rules, before the store details.
        checkOrderDiscount();
        setStoreDetail();
        // Shows the current cart count and value, taken from the activity's shopping cart.
        setBasket();

        //create a timer
        CountDownTimer timer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Runs on the main thread, which getMenu needs because it creates and shows a
                // ProgressDialog.
                getMenu();
            }
        };
        timer.start();  // start the timer

        return view;
    }

    /**
     * Shows a blocking progress dialog, then fetches this branch's menus in the background.
     * onPostExecute chooses one of three builders: store grouping for a GROCERYPORTAL company, the
     * spinner for several menus, or createGroupList for exactly one.
     */
    private void getMenu() {
            // progress dialog --------------------------------
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();

            // A fresh service and RestTemplate are made for each call; nothing is reused between
            // fetches.
            final MenuService menuService = new MenuService();
            menuService.setRestTemplate(new RestTemplate());

            new AsyncTask<Void, Void, Collection<Menu>>(){
                @Override
                protected Collection<Menu> doInBackground(Void... voids) {
                    try {
                        // Any exception is printed and turned into null, so onPostExecute cannot
                        // tell a network failure from a null reply.
                        return menuService.findMenuByBranchId(branch.getId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Collection<Menu> menus) {
                    super.onPostExecute(menus);
                    // Three outcomes: null shows an error toast, an empty collection only closes
                    // the progress dialog and builds nothing, and a non-empty one is rendered.
                    if (menus != null) {
                        if (menus.size() > 0) {
                            mProgressBar.cancel();
                            // Grocery portals group by menu instead of choosing one menu, so
                            // neither the spinner row nor the category grids are set up on this
                            // path.
                            if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
                                createGroupListStores(menus);
                            } else {
                                // With two or more menus the spinner row and its divider are
                                // shown, and sections are built only when the spinner reports a
                                // selection.
                                if (menus.size() > 1) {
                                    lnMenus.setVisibility(View.VISIBLE);
                                    vMenus.setVisibility(View.VISIBLE);
                                    createGroupListMoreMenu(menus);
                                } else {
                                    lnMenus.setVisibility(View.GONE);
                                    vMenus.setVisibility(View.GONE);
                                    // Exactly one menu: toArray()[0] is that menu, and its
                                    // categories are built straight away.
                                    Menu menu = (Menu) menus.toArray()[0];
                                    createGroupList(menu);
                                }
                            }
                        } else {
                            // Empty menu list: the page keeps its header but shows no tabs or
                            // products, and no message appears.
                            mProgressBar.cancel();
                        }
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
    }

    /**
     * Stores the menus and builds one spinner label per menu in iteration order, then attaches the
     * spinner. The label language comes from activity.intLanguage, which only createGroupList
     * updates, so the first set of labels uses whatever value the activity already holds. For
     * example, a value of 3 takes getName3 for every menu, and any value other than 2 or 3 takes
     * getName1.
     */
    private void createGroupListMoreMenu(Collection<Menu> menus) {
        this.menus = menus;
        strMenus = new String[menus.size()];
        for (int i = 0; i < menus.size(); i++) {
            Menu m = (Menu) menus.toArray()[i];
            if (activity.intLanguage == 2) {
                strMenus[i] = m.getName2();
            } else if(activity.intLanguage == 3) {
                strMenus[i] = m.getName3();
            } else {
                strMenus[i] = m.getName1();
            }
        }
        // Attaches the labels after strMenus is complete, because the spinner adapter reads the
        // array it is given.
        setSpinMenu();
    }

    private void setSpinMenu() {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, strMenus);
        CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(activity, strMenus);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner shows CustomSpinnerAdapter's views over strMenus.
        spinMenus.setAdapter(spinnerAdapter);
        // The listener is set after the adapter, so each selection maps position i to strMenus[i]
        // and the i-th menu.
        spinMenus.setOnItemSelectedListener(new eventSpinMenu());
    }

    /**
     * Turns one menu into tab titles and grid sections. Each category's display name and products
     * are taken in the menu's language, the activity's language flag is set, the tabs are titled
     * and setupRecyclerView builds one header and grid per category. It runs again on each spinner
     * selection and replaces the previous lists.
     */
    private void createGroupList(Menu menu) {

        this.menu = menu;
        groupList = new ArrayList<>();
        //Separate categories
        Collection<Category> categories = menu.getCategories();
        //Separation of products by categories for later use on buttons
        groupList = new ArrayList<>();
        // LinkedHashMap keeps category order, which matches groupList and the categories
        // collection that setupRecyclerView indexes.
        productMap = new LinkedHashMap<>();

        // An empty categories collection leaves groupList empty and intLanguage unchanged, so no
        // tabs or sections are built.
        for(Category category : categories) {
            //Set the title of the multi-language and set the flag
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                groupList.add(category.getName2());
                // Same display name twice: put replaces the earlier products, while groupList
                // still holds both entries.
                productMap.put(category.getName2(), category.getProducts());
                activity.intLanguage = 2;
            }
            //Set the title of the multi-language and set the flag
            else if (activity.languageCountry.equals(menu.getLanguage3())) {
                groupList.add(category.getName3());
                productMap.put(category.getName3(), category.getProducts());
                activity.intLanguage = 3;
            //Set the title of the main language and set the flag
            } else {
                groupList.add(category.getName1());
                productMap.put(category.getName1(), category.getProducts());
                activity.intLanguage = 1;
            }
        }
        //Adding and setting a tab menu tabview
        boolean rtlFlag = false;
        // Tab titles are passed an RTL flag taken from the current configuration's layout
        // direction.
        if(activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            rtlFlag = true;
        }
        mTabView.setTabTitles(groupList, rtlFlag);
        // Tap handling stays the same across rebuilds; only the titles change.
        mTabView.setTabListener(mTabListener);
        //Setting the recyclerview
        setupRecyclerView(categories);
    }

    /**
     * Rebuilds every section under lnRecyclerView from groupList and productMap. Each category
     * gets a header with its title and optional description, followed by a two-column grid. The
     * scroll listener then maps the scroll position back to a tab.
     */
    private void setupRecyclerView(Collection<Category> categories) {
        // Removing old views and clearing both lists keeps a later call, after a spinner change,
        // from stacking sections and keeps index i aligned across groupList, lnCategories and
        // recyclerViews.
        lnRecyclerView.removeAllViews();
        recyclerViews.clear();
        lnCategories.clear();
        for (int i = 0; i < groupList.size(); i++) {
            mListener = new MenuAdapter.RecyclerViewClickListener() {
                @Override
                public void onProductClick(Product product) {
                    // A product tap fetches the full product by id before AddItemDialog opens,
                    // rather than using the item the grid already holds.
                    getProductMenu(product.getId());
                }
            };
            Collection<Product> products = new LinkedList<>();
            // Keys come from groupList, so this finds the category's products, or the later
            // category's list when two names collide.
            products = productMap.get(groupList.get(i));
            adapter = new MenuAdapter(activity, products, activity.company, menu, activity, mListener);

            // ---------- recycler view-----------------

            LinearLayout.LayoutParams lpRecyclerView = new
                    LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            RecyclerView recyclerView = new RecyclerView(activity);
            // Two columns per grid; GridSpacingItemDecoration below is built with the same span
            // count of 2.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
            // 10 dp converted to pixels for the current density, with outer edges included, so
            // every gap in the grid is the same width.
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(10), true));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutParams(lpRecyclerView);
            recyclerView.setAdapter(adapter);
            // Added in the same iteration as its header, so recyclerViews.get(i) and
            // lnCategories.get(i) belong to the same category.
            recyclerViews.add(recyclerView);

            // ----------- Linear layout------------

            LinearLayout.LayoutParams lpLinearLayout = new
                    LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout lnLinearLayout = new LinearLayout(activity);
            lnLinearLayout.setOrientation(LinearLayout.VERTICAL);
            lnLinearLayout.setLayoutParams(lpLinearLayout);
            // Padding values are raw pixels, not dp, so the header spacing varies with screen
            // density.
            lnLinearLayout.setPadding(20, 35, 20, 20);
            lnLinearLayout.setBackgroundColor(activity.getResources().getColor(R.color.bg_category));

            // ---------catrgory----------------

            LinearLayout.LayoutParams lpCateTxt = new
                    LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView tvCatTxt = new TextView(activity);
            tvCatTxt.setLayoutParams(lpCateTxt);
            tvCatTxt.setText(groupList.get(i));
            tvCatTxt.setTextSize(18);
            tvCatTxt.setTextColor(activity.getResources().getColor(R.color.black));
            lnLinearLayout.addView(tvCatTxt);

            // ------ description ---------

            Category category = (Category) categories.toArray()[i];
            // The description follows intLanguage. A null description for that language leaves the
            // empty string, and no description view is added.
            String strDesc = "";
            if(activity.intLanguage == 2) {
                if(category.getDescription2() != null) {
                    strDesc = category.getDescription2();
                }
            } else if(activity.intLanguage == 3) {
                if(category.getDescription3() != null) {
                    strDesc = category.getDescription3();
                }
            } else {
                if(category.getDescription1() != null) {
                    strDesc = category.getDescription1();
                }
            }

            // Only a non-empty description gets its own smaller, grey TextView under the title.
            if(!strDesc.equals("")) {
                LinearLayout.LayoutParams lpDescTxt = new
                        LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView tvDescTxt = new TextView(activity);
                tvDescTxt.setLayoutParams(lpDescTxt);
                tvDescTxt.setText(strDesc);
                tvDescTxt.setTextSize(14);
                tvDescTxt.setPadding(0, 5, 0, 0);
                tvDescTxt.setTextColor(activity.getResources().getColor(R.color.bg_edittext));
                lnLinearLayout.addView(tvDescTxt);
            }

            // Kept so the scroll listener and mTabListener can read this header's top position
            // later.
            lnCategories.add(lnLinearLayout);

            // add the category header and its recyclerview to lnRecyclerView
            lnRecyclerView.addView(lnLinearLayout);
            // Header first, then grid, so child 2i of lnRecyclerView is header i and child 2i+1 is
            // grid i.
            lnRecyclerView.addView(recyclerView);
        }
        //Select the tab of the category currently scrolled into view
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Marks that a scroll is in progress so a tab tap arriving now does not start a
                // second scroll.
                scrollviewFlag = true;
                // Tab sync is skipped for 300 ms after a tab tap; otherwise each step of the
                // smooth scroll would move the selection through the headers it passes.
                if(!tabviewFlag) {
                    for (int i = 0; i < lnCategories.size(); i++) {
                        LinearLayout lnCategory = lnCategories.get(i);
                        RecyclerView recyclerView = recyclerViews.get(i);
                        // Category i covers its header's top to its grid's bottom. For example,
                        // with header top 800, grid bottom 1600 and scrollY 1000, tab i is
                        // selected. Header and grid are adjacent, so the ranges meet; at a shared
                        // edge both i and i+1 match, and the later i wins because the loop keeps
                        // going.
                        if (lnCategory.getTop() <= scrollY && scrollY <= recyclerView.getBottom()) {
                            mTabView.setSelectedIndex(i, false);
                        }
                    }
                }
            }
        });
        //Reset the scroll flag after each scroll change
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Clears the flag after each scroll change, so scrollviewFlag only stays true
                // within a single change event.
                scrollviewFlag = false;
            }
        });
    }

    /**
     * Used for grocery portals: every menu becomes one group named in that menu's own language,
     * and the first menu becomes this.menu. A menu whose language fields match neither language 2
     * nor language 3 is named with getName1 and leaves activity.intLanguage as it was.
     */
    private void createGroupListStores(Collection<Menu> menus) {
        Menu menu = (Menu) menus.toArray()[0];
        this.menu = menu;
        groupList = new ArrayList<>();

        //Separation of categories by menus
        groupList = new ArrayList<>();
        // LinkedHashMap keeps the menus' order; each menu display name maps to that menu's
        // categories.
        Map<String, Collection<Category>> categoriesMap = new LinkedHashMap<>();

        for(Menu m : menus) {
            //Set the title of the multi-language and set the flag
            if (activity.languageCountry.equals(m.getLanguage2())) {
                groupList.add(m.getName2());
                categoriesMap.put(m.getName2(), m.getCategories());
                activity.intLanguage = 2;
            }
            //Set the title of the multi-language and set the flag
            else if (activity.languageCountry.equals(m.getLanguage3())) {
                groupList.add(m.getName3());
                categoriesMap.put(m.getName3(), m.getCategories());
                activity.intLanguage = 3;
            //Set the title of the main language
            } else {
                groupList.add(m.getName1());
                categoriesMap.put(m.getName1(), m.getCategories());
            }
        }
    }

    /**
     * Turns the branch's discount rules into lines of text in lnOff. mergeOrderDiscountRules first
     * picks a code that says which rules read alike. Each rule is then worded by that code, with
     * the order type, the payment type, both or neither, and only active, unarchived and unexpired
     * rules are kept. Consecutive equal lines are shown once.
     */
    private void checkOrderDiscount() {
        if(branch != null) {
            // No rules, or a null collection, leaves lnOff untouched.
            if(branch.getOrderDiscountRules() != null && branch.getOrderDiscountRules().size() > 0) {
                // how rules with the same discount are merged for display
                int codeFlag = mergeOrderDiscountRules(branch.getOrderDiscountRules());
                // Finished lines in rule order; a rule whose text ends up empty adds nothing.
                Collection<String> collection = new LinkedList<>();
                // These flags mark a merged group that has already produced its line, so only the
                // first rule of a matching pair is worded and the rest get empty text.
                boolean isCombineDelivery = false;
                boolean isCombineCollection = false;
                boolean isCombineCash = false;
                boolean isCombineCard = false;
                for(OrderDiscountRule orderDiscountRule: branch.getOrderDiscountRules()) {
                    // 1 means a fixed amount shown as currency and 2 a fraction shown as a
                    // percentage. Any other value leaves strDetail empty, so the rule is not
                    // shown.
                    int chargeMode = orderDiscountRule.getChargeMode();
                    String strPaymentType = "";
                    String strOrderType = "";
                    // Any payment type other than CASH is labelled as card, and any order type
                    // other than DELIVERY as collection.
                    if(orderDiscountRule.getPaymentType().equals("CASH")) {
                        strPaymentType = activity.getResources().getString(R.string.cash);
                    } else {
                        strPaymentType = activity.getResources().getString(R.string.card);
                    }

                    if(orderDiscountRule.getOrderType().equals("DELIVERY")) {
                        strOrderType = activity.getResources().getString(R.string.storeinfo_delivery);
                    } else {
                        strOrderType = activity.getResources().getString(R.string.storeinfo_collection);
                    }
                    String strDetail = "";
                    // Codes 0 to 4 come from merging by order type and 5 to 9 from merging by
                    // payment type; see mergeOrderDiscountRules.
                    switch (codeFlag) {
                        // nothing merged, every rule is shown with its order type and payment type
                        case 0:
                            if (chargeMode == 1) {
                                strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                        Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                        strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;

                            } else if (chargeMode == 2) {
                                // The discount is a fraction scaled to a whole percent: 0.15 gives
                                // 15, and 0.125 gives 12.5, which Math.round rounds up to 13.
                                int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                        Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                        strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;
                            }
                            break;

                        // the two DELIVERY rules are the same: DELIVERY is shown once without payment type
                        case 1:
                            // Code 1: non-delivery rules keep full wording. The first DELIVERY
                            // rule drops its payment type, and the second gets empty text because
                            // isCombineDelivery is already set.
                            if(!orderDiscountRule.getOrderType().equals("DELIVERY")) {
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;
                                }
                            } else if(!isCombineDelivery) {
                                isCombineDelivery = true;
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType;

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType;
                                }
                            }
                            break;

                        // the two COLLECTION rules are the same: COLLECTION is shown once without payment type
                        case 2:
                            // Code 2 mirrors code 1 for COLLECTION: the first collection rule
                            // drops its payment type, and the second is skipped.
                            if(!orderDiscountRule.getOrderType().equals("COLLECTION")) {
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;
                                }
                            } else if(!isCombineCollection) {
                                isCombineCollection = true;
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType;

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType;
                                }
                            }
                            break;

                        // DELIVERY and COLLECTION are each merged but differ: each is shown once without payment type
                        case 3:
                            // Code 3: both order-type pairs match within themselves but not with
                            // each other, so the first DELIVERY and the first COLLECTION rule each
                            // give one line without payment type. A rule has one order type, so at
                            // most one of these two blocks runs for it.
                            if (orderDiscountRule.getOrderType().equals("DELIVERY") && !isCombineDelivery) {
                                isCombineDelivery = true;
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType;

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType;
                                }
                            }
                            if (orderDiscountRule.getOrderType().equals("COLLECTION") && !isCombineCollection) {
                                isCombineCollection = true;
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType;

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType;
                                }
                            }
                            break;

                        // all rules are the same: shown once without order type and payment type
                        case 4:
                            // Code 4: all four rules read alike, so only the first rule, whatever
                            // its types, gives a line without either type, and all later rules get
                            // empty text.
                            if (!isCombineDelivery && !isCombineCollection) {
                                isCombineCollection = true;
                                isCombineDelivery = true;
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                                }
                            }
                            break;

                        // nothing merged by payment type, every rule is shown with its order type and payment type
                        case 5:
                            // Code 5 is the payment-type run with no match found; the wording is
                            // the same as code 0.
                            if (chargeMode == 1) {
                                strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                        Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                        strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;

                            } else if (chargeMode == 2) {
                                int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                        Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                        strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;
                            }
                            break;

                        // the two CASH rules are the same: CASH is shown once without order type
                        case 6:
                            // Code 6: the first CASH rule gives one line naming only the payment
                            // type, the second CASH rule is skipped, and other rules keep full
                            // wording.
                            if (orderDiscountRule.getPaymentType().equals("CASH")) {
                                if (!isCombineCash) {
                                    isCombineCash = true;
                                    if (chargeMode == 1) {
                                        strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                                Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                                strPaymentType;

                                    } else if (chargeMode == 2) {
                                        int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                        strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                                Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                                strPaymentType;
                                    }
                                }
                            } else {
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;
                                }
                            }
                            break;

                        // the two CARD rules are the same: CARD is shown once without order type
                        case 7:
                            // Code 7 mirrors code 6 for CARD.
                            if (orderDiscountRule.getPaymentType().equals("CARD")) {
                                if (!isCombineCard) {
                                    isCombineCard = true;
                                    if (chargeMode == 1) {
                                        strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                                Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                                strPaymentType;

                                    } else if (chargeMode == 2) {
                                        int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                        strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                                Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                                strPaymentType;
                                    }
                                }
                            } else {
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                            strOrderType + " " + activity.getResources().getString(R.string.and) + " " + strPaymentType;
                                }
                            }
                            break;

                        // CASH and CARD are each merged but differ: each is shown once without order type
                        case 8:
                            // Code 8: the first CASH and the first CARD rule each give a line
                            // naming only the payment type. Later rules of either type are
                            // skipped, and a rule with another payment type gets empty text here.
                            if (orderDiscountRule.getPaymentType().equals("CASH")) {
                                if (!isCombineCash) {
                                    isCombineCash = true;
                                    if (chargeMode == 1) {
                                        strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                                Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                                strPaymentType;

                                    } else if (chargeMode == 2) {
                                        int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                        strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                                Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                                strPaymentType;
                                    }
                                }
                            }
                            if (orderDiscountRule.getPaymentType().equals("CARD")) {
                                if (!isCombineCard) {
                                    isCombineCard = true;
                                    if (chargeMode == 1) {
                                        strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                                Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                                strPaymentType;

                                    } else if (chargeMode == 2) {
                                        int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                        strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                                Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " +
                                                strPaymentType;
                                    }
                                }
                            }
                            break;

                        // CASH and CARD rules are all the same: shown once without order type and payment type
                        case 9:
                            // Code 9: all cash and card rules read alike, so only the first rule
                            // gives a line without order or payment type.
                            if(!isCombineCash && !isCombineCard) {
                                isCombineCash = true;
                                isCombineCard = true;
                                if (chargeMode == 1) {
                                    strDetail = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());

                                } else if (chargeMode == 2) {
                                    int discount = Math.round(orderDiscountRule.getDiscount().floatValue() * 100f);
                                    strDetail = discount + "% " + activity.getResources().getString(R.string.off_when_spend) + " " +
                                            Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                                }
                            }
                            break;
                    }

                    // Only worded rules are checked; the merge flags were already set above,
                    // whether or not the rule passes the checks below.
                    if(strDetail.length() > 0) {
                        if (orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
                            // Both sides are parsed with the date-only pattern, so the test is by
                            // calendar day in the branch's time zone: an expiry equal to today
                            // passes and one before today fails. A null expiry is replaced by
                            // today and so always passes.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date strDate = new Date();
                            Date nowDate = new Date();
                            try {
                                strDate = sdf.parse(orderDiscountRule.getExpiryDate() != null ? orderDiscountRule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone()));
                                nowDate = sdf.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (strDate.compareTo(nowDate) >= 0) {
                                // Rules limited to one use get the localized first-time suffix
                                // appended.
                                if(!orderDiscountRule.isUseOnceOnly()) {
                                    collection.add(strDetail);
                                } else {
                                    collection.add(strDetail + " " + activity.getResources().getString(R.string.first_time));
                                }
                            }
                        }
                    }
                }

                // Each line becomes a centred white TextView, except one equal to the line just
                // before it. For example, lines A, A, B, A show as A, B, A; only adjacent repeats
                // are dropped.
                for (int i = 0; i < collection.size(); i++) {
                    // Padding is only set when at least one line exists, so an empty collection
                    // leaves lnOff with its layout padding.
                    lnOff.setPadding(0, 10, 0, 10);
                    if(i > 0) {
                        // toArray is rebuilt for each comparison, so positions i and i-1 follow
                        // the collection's iteration order.
                        if(!collection.toArray()[i].equals(collection.toArray()[i - 1])) {
                            LinearLayout.LayoutParams lpOff = new
                                    LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            TextView tvOff = new TextView(activity);
                            tvOff.setLayoutParams(lpOff);
                            tvOff.setTextSize(14);
                            tvOff.setGravity(Gravity.CENTER);
                            tvOff.setTextColor(activity.getResources().getColor(R.color.white));
                            tvOff.setText(collection.toArray()[i].toString());
                            lnOff.addView(tvOff);
                        }
                    } else {
                        LinearLayout.LayoutParams lpOff = new
                                LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        TextView tvOff = new TextView(activity);
                        tvOff.setLayoutParams(lpOff);
                        tvOff.setTextSize(14);
                        tvOff.setGravity(Gravity.CENTER);
                        tvOff.setTextColor(activity.getResources().getColor(R.color.white));
                        tvOff.setText(collection.toArray()[i].toString());
                        lnOff.addView(tvOff);
                    }
                }
            }
        }
    }


    //Works out which OrderDiscountRules can be merged for display: 1-4 merge by order type, 5-9 by payment type

    private int mergeOrderDiscountRules(Collection<OrderDiscountRule> orderDiscountRules) {
        // Result codes: 0 none matched, 1 the delivery pair matches, 2 the collection pair matches
        // but delivery does not, 3 both pairs match but differ from each other, 4 all four match.
        // When order types give 0, the same test runs on CASH and CARD and adds 5, giving 5 to 9.
        // Two rules match when discount and subTotal are equal; charge mode and other fields are
        // not compared.
        int codeFlag = 0;   // if 0, it not combined
        // Rules with an order type other than DELIVERY or COLLECTION go into neither list and
        // never count towards a merge.
        Collection<OrderDiscountRule> deliveries = new LinkedList<>();
                Collection<OrderDiscountRule> collections = new LinkedList<>();

        for(OrderDiscountRule orderDiscountRule: orderDiscountRules) {
            if (orderDiscountRule.getOrderType().equals("DELIVERY")) {
                deliveries.add(orderDiscountRule);
            }
            if (orderDiscountRule.getOrderType().equals("COLLECTION")) {
                collections.add(orderDiscountRule);
            }
        }

        // both deliver and collection
        boolean deliveryFlag = false;
        boolean collectionFlag = false;
        // A merge needs exactly two rules of that type; one or three rules of a type leave its
        // flag false.
        if(deliveries.size() == 2) {
            OrderDiscountRule deliveryAt0 = (OrderDiscountRule) deliveries.toArray()[0];
            OrderDiscountRule deliveryAt1 = (OrderDiscountRule) deliveries.toArray()[1];
            // Values are compared as doubles, so 10 and 10.00 count as equal.
            if (deliveryAt0.getDiscount().doubleValue() == deliveryAt1.getDiscount().doubleValue() && deliveryAt0.getSubTotal().doubleValue() == deliveryAt1.getSubTotal().doubleValue()) {
                deliveryFlag = true;
            }
        }

        if(collections.size() == 2) {
            OrderDiscountRule collectionAt0 = (OrderDiscountRule) collections.toArray()[0];
            OrderDiscountRule collectionAt1 = (OrderDiscountRule) collections.toArray()[1];
            if (collectionAt0.getDiscount().doubleValue() == collectionAt1.getDiscount().doubleValue() && collectionAt0.getSubTotal().doubleValue() == collectionAt1.getSubTotal().doubleValue()) {
                collectionFlag = true;
                if(deliveryFlag) {
                    if (deliveries.size() == 2 && collections.size() == 2) {
                        OrderDiscountRule deliveryAt = (OrderDiscountRule) deliveries.toArray()[0];
                        OrderDiscountRule collectionAt = (OrderDiscountRule) collections.toArray()[0];
                        // Each pair already matches within itself, so comparing the first delivery
                        // rule with the first collection rule decides whether all four match.
                        if (deliveryAt.getDiscount().doubleValue() == collectionAt.getDiscount().doubleValue() && deliveryAt.getSubTotal().doubleValue() == collectionAt.getSubTotal().doubleValue()) {
                            codeFlag = 4;
                        } else {
                            codeFlag = 3;
                        }
                    } else {
                        codeFlag = 3;
                    }
                } else {
                    codeFlag = 2;
                }
            }
        }
        // Reached with deliveryFlag set and collectionFlag clear, which the block above never
        // assigns a code, so this case yields 1.
        if(deliveryFlag && !collectionFlag) {
            codeFlag = 1;
        }

        // no merge by order type, so compare cash and card rules
        if(codeFlag == 0) {
            Collection<OrderDiscountRule> cashs = new LinkedList<>();
                    Collection<OrderDiscountRule> cards = new LinkedList<>();
            for (OrderDiscountRule orderDiscountRule: orderDiscountRules) {
                if(orderDiscountRule.getPaymentType().equals("CASH")) {
                    cashs.add(orderDiscountRule);
                }
                if(orderDiscountRule.getPaymentType().equals("CARD")) {
                    cards.add(orderDiscountRule);
                }
            }

            boolean cashFlag = false;
            boolean cardFlag = false;
            // Same exact-two rule as for order types: three CASH rules never merge.
            if(cashs.size() == 2) {
                OrderDiscountRule cashAt0 = (OrderDiscountRule) cashs.toArray()[0];
                OrderDiscountRule cashAt1 = (OrderDiscountRule)    cashs.toArray()[1];
                if (cashAt0.getDiscount().doubleValue() == cashAt1.getDiscount().doubleValue()    && cashAt0.getSubTotal().doubleValue() == cashAt1.getSubTotal().doubleValue()) {
                    cashFlag = true;
                }
            }

            if(cards.size() == 2) {
                OrderDiscountRule cardAt0 =     (OrderDiscountRule) cards.toArray()[0];
                OrderDiscountRule cardAt1 =     (OrderDiscountRule) cards.toArray()[1];
                if (cardAt0.getDiscount().doubleValue() ==    cardAt1.getDiscount().doubleValue()        && cardAt0.getSubTotal().doubleValue() == cardAt1.getSubTotal().doubleValue()) {
                    cardFlag = true;
                    if(cashFlag) {
                        if(cashs.size() == 2 && cards.size() == 2) {
                            OrderDiscountRule cashAt = (OrderDiscountRule) cashs.toArray()[0];
                            OrderDiscountRule cardAt = (OrderDiscountRule)    cards.toArray()[0];
                            // As above, the first CASH and first CARD rule decide whether all four
                            // payment rules match.
                            if (cashAt.getDiscount().doubleValue() == cardAt.getDiscount().doubleValue() && cashAt.getSubTotal().doubleValue() == cardAt.getSubTotal().doubleValue()) {
                                codeFlag = 4;
                            } else {
                                codeFlag = 3;
                            }
                        } else {
                            codeFlag = 3;
                        }
                    } else {
                        codeFlag = 2;
                    }
                }
            }
            if(cashFlag && !cardFlag) {
                codeFlag = 1;
            }
            // Shifts the payment-type result into 5 to 9. For example, two CASH rules both 5 off
            // over 20, with CARD rules that differ, give cashFlag true, cardFlag false, then 1,
            // then 6.
            codeFlag += 5;
        }

        return codeFlag;
    }

    /**
     * Sets the open badge from the services. Open wins if any active service is serving now;
     * otherwise pre-order if any active service allows pre-ordering and either has pre-order
     * settings or is serving now; otherwise closed. Inactive services are ignored.
     */
    private void getOpenStatuses(Collection<Service> services) {
        boolean isActive = false;
        boolean isPre  = false;

        // An empty services collection leaves both flags false, so the badge shows closed.
        for(Service service: services) {
            if(service.isActive()) {
                if(service.isServingNow()) {
                    isActive = true;
                }

                if(service.getHasPreOrdering()) {
                    if(service.getHasPreOrderSettings() || service.isServingNow()) {
                        isPre = true;
                    }
                }
            }
        }
        // Open takes precedence over pre-order, so a service that is both serving now and allows
        // pre-ordering shows open.
        if(isActive) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_open));
            tvIsOpen.setBackgroundResource(R.drawable.border_tv_open);
        } else if(isPre) {
            tvIsOpen.setText(activity.getResources().getString(R.string.pre_order));
            tvIsOpen.setBackgroundResource(R.drawable.border_tv_pre_order);
        } else {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_close));
            tvIsOpen.setBackgroundResource(R.drawable.border_tv_close);
        }
    }

    /**
     * Fills the header synchronously: open badge, order and payment icons, address or cuisine
     * list, logo, name, reviews and the collection-only layout. For zone-based companies it shows
     * the post code form and starts findDeliveryZones. That task's later onPostExecute may change
     * lnMinOrder again after this method has returned.
     */
    private void setStoreDetail() {
        if (branch != null && branch.getServices() != null) {
            Collection<Service> services = branch.getServices();
            getOpenStatuses(services);
        }
        // Payment methods are reduced to distinct order types and payment types; each icon stays
        // visible only if its type appears in at least one method.
        if(branch != null && branch.getPaymentMethods() != null) {
            Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();
            ArrayList<String> listOrderType = new ArrayList<String>();
            ArrayList<String> listPaymentType = new ArrayList<String>();
            for(int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod p = (PaymentMethod) paymentMethods.toArray()[i];
                String orderType = p.getOrderType();
                String paymentType = p.getPaymentType();
                if(!listOrderType.contains(orderType)) {
                    listOrderType.add(orderType);
                }
                if(!listPaymentType.contains(paymentType)) {
                    listPaymentType.add(paymentType);
                }
            }

            if(!listOrderType.contains("DELIVERY")) {
                imgDelivery.setVisibility(View.GONE) ;
            }
            if(!listOrderType.contains("COLLECTION")) {
                imgCollection.setVisibility(View.GONE);
            }
            if(!listPaymentType.contains("CARD")) {
                imgCard.setVisibility(View.GONE);
            }
            if(!listPaymentType.contains("CASH")) {
                imgCash.setVisibility(View.GONE);
            }
            // Both lists can be empty only when there are no payment methods, in which case the
            // whole icon row is hidden.
            if(listOrderType.size() == 0 && listPaymentType.size() == 0) {
                viewPaymentMethod.setVisibility(View.GONE);
            }
        }
        StringBuffer strAddress = new StringBuffer();
        // PORTAL companies show the branch's cuisine names instead of an address, for example two
        // cuisines give "Pizza, Italian" with no separator after the last.
        if(activity.company != null && branch != null && branch.getCuisineTypes() != null && activity.company.getCompanyType().equals("PORTAL")) {
            Collection<CuisineType> cuisineTypes = branch.getCuisineTypes();
            for(int i = 0; i < cuisineTypes.size(); i++) {
                strAddress.append(((CuisineType) cuisineTypes.toArray()[i]).getName());

                if (i != cuisineTypes.size()-1) {
                    strAddress.append(", ");
                }
            }
        } else {
            // A non-empty second line gives three parts, line1, line2 and post code; otherwise
            // line1 and post code; with neither, the text stays empty and the view is made
            // invisible below.
            if(branch != null && branch.getAddressLine2() != null && !branch.getAddressLine2().equals("")) {
                strAddress.append(branch.getAddressLine1() + ", " + branch.getAddressLine2() + ", " + branch.getPostCode());
            } else if(branch != null && branch.getAddressLine1() != null && !branch.getAddressLine1().equals("")) {
                strAddress.append(branch.getAddressLine1() + ", " + branch.getPostCode());
            }
        }

        // RESTAURANT companies never show a logo. For others a null URL leaves the logo's layout
        // visibility as it is, and an empty URL hides it.
        if(activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("RESTAURANT")) {
            imgLogo.setVisibility(View.GONE);
        } else {
            if(branch != null && branch.getLocationWebLogoUrl() != null) {
                String strImage = branch.getLocationWebLogoUrl();
                if (!strImage.isEmpty() && strImage.length() > 0) {
                    imgLogo.setVisibility(View.VISIBLE);
                    // Picasso loads the URL fitted to the view with the rounded transform, showing
                    // no_image while loading and on failure.
                    Picasso.with(activity)
                            .load(strImage)
                            .fit()
                            .transform(transformation)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .into(imgLogo);
                } else {
                    imgLogo.setVisibility(View.GONE);
                }
            }
        }

        tvName.setText(branch != null && branch.getName() != null ? branch.getName() : "");
        tvAddress.setText(strAddress);
        // INVISIBLE rather than GONE keeps the address line's space in the header.
        if(strAddress.toString().equals("")) {
            tvAddress.setVisibility(View.INVISIBLE);
        }

        // Both values are needed; the rating bar takes the average as a float and the count is
        // shown in parentheses.
        if(count != null && numberStar != null) {
            ratingBar.setRating(numberStar.floatValue());
            tvCountReviews.setText("(" + count + ")");
        } else {
            lnReviews.setVisibility(View.GONE);
        }

        // True when every service is COLLECTION, and also when there are no services. The first
        // non-collection service ends the loop.
        if(branch != null && branch.getServices() != null) {
            // true while every service found is a collection service
            boolean isNotCollection = true;
            Collection<Service> services = branch.getServices();
            for(Service service: services) {
                if(service.getOrderType().equals("COLLECTION")) {
                    continue;
                } else {
                    isNotCollection = false;
                    break;
                }
            }
            if(isNotCollection) {
                // The fee row is made invisible but keeps its space, while the minimum order row
                // is removed. findDeliveryZones can make the minimum order row visible again.
                lnDeliveryFee.setVisibility(View.INVISIBLE);
                lnMinOrder.setVisibility(View.GONE);
            }
        }

        // The zone type decides what the header shows as post code and, in findDeliveryZones,
        // which query is sent. Other zone types start no query.
        if(activity.company != null && activity.company.getDeliveryZoneType() != null) {
            if(activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                // ZIPCODE2 shows only the outward part of the branch's post code.
                String strZipCode = getOutCodeFromPostCode(branch.getPostCode());
                tvPostCode.setText(strZipCode);
                findDeliveryZones();
            } else if(activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                // CITYAREA shows no post code at all.
                tvPostCode.setVisibility(View.GONE);
                findDeliveryZones();
            } else if(activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                tvPostCode.setText(branch.getPostCode());
                findDeliveryZones();
            } else if(activity.company.getDeliveryZoneType().equals("CITYPOLYGON") ||     activity.company.getDeliveryZoneType().equals("POLYGON") ||
                    activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||         activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                tvPostCode.setText(branch.getPostCode());
                findDeliveryZones();
            }
        }
    }

    /**
     * Fetches delivery zones in the background using the customer's location data from the
     * activity, then shows the chosen zone's fee and minimum order. An empty or failed reply falls
     * back to the branch's first stored zone.
     */
    private void findDeliveryZones() {
        final DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        deliveryZoneService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<DeliveryZone>>(){
            @Override
            protected Collection<DeliveryZone> doInBackground(Void... voids) {
                try {
                    // Polygon and radius types query by the picked latitude and longitude as
                    // strings; ZIPCODE2 puts activity.postCode in the last argument, CITYAREA
                    // sends city and area when the activity holds them, and ZIPCODE puts
                    // activity.postCode in the fifth.
                    if(activity.company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                            activity.company.getDeliveryZoneType().equals("POLYGON") ||
                            activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                            activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                        return deliveryZoneService.findDeliveryZones(null, null, null, branch.getId(),
                                null, String.valueOf(activity.latLngPicker.latitude), String.valueOf(activity.latLngPicker.longitude),
                                null, null, null, null, null, null, null, null, null);
                    } else if(activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                        return deliveryZoneService.findDeliveryZones(null, null, null, branch.getId(),
                                null, null, null, null, null, null, null, null, null, null, null, activity.postCode);
                    } else if(activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                        return deliveryZoneService.findDeliveryZones(null, null, null, branch.getId(),
                                null, null, null, activity.city != null ? activity.city.getCity() : null, null, null, null, activity.area != null ? activity.area.getArea() : null, null, null, null, null);
                    } else if(activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                        return deliveryZoneService.findDeliveryZones(null, null, null, branch.getId(),
                                activity.postCode, null, null, null, null, null, null, null, null, null, null, null);
                    } else {
                        // Any other zone type returns null here, which onPostExecute treats like a
                        // failed fetch.
                        return null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> deliveryZones) {
                super.onPostExecute(deliveryZones);
                DeliveryZone deliveryZone = null;
                if(deliveryZones != null) {
                    if(deliveryZones.size() > 0) {
                        // Radius types keep the zone with the smallest radius, first one on ties.
                        // For example, radii 5, 3 and 8 give the zone with radius 3.
                        if (activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                            deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                            BigDecimal min = deliveryZone.getRadius();
                            for(DeliveryZone dz: deliveryZones) {
                                if(dz.getRadius().compareTo(min) < 0) {
                                    min = dz.getRadius();
                                    deliveryZone = dz;
                                }
                            }
                        } else {
                            // Other types take the first zone returned.
                            deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                        }
                    } else {
                        // Empty reply: falls back to the branch's first zone; with none,
                        // deliveryZone stays null and the minimum order row is hidden below.
                        if(branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                            deliveryZone = (DeliveryZone)branch.getDeliveryZones().toArray()[0];
                        }
                    }
                } else {
                    if(branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                        deliveryZone = (DeliveryZone)branch.getDeliveryZones().toArray()[0];
                    }
                }

                // A collection order never shows delivery figures, even when a zone was found.
                if(deliveryZone != null && !isOrderCollection) {
                    BigDecimal min = BigDecimal.ZERO;
                    BigDecimal deliveryFee = min;
                    String strDelivery = "";
                    deliveryFee = deliveryZone.getDeliveryFee();
                    // compareTo rather than equals, so 0 and 0.00 both count as zero and show
                    // FREE.
                    if(deliveryFee.compareTo(BigDecimal.ZERO) == 0) {
                        strDelivery = "FREE";
                    } else {
                        strDelivery = Util.convertStringCurrencyFomatter(MenuDialog.this.activity, activity.company, deliveryFee);
                    }
                    tvDeliveryFee.setText(strDelivery);

                    min = BigDecimal.ZERO;
                    min = deliveryZone.getMinimumDelivery();
                    // The minimum order is always shown in currency format, including zero, and
                    // its row is made visible.
                    String strMinOrder = Util.convertStringCurrencyFomatter(MenuDialog.this.activity, activity.company, min);
                    tvMinOrder.setText(strMinOrder);
                    lnMinOrder.setVisibility(View.VISIBLE);
                } else {
                    // The fee text is not reset on this path, so tvDeliveryFee keeps its layout
                    // text.
                    lnMinOrder.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    private DeliveryZone getDeliveryZone(Branch branch, String strZipCode) {
        DeliveryZone deliveryZone = null;
        for(DeliveryZone dz : branch.getDeliveryZones()) {
            String strZipCodeDB = dz.getZipCode();
            if(strZipCodeDB.toLowerCase().equals(strZipCode.toLowerCase())) {
                deliveryZone = dz;
            }
        }
        return deliveryZone;
    }

    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {
        DeliveryZone deliveryZone = null;
        for(DeliveryZone dz : branch.getDeliveryZones()) {
            String areaDB = dz.getArea();
            String cityDB = dz.getCity();
            if(areaDB.toLowerCase().equals(area.toLowerCase()) && cityDB.toLowerCase().equals(city.toLowerCase())) {
                deliveryZone = dz;
            }
        }
        return deliveryZone;
    }

    private String getDeliveryCharge(String firstPartZipCode, String secondPartZipCode, Collection<DeliveryZone> deliveryZones) {
        BigDecimal deliveryCharge = BigDecimal.ZERO;
        boolean checkCharge = false;
        for(DeliveryZone deliveryZone: deliveryZones) {
            String strFirstPartZipCodeDB = deliveryZone.getFirstPartZipCode();
            String strSecondPartZipCodeDB = deliveryZone.getSecondPartZipCode();
            if(strFirstPartZipCodeDB.toLowerCase().equals(firstPartZipCode.toLowerCase()) && strSecondPartZipCodeDB.toLowerCase().equals(secondPartZipCode.toString())) {
                checkCharge = true;
                deliveryCharge = deliveryZone.getDeliveryFee();
                break;
            }
        }
        if(!checkCharge) {
            for(DeliveryZone deliveryZone : deliveryZones) {
                String strFirstPartZipCodeDB = deliveryZone.getFirstPartZipCode();
                if(strFirstPartZipCodeDB.toLowerCase().equals(firstPartZipCode.toLowerCase())) {
                    deliveryCharge = deliveryZone.getDeliveryFee();
                    break;
                }
            }
        }

        if(deliveryCharge.compareTo(BigDecimal.ZERO) == 0) {
            return "FREE";
        } else {
            return Util.convertStringCurrencyFomatter(activity, activity.company, deliveryCharge);
        }
    }

    /**
     * Drops the last three characters, then removes spaces. For example, "SW1A 1AA" has 8
     * characters, substring(0, 5) gives "SW1A " and removing the space leaves "SW1A". Exactly
     * three characters gives "", and null, empty or shorter input returns "".
     */
    private String getOutCodeFromPostCode(String strPostCode) {
        String strOutCode = "";
        if(strPostCode != null && !strPostCode.equals("") && strPostCode.length() >= 3) {
            strOutCode = strPostCode.substring(0, strPostCode.length() - 3);
        } else {
            return strOutCode;
        }

        strOutCode = strOutCode.replace(" ", "");

        return strOutCode;
    }

    private String getSecondPartCodeFromPostCode(String strPostCode) {
        String strSecondPartCode = "";
        if(strPostCode != null && !strPostCode.equals("")) {
            // Spaces are removed, and the result is the first of the last three characters, e.g.
            // "SW1A 1AA" gives "1". substring throws unless at least three characters remain.
            strPostCode = strPostCode.replace(" ", "");
            strSecondPartCode = strPostCode.substring(strPostCode.length() - 3, strPostCode.length() - 2);
        } else {
            return strSecondPartCode;
        }

        strSecondPartCode = strSecondPartCode.replace(" ", "");

        return strSecondPartCode;
    }

    /**
     * Public, so the basket row can be refreshed from outside. It sums item quantities, for
     * example items of 2 and 3 show 5, and shows the cart value in the company's currency format.
     */
    public void setBasket() {
        int quantity = 0;
        for (OrderItem item: activity.shoppingCart.getItems()) {
            quantity += item.getQuantity();
        }
        tvAmountBasket.setText(quantity+ "");
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    /**
     * Binds every view this class uses from the inflated layout and registers this fragment as
     * click listener for the back, basket, info and menu row views. It must run before any method
     * that writes to these fields.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgLogo = (ImageView) view.findViewById(R.id.img_picture);
        imgDelivery = (ImageView) view.findViewById(R.id.img_delivery);
        imgCollection = (ImageView) view.findViewById(R.id.img_collection);
        imgCard = (ImageView) view.findViewById(R.id.img_card);
        imgCash = (ImageView) view.findViewById(R.id.img_cash);
        viewPaymentMethod = (View) view.findViewById(R.id.view_paymentMethod);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        tvDeliveryFee = (TextView) view.findViewById(R.id.tv_delivery_fee);
        tvMinOrder = (TextView) view.findViewById(R.id.tv_min_order);
        tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        tvIsOpen = (TextView) view.findViewById(R.id.tv_is_open);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgBasket = (ImageView) view.findViewById(R.id.img_basket);
        imgInfo = (ImageView) view.findViewById(R.id.img_info);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        lnOff = (LinearLayout) view.findViewById(R.id.ln_off);
        lnDeliveryFee = (LinearLayout) view.findViewById(R.id.ln_delivery_fee);
        lnMinOrder = (LinearLayout) view.findViewById(R.id.ln_min_order);
        lnReviews = (LinearLayout) view.findViewById(R.id.ln_reviews);
        ratingBar = (RatingBar) view.findViewById(R.id.rate_num_star);
        tvCountReviews = (TextView) view.findViewById(R.id.tv_count_reviews);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        mTabView = (ScrollableTabView) view.findViewById(R.id.tab_view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);
        lnRecyclerView = (LinearLayout) view.findViewById(R.id.ln_recyclerView);
        scrollView = view.findViewById(R.id.scroll_view);
        lnMenus = view.findViewById(R.id.ln_menus);
        tvMenu = view.findViewById(R.id.tv_menu);
        spinMenus = view.findViewById(R.id.spin_menu);
        vMenus = view.findViewById(R.id.view_menus);

        lnMenus.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgInfo.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views are compared by reference, so only the four views registered in init take effect
        // here.
        if(view == imgBack) {
            dismiss();
        } else if(view == lnBasket) {
            // Opens the basket for the activity's shopping cart as a child fragment.
            BasketDialog basketDialog = new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(), "");
        } else if(view == imgInfo) {
            // Passes the same branch and review figures on to the info dialog.
            InfoDialog infoDialog = new InfoDialog(branch, count, numberStar);
            infoDialog.show(getChildFragmentManager(), "");

            // Disable info button and enable info button after delay(2500 milli-seconds)
            imgInfo.setEnabled(false);
            // A disabled view receives no clicks, so taps during the 2.5 s window cannot open a
            // second info dialog. The Runnable runs later on the UI thread through the view's
            // handler.
            imgInfo.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgInfo.setEnabled(true);
                }
            }, 2500);
        } else if(view == lnMenus) {
            // Tapping anywhere on the menu row opens the spinner's list.
            spinMenus.performClick();
        }
    }

    /**
     * Spinner listener: position i selects the label strMenus[i] and the menu menus.toArray()[i],
     * which share an order because both were built from the same iteration, then rebuilds the tabs
     * and sections for that menu.
     */
    public class eventSpinMenu implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            tvMenu.setText("");
            tvMenu.setText(strMenus[i]);
            // createGroupList may change activity.intLanguage, but the spinner labels already
            // built keep their language.
            createGroupList((Menu) menus.toArray()[i]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Returns the live static list itself, so callers see later additions and removals.
     */
    public static List<MenuDialog> getInstances() {
        return instances;
    }
    
    /**
     * Tab tap handler: blocks scroll-driven tab changes for 300 ms and, unless a scroll is in
     * progress, smooth-scrolls so that the tapped category's header is at the top.
     */
    private ScrollableTabView.TabListener mTabListener = new ScrollableTabView.TabListener() {
        @Override
        public void onClick(int position) {
            tabviewFlag = true;
            // Reset is posted to the scroll view's handler, so it runs on the UI thread about 300
            // ms later, long enough to cover the start of the smooth scroll.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabviewFlag = false;
                }
            },300);
            // A tap during a scroll change selects the tab but does not start a second scroll.
            if(!scrollviewFlag) {
                // getTop is relative to lnRecyclerView, the header's parent, and index position
                // matches groupList because headers were added in the same order.
                int top = lnCategories.get(position).getTop();
                scrollView.smoothScrollTo(0, top);
            }

        }
    };
    /**
     * Spaces grid items evenly: each column gets a share of the spacing on its left and right so
     * that every gap ends up the same width. With includeEdge the outer edges and top row also get
     * spacing; without it only the gaps between items do.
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
            // The column comes from the adapter position, which assumes every item spans one
            // column.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Integer maths. With spanCount 2 and spacing 20, column 0 gets left 20 and right
                // 10, and column 1 gets left 10 and right 20, so the outer edges are 20 and the
                // middle gap is 10 plus 10.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing; every item gets bottom spacing, so rows are
                // separated by exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, with spanCount 2 and spacing 20, column 0 gets left 0 and right
                // 10 and column 1 gets left 10 and right 0, leaving only the 20 gap between them,
                // plus top spacing from the second row on.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Shows a blocking progress dialog, fetches the full product by id in the background, and on
     * success opens AddItemDialog for it with the current menu. A null result, including any fetch
     * exception, closes the dialog and shows an error toast.
     */
    private void getProductMenu(int productId) {
        // progress dialog --------------------------------
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final ProductService productService = new ProductService();
        productService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Product>(){
            @Override
            protected Product doInBackground(Void... voids) {
                try {
                    // Any exception is printed and becomes null, which onPostExecute reports with
                    // the toast.
                    return productService.findProductByProductId(productId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Product product) {
                super.onPostExecute(product);

                // if dialog has left its activity then stop the process
                if(!isAdded()) return;

                if (product != null) {
                    mProgressBar.cancel();
                    // Added as a child fragment with commitAllowingStateLoss, so the commit goes
                    // through even if this fragment's state has already been saved.
                    AddItemDialog addItemDialog = new AddItemDialog(menu, 0, 0, null, product);
                    getChildFragmentManager().beginTransaction().add(addItemDialog, "").commitAllowingStateLoss();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Converts dp to whole pixels for the current screen density, for example 10 dp at density 3.0
     * gives 30 px, and 10 dp at 1.5 gives 15.
     */
    private int dpToPx(int dp) {
        Resources r = activity.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
}
