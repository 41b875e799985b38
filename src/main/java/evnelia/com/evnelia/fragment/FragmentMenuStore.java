/*
 * Loads a branch's menus from a REST service and shows them in an expandable list, letting the
 * user open a product or category from it. onCreateView wires the views and starts a 300 ms timer
 * whose finish calls getMenu. getMenu's background task fetches the menus, and its UI-thread
 * callback picks one of three layouts: store mode for a GROCERYPORTAL company, a spinner when
 * there are several menus, or the categories of a single menu. Child clicks store the chosen menu,
 * category and product in fields, which the later callbacks and dialogs read. A static list tracks
 * live instances so other code can call updateAdapter after the cart changes.
 */
package evnelia.com.evnelia.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Allergy;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.MenuService;
import com.selnenix.core.service.ProductService;
import com.selnenix.core.service.api.v1.AllergyService;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.adapter.ExpandableAllergyListAdapter;
import evnelia.com.evnelia.adapter.ExpandableListAdapter;
import evnelia.com.evnelia.adapter.ExpandableListStoresAdapter;
import evnelia.com.evnelia.dialog.AddItemDialog;
import evnelia.com.evnelia.dialog.ProductDialog;
import evnelia.com.evnelia.listener.AddItemListener;

/**
 * branch and company must come from the two-argument constructor before the timer fires, because
 * getMenu reads branch.getId() and its callback reads company.getCompanyType().
 */
public class FragmentMenuStore extends Fragment implements View.OnClickListener {

    /**
     * Static registry shared by every instance: added to in onCreate, removed from in both
     * onDestroy and onDetach; a second remove is harmless because List.remove simply returns false
     * when the element is absent.
     */
    private static List<FragmentMenuStore> instances = new ArrayList<FragmentMenuStore>();

    private MainActivity activity;
    private ProgressDialog mProgressBar;

    private LinearLayout lnNoMenus;
    private TextView tvRefresh;
    private LinearLayout lnMenus;
    private TextView tvMenu;
    private Spinner spinMenus;

    private LinearLayout lnDescription;
    private TextView tvDescriptionMenu;
    private ImageView imgArrow;

    private ExpandableListAdapter expListAdapter;
    private ExpandableListView expListView;
    private List<String> groupList;
    private List<String> childList;
    private Map<String, Collection<Product>> productMap;
    private ViewGroup myFooter;
    private ViewGroup myHeader;

    private View vMenus;

    private ExpandableAllergyListAdapter expListAllergyAdapter;
    private ExpandableListView expListViewAllergy;

    /**
     * Both requests are kept in fields so a newer request or onDestroy can cancel the pending one.
     */
    private AsyncTask<Void, Void, Product> getMenuTask;
    private AsyncTask<Void, Void, Collection<Menu>> getMenusTask;
    private CountDownTimer menuTimer;

    private Branch branch = null;
    private Company company = null;
    /**
     * Last collection given to createGroupListMoreMenu; a spinner position is mapped back to a
     * Menu by indexing toArray() of this collection, so its order must match strMenus.
     */
    private Collection<Menu> menus;
    /**
     * Current selection set by the click handlers and createGroupList; getProductMenu's callback
     * reads menu and category when it builds the dialog.
     */
    private Menu menu;
    private Category category;
    private Product product;
    /**
     * Display names parallel to menus: strMenus[i] is the name of menus.toArray()[i] in the active
     * language.
     */
    private String[] strMenus;
    private OrderItem orderItem = new OrderItem();
    /**
     * Quantity used by addBasket; it starts at 1 and nothing shown here changes it.
     */
    private int quantity = 1;

    public FragmentMenuStore() {
    }

