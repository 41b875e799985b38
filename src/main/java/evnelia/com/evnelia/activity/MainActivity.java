/*
 * Runs the home screen. onCreate binds the views, restores the language and the logged-in customer
 * from the default SharedPreferences, shows onboarding once, and then loads the company in the
 * background; the search inputs appear only after that load succeeds. Dialogs call back into the
 * public methods (setBasket, setCity, setArea, findBranch, updateNavigationViewIsLogin, logout)
 * and read the public fields, and other code can reach live activities through the static
 * instances list. Map picks and permission answers return through onActivityResult and
 * onRequestPermissionsResult, keyed by the request code constants, and reopen the matching dialog.
 */
package evnelia.com.evnelia.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.selnenix.core.model.Area;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.BusinessCategoryService;
import com.selnenix.core.service.api.v1.CompanyService;
import com.selnenix.evnelia.util.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.adapter.BusinessCategoryAdapter;
import evnelia.com.evnelia.dialog.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.ChangePasswordDialog;
import evnelia.com.evnelia.dialog.ContactUsDialog;
import evnelia.com.evnelia.dialog.DeleteAccountDialog;
import evnelia.com.evnelia.dialog.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.LoginDialog;
import evnelia.com.evnelia.dialog.MarketingPreferencesDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreBusinessDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.OrderHistoryDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.dialog.SelectStoreDialog;
import evnelia.com.evnelia.dialog.SelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.SelectStoreWithLocationDialog;
import evnelia.com.evnelia.dialog.SettingDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.dialog.UserInfoDialog;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Launcher and host of every dialog: holds the shared state the dialogs read (company, customer,
 * basket, search inputs), the home search, the business-category grid and the navigation drawer.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These codes must stay distinct from the codes fragments request with.
     * onRequestPermissionsResult consumes 5 and 12 itself and forwards every other code to the
     * fragments.
     */
    private static final int REQUEST_CALL_SUPPORT = 5;
    private static final int REQUEST_PICK_STORES_LOCATION = 10;
    private static final int REQUEST_PICK_ADDRESS_LOCATION = 11;
    private static final int REQUEST_LOCATION_NEAR_ME = 12;

    /**
     * Static, so it outlives any single activity; each instance is added in onCreate and removed
     * in onDestroy. Until then the list keeps a reference to the activity.
     */
    private static List<MainActivity> instances = new ArrayList<>();

    /**
     * Null until findCompany succeeds; onClick ignores every view except the retry text while it
     * is null.
     */
    public Company company;
    public Customer customer;
    /**
     * One cart for the activity's life; updateBasket and clearAllBasket change it in place rather
     * than replacing it, so dialogs holding this reference see the changes.
     */
    public ShoppingCart shoppingCart = new ShoppingCart();
    public Branch branch;
    /**
     * -1 is the unset value, and clearAllBasket restores it on all three ids.
     */
    public int branchId = -1;
    public int branchIdMenu = -1;
    public int menuId = -1;
    /**
     * setCity and setArea choose name2 for 2, name3 for 3 and name1 for any other value.
     */
    public int intLanguage = 1;
    public String languageCountry = "";
    public List<Integer> listPosition = new LinkedList<>();
    public City city;
    public Area area;
    public Collection<City> cities = new LinkedList<>();
    public Collection<Area> areas = new LinkedList<>();
    /**
     * Written by searchStores only for the postcode zone types, and read again when the near-me
     * permission answer arrives.
     */
    public String postCode = "";
    /**
     * Last point picked for a store search; it is passed back to the picker as its starting
     * position and is null on the first pick.
     */
    public LatLng latLngPicker;
    /**
     * At startup this is true only when both the stored flag and a stored customer exist.
     */
    public boolean isLogin;
    public boolean isRemember;
    public String userNameRemember = "";
    public String passwordRemember = "";

    /**
     * Kept so that the number can be dialled again once CALL_PHONE is granted.
     */
    private String supportPhone;
    private DrawerLayout drawerLayout;
    private View scrHome, lnNavAccount, tvNavLogin;
    private LinearLayout lnBasket;
    private TextView tvTitle, tvRetry, tvCity, tvArea, tvBasket, tvAmountBasket, tvUserName, tvUserEmail;
    private EditText edtPostCode;
    private Button btnSearch;
    private ProgressBar proBar;
    private RecyclerView listCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialogs keep their arguments in fields and cannot be recreated by the system, so
        // no saved fragment state is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // activity_main has its own title bar with the drawer button.
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        instances.add(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        scrHome = findViewById(R.id.scr_home);
        lnNavAccount = findViewById(R.id.ln_nav_account);
        tvNavLogin = findViewById(R.id.tv_nav_login);
        lnBasket = findViewById(R.id.ln_basket);
        tvTitle = findViewById(R.id.tv_title);
        tvRetry = findViewById(R.id.tv_retry);
        tvCity = findViewById(R.id.tv_city);
        tvArea = findViewById(R.id.tv_area);
        tvBasket = findViewById(R.id.tv_basket);
        tvAmountBasket = findViewById(R.id.tv_amount_basket);
        tvUserName = findViewById(R.id.tv_user_name);
        tvUserEmail = findViewById(R.id.tv_user_email);
        edtPostCode = findViewById(R.id.edt_post_code);
        btnSearch = findViewById(R.id.btn_search);
        proBar = findViewById(R.id.pro_bar);
        listCategory = findViewById(R.id.list_category);
        listCategory.setNestedScrollingEnabled(false);
        // Every id here is routed to onClick. If an id is absent from activity_main, findViewById
        // returns null and the loop throws.
        int[] clickIds = {R.id.img_menu, R.id.tv_retry, R.id.tv_city, R.id.tv_area, R.id.btn_search, R.id.btn_near_me,
                R.id.ln_basket, R.id.tv_nav_login, R.id.tv_nav_details, R.id.tv_nav_addresses, R.id.tv_nav_password,
                R.id.tv_nav_marketing, R.id.tv_nav_delete, R.id.tv_nav_logout, R.id.tv_nav_orders,
                R.id.tv_nav_language, R.id.tv_nav_contact, R.id.tv_nav_terms};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }

        // State written by LoginDialog, SettingDialog and the profile/address dialogs.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        languageCountry = prefs.getString("languageCountry", "");
        // Runs before isLogin is computed, so its updateNavigation still shows the logged-out
        // drawer; the call on the next line but one corrects it.
        setUserDetail();
        // A stored flag with no saved customer counts as logged out.
        isLogin = prefs.getBoolean("isLogin", false) && customer != null;
        updateNavigation();
        // The cart is empty here, so amount is 0, the bar is hidden and the currency formatting
        // that needs company is skipped.
        setBasket();

        // Onboarding runs once, on top of the home screen; leaving it returns here.
        if (!prefs.getBoolean("landingPageShown", false)) {
            // The flag is written before launching, so later starts skip onboarding even if the
            // user leaves it early.
            prefs.edit().putBoolean("landingPageShown", true).apply();
            startActivity(new Intent(this, LandingPageActivity.class));
        }
        // Started after the landing activity is launched, so the company loads while onboarding is
        // showing.
        findCompany();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    public static List<MainActivity> getInstances() {
        return instances;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every screen needs the company, so the home search stays hidden until it is loaded.
     */
    private void findCompany() {
        // Each attempt, including retries, shows the spinner and hides the retry text until the
        // result arrives.
        proBar.setVisibility(View.VISIBLE);
        tvRetry.setVisibility(View.GONE);
        final CompanyService companyService = new CompanyService();
        companyService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Company>() {
            @Override
            protected Company doInBackground(Void... params) {
                try {
                    // Any failure becomes null, which onPostExecute turns into the retry text.
                    return companyService.findCompanyByID(Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Company result) {
                // The task can finish after the activity has begun finishing; returning here
                // leaves its views untouched.
                if (isFinishing()) return;
                proBar.setVisibility(View.GONE);
                if (result == null) {
                    tvRetry.setVisibility(View.VISIBLE);
                    Toast.makeText(MainActivity.this, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Assigned before setHome, which reads it.
                company = result;
                setHome();
            }
        }.execute();
    }

    /**
     * Shows the search input the company's delivery zone type needs: a postcode, a city and an
     * area, or a point on the map.
     */
    private void setHome() {
        // A null or unknown type matches none of the literals, since equals is called on the
        // constant; all three inputs stay hidden. Example: "ZIPCODE2" shows the postcode field and
        // hides city and area.
        String type = company.getDeliveryZoneType();
        tvTitle.setText(company.getName());
        edtPostCode.setVisibility("ZIPCODE".equals(type) || "ZIPCODE2".equals(type) ? View.VISIBLE : View.GONE);
        tvCity.setVisibility("CITYAREA".equals(type) ? View.VISIBLE : View.GONE);
        tvArea.setVisibility("CITYAREA".equals(type) ? View.VISIBLE : View.GONE);
        if (isGeoZone()) {
            btnSearch.setText("Choose your location");
        }
        scrHome.setVisibility(View.VISIBLE);
        // The category grid is loaded only for the two portal company types.
        if ("PORTAL".equals(company.getCompanyType()) || "GROCERYPORTAL".equals(company.getCompanyType())) {
            findBusinessCategories();
        }
        // Runs again now that company is set, so a non-empty cart can be formatted in its
        // currency.
        setBasket();
    }

    /**
     * True for the four polygon and radius types; these search by a point on the map instead of
     * text inputs.
     */
    private boolean isGeoZone() {
        String type = company.getDeliveryZoneType();
        return "CITYPOLYGON".equals(type) || "POLYGON".equals(type) || "RADIUS_KILOMETRES".equals(type) || "RADIUS_MILES".equals(type);
    }

    private void findBusinessCategories() {
        final BusinessCategoryService businessCategoryService = new BusinessCategoryService();
        businessCategoryService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, List<BusinessCategory>>() {
            @Override
            protected List<BusinessCategory> doInBackground(Void... params) {
                try {
                    // company is non-null here, because this runs only from setHome after a
                    // successful load.
                    return businessCategoryService.findBusinessCategories(company.getId(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<BusinessCategory> categories) {
                if (isFinishing()) return;
                if (categories == null) {
                    Toast.makeText(MainActivity.this, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Two columns; each successful load replaces both the layout manager and the
                // adapter.
                listCategory.setLayoutManager(new GridLayoutManager(MainActivity.this, 2));
                listCategory.setAdapter(new BusinessCategoryAdapter(MainActivity.this, categories, new BusinessCategoryAdapter.RecyclerViewClickListener() {
                    @Override
                    public void onItemClick(BusinessCategory businessCategory) {
                        // The store list opens with the tapped category's id, under the shared
                        // store-list tag.
                        new NewSelectStoreBusinessDialog(businessCategory.getId()).show(getSupportFragmentManager(), "select_store_dialog");
                    }
                }));
            }
        }.execute();
    }

    /**
     * Opens the store list for the home inputs. The tag "select_store_dialog" lets the payment
     * flows close the list after an order.
     */
    private void searchStores(boolean nearMe) {
        String type = company.getDeliveryZoneType();
        // Near-me skips the picker even for map zones. For those types neither check below
        // applies, so the flow goes straight to the permission check.
        if (isGeoZone() && !nearMe) {
            openMapPicker(REQUEST_PICK_STORES_LOCATION);
            return;
        }
        if ("ZIPCODE".equals(type) || "ZIPCODE2".equals(type)) {
            // The field is overwritten before validation, so an empty entry also replaces the
            // previous postcode.
            postCode = edtPostCode.getText().toString().trim();
            if (postCode.equals("")) {
                Toast.makeText(this, "Please enter your postcode", Toast.LENGTH_LONG).show();
                return;
            }
        } else if ("CITYAREA".equals(type) && (city == null || area == null)) {
            // With both city and area missing, only the city message is shown.
            Toast.makeText(this, getString(city == null ? R.string.city_required : R.string.area_required), Toast.LENGTH_LONG).show();
            return;
        }
        // The distances need the location permission; the list opens after the answer.
        if (nearMe && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives with code 12 and opens the near-me list there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_NEAR_ME);
            return;
        }
        // Unset city or area becomes an empty string; for postcode zones both are normally empty.
        String strCity = city != null ? city.getCity() : "";
        String strArea = area != null ? area.getArea() : "";
        DialogFragment dialog = nearMe ? new SelectStoreWithLocationDialog(postCode, strCity, strArea) : new SelectStoreDialog(postCode, strCity, strArea);
        dialog.show(getSupportFragmentManager(), "select_store_dialog");
    }

    /**
     * The picker returns the chosen point in onActivityResult.
     */
    private void openMapPicker(int requestCode) {
        Intent intent = new Intent(this, SearchPlaceOnMapActivity.class);
        intent.putExtra("LATLNG", latLngPicker);
        String countryCode = "";
        // An empty country code is sent when the company has no locale or the locale has no
        // country.
        if (company.getCompanyLocale() != null && company.getCompanyLocale().getCountry() != null) {
            countryCode = company.getCompanyLocale().getCountry();
        }
        intent.putExtra("COUNTRY_CODE", countryCode);
        intent.putExtra("TYPE", company.getCompanyType());
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data does nothing.
        if (resultCode != RESULT_OK || data == null) return;
        LatLng latLng = data.getParcelableExtra("DATA");
        if (requestCode == REQUEST_PICK_STORES_LOCATION) {
            // Only store searches remember the point; an address pick leaves latLngPicker
            // unchanged.
            latLngPicker = latLng;
            new SelectStoreGeoLocationDialog(latLng).show(getSupportFragmentManager(), "select_store_dialog");
        } else if (requestCode == REQUEST_PICK_ADDRESS_LOCATION) {
            new AddNewAddressDialog(latLng).show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onClick(View v) {
        // Retry is handled first because it is the only action that must work while company is
        // still null.
        if (v.getId() == R.id.tv_retry) {
            findCompany();
            return;
        }
        if (company == null) return;
        // Closes the drawer for every click, before the switch; for the menu button the drawer
        // then opens again.
        drawerLayout.closeDrawers();
        FragmentManager fm = getSupportFragmentManager();
        switch (v.getId()) {
            case R.id.img_menu:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.btn_search:
                searchStores(false);
                break;
            case R.id.btn_near_me:
                searchStores(true);
                break;
            case R.id.tv_city:
                new SelectCityDialog(false).show(fm, "");
                break;
            case R.id.tv_area:
                // Areas are listed per city, so a city must be chosen first.
                if (city == null) {
                    Toast.makeText(this, getString(R.string.city_required), Toast.LENGTH_LONG).show();
                } else {
                    new SelectAreaDialog(city.getId(), false).show(fm, "");
                }
                break;
            case R.id.ln_basket:
                new BasketDialog(shoppingCart).show(fm, "");
                break;
            case R.id.tv_nav_login:
                openLogin();
                break;
            case R.id.tv_nav_details:
                new UserInfoDialog(customer).show(fm, "");
                break;
            case R.id.tv_nav_addresses:
                new DeliveryAddressDialog(customer).show(fm, "");
                break;
            case R.id.tv_nav_password:
                // branch is whatever findBranch last loaded, and null before any store was opened.
                new ChangePasswordDialog(branch, customer).show(fm, "");
                break;
            case R.id.tv_nav_marketing:
                new MarketingPreferencesDialog(customer, company).show(fm, "");
                break;
            case R.id.tv_nav_delete:
                new DeleteAccountDialog(customer).show(fm, "delete_account");
                break;
            case R.id.tv_nav_logout:
                logout();
                break;
            case R.id.tv_nav_orders:
                new OrderHistoryDialog(customer, false).show(fm, "order_history");
                break;
            case R.id.tv_nav_language:
                new SettingDialog(company.getLanguageLocales(), 0).show(fm, "");
                break;
            case R.id.tv_nav_contact:
                new ContactUsDialog(branch).show(fm, "");
                break;
            case R.id.tv_nav_terms:
                new PrivacyTermsDialog().show(fm, "");
                break;
        }
    }

    /**
     * Home basket bar: total quantity and value, hidden when the basket is empty.
     */
    public void setBasket() {
        // Sums quantities, not lines. Example: lines with quantities 3 and 1 show 4, and the bar
        // becomes visible.
        int amount = 0;
        for (OrderItem orderItem : shoppingCart.getItems()) {
            amount = amount + orderItem.getQuantity();
        }
        lnBasket.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
        tvAmountBasket.setText(amount + "");
        if (amount > 0) {
            // Formats only when the cart is non-empty; this uses company, so a non-empty cart must
            // not reach here before the company loads.
            tvBasket.setText(Util.convertStringCurrencyFomatter(this, company, shoppingCart.getValue()));
        }
    }

    public void addBasket(OrderItem orderItem) {
        // Does not refresh the bar; call setBasket afterwards for the count and value to change.
        shoppingCart.addOrderItem(orderItem);
    }

    /**
     * Replaces the line at position in place, so lists holding the item collection stay valid.
     */
    public void updateBasket(OrderItem orderItem, int position) {
        // Works on a copy first. An out-of-range position throws at set before clear runs, so the
        // cart is left unchanged. Example: position 1 of three lines replaces only the middle
        // line.
        List<OrderItem> items = new ArrayList<>(shoppingCart.getItems());
        items.set(position, orderItem);
        shoppingCart.getItems().clear();
        shoppingCart.getItems().addAll(items);
    }

    public void clearAllBasket() {
        shoppingCart.clear();
        // The cart and all three ids are reset before the listener is notified.
        branchId = -1;
        branchIdMenu = -1;
        menuId = -1;
        AddItemListener.getIntance().setBasket();
    }

    /**
     * Loads the full branch, as the store-list adapters do, and opens its tabbed store page.
     */
    public void findBranch(final Branch branch) {
        // The progress dialog cannot be cancelled, which blocks further taps until the load ends.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.alert_waiting));
        progressDialog.show();
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    return branchService.findBranchByID(false, branch.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Branch result) {
                // Closed before the finishing check, so the spinner is never left showing.
                progressDialog.cancel();
                if (isFinishing()) return;
                if (result == null) {
                    Toast.makeText(MainActivity.this, "Response Error", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stored in the shared field that the checkout, contact and password dialogs
                // receive.
                MainActivity.this.branch = result;
                Integer countReviews = null;
                Double scoreReviews = null;
                // Counts stay null unless reviews are on and metadata exists, and a missing key
                // also leaves its value null. Values must be numeric text, such as "12" and "4.5",
                // or valueOf throws. With duplicate keys the last one wins.
                if (result.getHasReviews() && result.getLocationMetaDatas() != null) {
                    for (LocationMetaData item : result.getLocationMetaDatas()) {
                        if (item.getParamName().equals("reviewCount")) {
                            countReviews = Integer.valueOf(item.getParamValue());
                        }
                        if (item.getParamName().equals("averageReviewScore")) {
                            scoreReviews = Double.valueOf(item.getParamValue());
                        }
                    }
                }
                // The tabbed store page serves every company type; the other store lists open MenuDialog themselves.
                getSupportFragmentManager().beginTransaction().add(new StoreDialog(result, countReviews, scoreReviews), "store_dialog").commitAllowingStateLoss();
            }
        }.execute();
    }

    /**
     * Polygon and radius zones need coordinates on the address, so the map picker comes first.
     */
    public void openAddNewAddress() {
        if (isGeoZone()) {
            // The picked point returns with code 11, and onActivityResult then opens the address
            // dialog with it.
            openMapPicker(REQUEST_PICK_ADDRESS_LOCATION);
        } else {
            new AddNewAddressDialog().show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Shown on the activity manager so the payment flows can close it by its tag.
     */
    public void openCheckout() {
        // Uses the company, branch, customer and cart held at the moment of the call.
        new NewCheckOutDialog(company, branch, customer, shoppingCart, false).show(getSupportFragmentManager(), "checkout_dialog");
    }

    public void openLogin() {
        new LoginDialog().show(getSupportFragmentManager(), "login");
    }

    public void openOrderCollection(LatLng latLng) {
        new NewSelectStoreDialog(latLng).show(getSupportFragmentManager(), "select_store_dialog");
    }

    public void setCity(City city) {
        this.city = city;
        // The old area belongs to the previous city, so it is cleared and its label returns to the
        // prompt.
        area = null;
        // Example: intLanguage 3 shows name3; 1 or any value other than 2 and 3 shows name1.
        tvCity.setText(intLanguage == 2 ? city.getName2() : intLanguage == 3 ? city.getName3() : city.getName1());
        tvArea.setText(getString(R.string.select_area));
    }

    public void setArea(Area area) {
        this.area = area;
        tvArea.setText(intLanguage == 2 ? area.getName2() : intLanguage == 3 ? area.getName3() : area.getName1());
    }

    /**
     * Re-reads the customer the dialogs saved in the preferences.
     */
    public void setUserDetail() {
        String json = PreferenceManager.getDefaultSharedPreferences(this).getString("customer", null);
        // With no saved customer the JSON is null and Gson returns null, so customer becomes null.
        customer = new Gson().fromJson(json, Customer.class);
        // Uses the current isLogin, so this refreshes the drawer but does not log anyone in.
        updateNavigation();
    }

    /**
     * CreateAccountDialog saves nothing itself, so the login is stored here for both callers.
     */
    public void updateNavigationViewIsLogin(Branch branch, Customer customer) {
        isLogin = true;
        this.customer = customer;
        Gson gson = new Gson();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // setUserDetail sees the new customer immediately.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("customer", gson.toJson(customer))
                .putString("branchCustomer", gson.toJson(branch))
                .putBoolean("isLogin", true)
                .apply();
        updateNavigation();
    }

    /**
     * Log out from the drawer, also used after the account was deleted.
     */
    public void logout() {
        isLogin = false;
        customer = null;
        // Removes both saved objects as well as clearing the flag, so the next start finds no
        // customer.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("customer")
                .remove("branchCustomer")
                .putBoolean("isLogin", false)
                .apply();
        updateNavigation();
    }

    private void updateNavigation() {
        // Both are required, so the drawer never dereferences a null customer.
        boolean loggedIn = isLogin && customer != null;
        tvNavLogin.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        lnNavAccount.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        tvUserName.setText(loggedIn ? customer.getFirstName() + " " + customer.getLastName() : "");
        tvUserEmail.setText(loggedIn ? customer.getEmail() : "");
    }

    /**
     * Calls the given number, or the support number when phone is null, after asking for
     * CALL_PHONE if needed.
     */
    public void checkPerCallSuport(String phone) {
        // A null phone falls back to the support constant; the number is kept for the permission
        // callback.
        supportPhone = phone != null ? phone : Constants.CALL_SUPPORT;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_SUPPORT);
        } else {
            // ACTION_CALL places the call directly, without stopping at the dialler.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + supportPhone)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CALL_SUPPORT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calls itself again; the check now passes and the stored number is dialled.
                checkPerCallSuport(supportPhone);
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
            }
            // Returns so that fragments never receive this code.
            return;
        }
        if (requestCode == REQUEST_LOCATION_NEAR_ME) {
            // Opens the near-me list after any answer, granted or not, with the current postcode,
            // city and area.
            new SelectStoreWithLocationDialog(postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "").show(getSupportFragmentManager(), "select_store_dialog");
            return;
        }
        // SelectStoreGeoLocationDialog (codes 1 and 4) and FragmentInfoStore (code 2) ask through
        // the activity, so the result is passed on to the fragments; others ignore these codes.
        forwardPermissionsResult(getSupportFragmentManager(), requestCode, permissions, grantResults);
    }

    /**
     * Recursive and depth-first: each fragment, then its child fragments, receives every forwarded
     * result and decides by the code.
     */
    private void forwardPermissionsResult(FragmentManager fm, int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : fm.getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            forwardPermissionsResult(fragment.getChildFragmentManager(), requestCode, permissions, grantResults);
        }
    }
}