    public FragmentMenuStore(Branch branch, Company company) {
        this.branch = branch;
        this.company = company;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels with interrupt so a request still running does not deliver into a destroyed
        // fragment, and stops the timer so a fragment destroyed within 300 ms never calls getMenu.
        if (getMenuTask != null) {
            getMenuTask.cancel(true);
        }
        if (getMenusTask != null) {
            getMenusTask.cancel(true);
        }
        if (menuTimer != null) {
            menuTimer.cancel();
        }
        // Dismissing a dialog that is still showing keeps its window from outliving the fragment.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }

        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        instances.remove(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity; intLanguage, languageCountry, shoppingCart and menuId are
        // all read or written on it.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_menu_store, container, false);
        // Header and footer are inflated once and reused; createGroupList removes the header
        // before it may add it again, so switching menus never stacks two headers.
        myHeader = (ViewGroup) inflater.inflate(R.layout.item_description_menu, expListView, false);
        myFooter = (ViewGroup) inflater.inflate(R.layout.item_allergy_menu, expListView, false);

        lnDescription = myHeader.findViewById(R.id.ln_description);
        tvDescriptionMenu = myHeader.findViewById(R.id.tv_description);
        imgArrow = myHeader.findViewById(R.id.img_icon);
        lnNoMenus = view.findViewById(R.id.ln_no_menus);
        tvRefresh = view.findViewById(R.id.tv_refresh);

        lnMenus = view.findViewById(R.id.ln_menus);
        tvMenu = view.findViewById(R.id.tv_menu);
        spinMenus = view.findViewById(R.id.spin_menu);
        vMenus = view.findViewById(R.id.view_menus);

        lnMenus.setOnClickListener(this);
        tvRefresh.setOnClickListener(this);
        lnDescription.setOnClickListener(this);

        expListView = (ExpandableListView) view.findViewById(R.id.menu_list);
        expListViewAllergy = (ExpandableListView) myFooter.findViewById(R.id.allergies_list);

        // In each group the adapter's child 0 is a description row and the products follow it, so
        // product indexes are childPosition - 1: a click on child 3 opens product index 2.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(final ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                if (childPosition != 0) {
                    // Indexing relies on getCategories() iterating in the same order
                    // createGroupList used to build the groups, since both read the same
                    // collection.
                    category = (Category) menu.getCategories().toArray()[groupPosition];
                    product = (Product) (category.getProducts().toArray())[childPosition - 1];

                    getProductMenu(product.getId(), groupPosition, childPosition - 1);

                    // Ignores further taps for 2500 ms so a quick double tap cannot start two
                    // product requests or open two dialogs.
                    expListView.setEnabled(false);
                    expListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            expListView.setEnabled(true);
                        }
                    }, 2500);
                    return true;

                } else {
                    expListAdapter.showMoreDescription();
                    return true;
                }
            }
        });

        // The total time of 300 ms is shorter than the 1000 ms interval, so this works as a
        // one-shot delay and onFinish starts the load after the view has been returned.
        menuTimer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                getMenu();
            }
        }.start();

        return view;
    }

    /* Load the product by its id and open the add item dialog */
    private void getProductMenu(final int productId, final int groupPosition, final int childPosition) {
        // Each request replaces the field with a new dialog; it cannot be cancelled by the user,
        // so the screen stays blocked until the callback cancels it.
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        // Every request builds its own service with a fresh RestTemplate.
        final ProductService productService = new ProductService();
        productService.setRestTemplate(new RestTemplate());

        // Cancels a product request still in flight so only the latest click can open a dialog.
        if (getMenuTask != null) {
            getMenuTask.cancel(true);
            getMenuTask = null;
        }

        getMenuTask = new AsyncTask<Void, Void, Product>() {
            @Override
            protected Product doInBackground(Void... params) {
                try {
                    // Any exception becomes null, which onPostExecute reports with an error toast.
                    return productService.findProductByProductId(productId);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            protected void onPostExecute(Product products) {
                // The UI is only touched when isDetached() is false; otherwise the progress dialog
                // is left as it is.
                if (!isDetached()) {
                    if (products != null) {
                        mProgressBar.cancel();

                        // menu and category are the fields as they stand when the response
                        // arrives, together with the freshly loaded product.
                        AddItemDialog addMenuDialog = new AddItemDialog(menu, groupPosition, childPosition, category, products);
                        // commitAllowingStateLoss lets the dialog be added even after the
                        // fragment's state was saved, at the cost of the dialog not being
                        // restored.
                        getChildFragmentManager().beginTransaction().add(addMenuDialog, "").commitAllowingStateLoss();

                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a new basket line for the current product: an 8-character random id, the quantity
     * field, empty for-who and instructions, and no options. The menu id is recorded on the
     * activity before the line is added.
     */
    private void addBasket() {
        orderItem = new OrderItem();

        activity.menuId = menu.getId();
        orderItem.setOrderItemId(generateRandomString());
        orderItem.setProduct(product);

        /* Set default empty values */
        orderItem.setForWho("");
        orderItem.setInstructions("");
        orderItem.setQuantity(quantity);
        orderItem.setOrderItemOptions(new LinkedList<>());

        activity.addBasket(orderItem);

        /* Notify listeners that the basket changed */
        AddItemListener.getIntance().setBasket();
    }

    /**
     * Draws 8 characters from a 36-symbol alphabet, which gives 36^8, about 2.8 trillion, possible
     * ids; nothing checks the result for uniqueness.
     */
    private String generateRandomString() {
        final char[] possibleCharacters = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        Random random = new Random();
        StringBuilder sb = new StringBuilder(8);

        for (int i = 0; i < 8; ++i) {
            char c = possibleCharacters[random.nextInt(possibleCharacters.length)];
            sb.append(c);
        }

        return sb.toString();
    }

    /* Build the menu names shown in the spinner */
    private void createGroupListMoreMenu(Collection<Menu> menus) {
        this.menus = menus;
        strMenus = new String[menus.size()];

        // Position i follows the collection's iteration order, matching the later lookup in
        // eventSpinMenu.
        for (int i = 0; i < menus.size(); i++) {
            Menu menu = (Menu) menus.toArray()[i];

            // intLanguage 2 picks name2 and 3 picks name3; any other value falls back to name1.
            if (activity.intLanguage == 2) {
                strMenus[i] = menu.getName2();
            } else if (activity.intLanguage == 3) {
                strMenus[i] = menu.getName3();
            } else {
                strMenus[i] = menu.getName1();
            }
        }

        // Names must be filled in before the spinner adapter is built from strMenus.
        setSpinMenu();
    }

    /* Create menu of categories from server */
    private void createGroupList(Menu menu) {
        // Stored so the child click listener can index into this menu's categories.
        this.menu = menu;
        Collection<Category> categories;
        groupList = new ArrayList<String>();
        categories = menu.getCategories();
        groupList = new ArrayList<String>();

        productMap = new LinkedHashMap<String, Collection<Product>>();

        // The language is chosen per category by comparing languageCountry with the menu's
        // language2, then language3, else using name1; matches also record 2 or 3 in
        // activity.intLanguage. Categories with the same name share one map entry holding the last
        // one's products, while groupList lists the name twice.
        for (Category category : categories) {
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                groupList.add(category.getName2());
                productMap.put(category.getName2(), category.getProducts());
                activity.intLanguage = 2;
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                groupList.add(category.getName3());
                productMap.put(category.getName3(), category.getProducts());
                activity.intLanguage = 3;
            } else {
                groupList.add(category.getName1());
                productMap.put(category.getName1(), category.getProducts());
            }
        }

        // The adapter gets the cart items alongside the categories; updateAdapter later asks it to
        // redraw against them.
        expListAdapter = new ExpandableListAdapter(activity, groupList, productMap, company, activity.shoppingCart.getItems(), categories, menu, activity);
        expListView.setAdapter(expListAdapter);
        // The header is added back only when the description in the chosen language is non-null
        // and non-empty, so a menu without one shows no header row.
        expListView.removeHeaderView(myHeader);

        // Same language rule as above; the first language uses getDescription().
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            if (menu.getDescription2() != null && menu.getDescription2().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription2());

                expListView.addHeaderView(myHeader);
            }
        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
            if (menu.getDescription3() != null && menu.getDescription3().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription3());

                expListView.addHeaderView(myHeader);
            }
        } else {
            if (menu.getDescription() != null && menu.getDescription().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription());

                expListView.addHeaderView(myHeader);
            }
        }
    }

    /* Create Grocery Portal Menu from server */
    private void createGroupListStores(final Collection<Menu> menus) {
        // The first menu becomes current before the loop; later child clicks replace it with the
        // clicked group's menu.
        menu = (Menu) menus.toArray()[0];
        groupList = new ArrayList<String>();
        groupList = new ArrayList<String>();

        Map<String, Collection<Category>> categoriesMap = new LinkedHashMap<String, Collection<Category>>();

        // In store mode each group is a menu and its children are that menu's categories, keyed by
        // the localized menu name.
        for (Menu menu : menus) {
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                groupList.add(menu.getName2());
                categoriesMap.put(menu.getName2(), menu.getCategories());
                activity.intLanguage = 2;
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                groupList.add(menu.getName3());
                categoriesMap.put(menu.getName3(), menu.getCategories());
                activity.intLanguage = 3;
            } else {
                groupList.add(menu.getName1());
                categoriesMap.put(menu.getName1(), menu.getCategories());
            }
        }

        ExpandableListStoresAdapter expandableListStoresAdapter = new ExpandableListStoresAdapter(activity, groupList, categoriesMap, company,
                activity.shoppingCart.getItems(), menus, menu, activity);
        expListView.setAdapter(expandableListStoresAdapter);
        // Replaces the product listener set in onCreateView, so in store mode clicks open
        // categories instead of products.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child 0 is the description row here too, so categories are indexed from
                // childPosition - 1.
                if (childPosition == 0) {
                    expandableListStoresAdapter.showMoreDescription();
                    return true;
                }
                menu = (Menu) menus.toArray()[groupPosition];
                category = (Category) menu.getCategories().toArray()[childPosition - 1];

                // ProductDialog gets branch, menu and category and opens at once; no request is
                // made here first.
                ProductDialog productDialog = new ProductDialog(branch, menu, category);
                productDialog.show(getChildFragmentManager(), "");

                // Same 2500 ms lock as in product mode, against opening the dialog twice.
                expListView.setEnabled(false);
                expListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        expListView.setEnabled(true);
                    }
                }, 2500);

                return true;
            }
        });
    }

    /* Set spinner adapter and event for more menu categories */
    private void setSpinMenu() {
        ArrayAdapter<String> sResource = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, strMenus);
        CustomSpinnerAdapter sResource2 = new CustomSpinnerAdapter(activity, strMenus);
        sResource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner shows strMenus through CustomSpinnerAdapter.
        spinMenus.setAdapter(sResource2);
        // Android normally reports the initial selection after an adapter is set, so position 0's
        // menu is usually built without a user tap.
        spinMenus.setOnItemSelectedListener(new eventSpinMenu());
    }

    private void getMenu() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final MenuService menuService = new MenuService();
        menuService.setRestTemplate(new RestTemplate());

        // Like the product request this task is kept in a field, so a pending one is cancelled
        // before a new one starts and onDestroy cancels whatever is left.
        if (getMenusTask != null) {
            getMenusTask.cancel(true);
        }
        getMenusTask = new AsyncTask<Void, Void, Collection<Menu>>() {

            @Override
            protected Collection<Menu> doInBackground(Void... params) {
                try {
                    // Requests the menus of the branch given to the constructor.
                    return menuService.findMenuByBranchId(branch.getId());

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            protected void onPostExecute(Collection<Menu> menus) {
                // Three outcomes: null shows an error toast; an empty collection shows the
                // no-menus panel, whose refresh link calls getMenu again; otherwise a list is
                // built.
                if (menus != null) {
                    if (menus.size() > 0) {
                        mProgressBar.cancel();
                        lnNoMenus.setVisibility(View.GONE);

                        // The string compare on the company type picks store mode, which lists
                        // menus with their categories.
                        if (company.getCompanyType().equals("GROCERYPORTAL")) {

                            createGroupListStores(menus);

                        } else {
                            /* If branch has more menu show spinner to choose */
                            if (menus.size() > 1) {
                                lnMenus.setVisibility(View.VISIBLE);
                                vMenus.setVisibility(View.VISIBLE);

                                createGroupListMoreMenu(menus);
                            } else {
                                lnMenus.setVisibility(View.GONE);
                                vMenus.setVisibility(View.GONE);

                                createGroupList((Menu) menus.toArray()[0]);
                            }
                        }
                    } else {
                        mProgressBar.cancel();
                        lnNoMenus.setVisibility(View.VISIBLE);
                    }

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Loads the company's allergies. On success it builds the first menu's list and then the
     * allergy footer; on failure it shows a toast. Both branches cancel the progress dialog, so
     * mProgressBar must already exist.
     */
    private void getAllergys(final Collection<Menu> menus) {
        final AllergyService allergyService = new AllergyService();
        allergyService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Allergy>>() {

            @Override
            protected Collection<Allergy> doInBackground(Void... params) {
                try {
                    return allergyService.findAllergiesByCompanyID(company.getId());

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            protected void onPostExecute(Collection<Allergy> allergies) {
                if (allergies != null) {
                    mProgressBar.cancel();

                    createGroupList((Menu) menus.toArray()[0]);

                    createGroupListAllergies(allergies);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * All allergies go under one fixed group title in a second expandable list, which is attached
     * as a footer of the menu list.
     */
    private void createGroupListAllergies(Collection<Allergy> allergies) {
        expListViewAllergy.setVisibility(View.VISIBLE);
        List<String> groupAllergyList = new ArrayList<String>();
        Map<String, Collection<Allergy>> allergyMap = new LinkedHashMap<String, Collection<Allergy>>();
        groupAllergyList.add("ALLERGENE & ZUSATZSTOFFE");
        allergyMap.put("ALLERGENE & ZUSATZSTOFFE", allergies);
        expListAllergyAdapter = new ExpandableAllergyListAdapter(activity, groupAllergyList, allergyMap, menu, activity);
        expListViewAllergy.setAdapter(expListAllergyAdapter);
        expListView.addFooterView(myFooter);
        expListViewAllergy.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The click is seen before the list toggles the group, so isGroupExpanded reports
                // the state before this tap.
                setListViewHeight(parent, groupPosition, parent.isGroupExpanded(groupPosition));

                // Counts one row per menu group plus the children of each collapsed group. With 3
                // groups of 4, 2 and 5 children and only group 1 expanded, that is 3 + 4 + 5 = 12,
                // and the list jumps to position 12.
                int totalLength = expListAdapter.getGroupCount();
                for (int i = 0; i < expListAdapter.getGroupCount(); i++) {
                    if (!parent.isGroupExpanded(i)) {
                        totalLength += expListAdapter.getChildrenCount(i);
                    }
                }

                expListView.setSelection(totalLength);

                // Returning false lets the list perform its normal expand or collapse after this
                // handler.
                return false;
            }
        });
    }

    /* Recompute the height of the allergy list when a group is toggled */
    private void setListViewHeight(ExpandableListView listView, int group, boolean isExpand) {
        // The allergy list sits inside another list, so its height is set by hand: every group and
        // child row is measured at the list's exact width with no height limit.
        ExpandableAllergyListAdapter listAdapter = (ExpandableAllergyListAdapter) listView.getExpandableListAdapter();
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            // isExpand is the state before the toggle; while collapsed, each group's top and
            // bottom padding is added on top of its measured height.
            if (!isExpand) {
                totalHeight += groupItem.getMeasuredHeight() + groupItem.getPaddingBottom();
                totalHeight += groupItem.getPaddingTop();
            } else {
                totalHeight += groupItem.getMeasuredHeight();
            }

            // Children count for groups that will be open after the toggle: already expanded
            // groups other than the clicked one, plus the clicked one if it is now collapsed.
            if ((listView.isGroupExpanded(i) && i != group)
                    || (!listView.isGroupExpanded(i) && i == group)) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers lie only between groups: with 1 group and a divider of 2 px this adds 2 × (1 -
        // 1) = 0.
        int height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Returns the live static list itself, so callers see later additions and removals.
     */
    public static List<FragmentMenuStore> getInstances() {
        return instances;
    }

    /**
     * Only product mode keeps expListAdapter; in store mode, or before any menu is built, the call
     * does nothing.
     */
    public void updateAdapter() {
        if (!company.getCompanyType().equals("GROCERYPORTAL")) {
            if (expListAdapter != null) {
                expListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvRefresh) {
            getMenu();

        } else if (v == lnDescription) {
            // The description toggles between 2 lines and unlimited lines, and the arrow icon
            // follows the state.
            if (tvDescriptionMenu.getMaxLines() == 2) {
                tvDescriptionMenu.setMaxLines(Integer.MAX_VALUE);
                imgArrow.setImageResource(R.drawable.icon_up);
            } else {
                tvDescriptionMenu.setMaxLines(2);
                imgArrow.setImageResource(R.drawable.icon_down);
            }

        } else if (v == lnMenus) {
            // Tapping the row around the label opens the spinner's dropdown.
            spinMenus.performClick();
        }
    }

    public class eventSpinMenu implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // The label shows the chosen name, and the list is rebuilt from the menu at the same
            // position, since strMenus and menus share one order.
            tvMenu.setText("");
            tvMenu.setText(strMenus[position]);

            createGroupList((Menu) menus.toArray()[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }
}
