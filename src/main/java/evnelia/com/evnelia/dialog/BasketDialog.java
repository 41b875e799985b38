/*
 * Shows the shopping cart in a dialog fragment. onCreateView binds the cart's items to a
 * BasketAdapter and shows either the basket panel with the formatted total or the empty-cart
 * panel. Every click then goes through onClick. Tapping an item opens UpdateBasketDialog as a
 * child fragment. updateCart copies the activity's cart items back into this cart and refreshes
 * the list and total. The menu can clear the cart or switch the list into delete mode. Checkout
 * first asks the server for the branch's services in the background, and goes on to checkout, or
 * to login when signed out, only if an active service is serving now or takes pre-orders. Live
 * instances are kept in a static list so other code can reach open baskets.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Service;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.OpeningTimeService;
import com.selnenix.core.service.api.v1.ServiceService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.BasketAdapter;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

public class BasketDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Taken from the activity in onCreateView unless this is a re-order, in which case the
     * constructor's branch is kept.
     */
    private Branch branch;
    private FrameLayout frTitle;
    private ListView listView;
    private ImageView imgBack;
    private ImageView imgMenu;
    private TextView tvTotalPrice;
    private BasketAdapter adapter;
    private MainActivity main;
    private TextView tvAllergy;
    /**
     * Passed to BasketAdapter; it becomes true once deleteItem rebuilds the adapter and is not
     * reset in this class.
     */
    private boolean isDelete = false;
    /**
     * May be null when a constructor without a cart is used; onCreateView and the item-tap
     * listener then fall back to an empty list and the empty-cart panel.
     */
    private ShoppingCart shoppingCart;
    private Button btnProceedCheckout;
    private LinearLayout lnBasket;
    private LinearLayout lnBasketNoItem;
    private Button btnStartShopping;
    private ProgressDialog mProgressBar;
    private TextView tvDelivery;
    private TextView tvCollection;
    private Spinner spinDay;
    private Spinner spinTime;
    /**
     * When true, the constructor's branch is kept, item taps are not wired, and a notice about
     * changed items appears shortly after the view is built; the flag is also handed on to the
     * checkout dialog.
     */
    private boolean isReOrder = false;
    private boolean isChange = false; //check detetect changes item
    /**
     * Static, so it outlives any one dialog. Each instance adds itself in onCreate and removes
     * itself in onDestroy or onDetach; the second removal does nothing because List.remove leaves
     * the list unchanged when the element is absent.
     */
    private static List<BasketDialog> instances = new ArrayList<>();

    /**
     * Leaves the cart and branch null. The framework uses this constructor when it recreates the
     * fragment, so values given to the other constructors are not restored then.
     */
    public BasketDialog() {
    }

    public BasketDialog(ShoppingCart shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    /**
     * Re-order form: the given branch is used instead of the activity's, and isChange is kept
     * alongside it.
     */
    public BasketDialog(ShoppingCart shoppingCart, Branch branch, boolean isReOrder, boolean isChange) {
        this.shoppingCart = shoppingCart;
        this.isReOrder = isReOrder;
        this.branch = branch;
        this.isChange = isChange;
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
    }

    /**
     * show diaglog information order item have changed
     */
    private void showDialogChangeOrderItem() {
        final String message = isChange ? getResources().getString(R.string.basket_changed) : getResources().getString(R.string.basket_changed);
        // Uses the activity as context; the alert cannot be cancelled by tapping outside, and its
        // OK button only closes it.
        new AlertDialog.Builder(main)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create().show();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The host must be MainActivity, because its branch, company, cart and login state are
        // read throughout.
        main = (MainActivity) getActivity();
        if (!isReOrder) {
            branch = main.branch;
        }
        View view = layoutInflater.inflate(R.layout.dialog_basket, viewGroup, false);
        if (isReOrder) {
            // Waits 500 ms. Because that is shorter than the 1000 ms tick interval, the timer
            // reaches onFinish without any tick.
            new CountDownTimer(500, 1000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    // The basket may have been closed in the meantime.
                    if (!isAdded()) return;
                    showDialogChangeOrderItem();
                }
            }.start();
        }
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        listView = (ListView) view.findViewById(R.id.list_view);
        // Falls back to an empty list when the cart or its items are null, so the adapter always
        // receives a collection.
        Collection<OrderItem> list = shoppingCart != null ? (shoppingCart.getItems() != null ? shoppingCart.getItems() : new LinkedList<OrderItem>()) : new LinkedList<OrderItem>();
        adapter = new BasketAdapter(getActivity(), list, main.company, isDelete, main);
        listView.setAdapter(adapter);

        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgMenu = (ImageView) view.findViewById(R.id.img_menu);
        tvTotalPrice = (TextView) view.findViewById(R.id.tv_total_price);
        tvAllergy = (TextView) view.findViewById(R.id.tv_allergy);
        btnProceedCheckout = (Button) view.findViewById(R.id.btn_proceed_checkout);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        lnBasketNoItem = (LinearLayout) view.findViewById(R.id.ln_basket_no_item);
        btnStartShopping = (Button) view.findViewById(R.id.btn_start_shopping);
        tvDelivery = (TextView) view.findViewById(R.id.tv_delivery);
        tvCollection = (TextView) view.findViewById(R.id.tv_collection);
        spinDay = (Spinner) view.findViewById(R.id.spin_day);
        spinTime = (Spinner) view.findViewById(R.id.spin_time);

        // Only normal baskets react to taps; in re-order mode the items cannot be edited from
        // here.
        if (!isReOrder) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos,
                                        long id) {
                    // The size check ignores a tap on a row that is no longer in the cart; for
                    // example, position 3 with 3 items is skipped.
                    if (shoppingCart != null && shoppingCart.getItems() != null && shoppingCart.getItems().size() > pos) {
                        // Items are held as a Collection, so the tapped item is found by
                        // converting it to an array and indexing by the row position; this relies
                        // on the adapter listing items in the collection's iteration order.
                        OrderItem oi = (OrderItem) shoppingCart.getItems().toArray()[pos];
                        new UpdateBasketDialog(oi, pos).show(getChildFragmentManager(), "");
                        // The list is disabled for 2.5 seconds so a quick second tap cannot open
                        // another edit dialog over the first.
                        listView.setEnabled(false);
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.setEnabled(true);
                            }
                        }, 2500);
                    }
                }
            });
        }

        // Decides on getItemCount, not the collection's size: the panel with the total shows only
        // when the count is positive, and the total is getValue formatted with the company's
        // currency settings.
        if (shoppingCart != null && shoppingCart.getItems() != null && shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            lnBasketNoItem.setVisibility(View.GONE);
            String value = Util.convertStringCurrencyFomatter(main, main.company, shoppingCart.getValue());
            tvTotalPrice.setText(value);
        } else {
            lnBasket.setVisibility(View.GONE);
            lnBasketNoItem.setVisibility(View.VISIBLE);
        }

        imgBack.setOnClickListener(this);
        tvAllergy.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
        btnProceedCheckout.setOnClickListener(this);
        btnStartShopping.setOnClickListener(this);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The chat button is hidden, but its handler still opens the chat activity if it is shown
        // elsewhere.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ichat = new Intent(main, ZopimChatActivity.class);
                startActivity(ichat);
            }
        });
        return view;
    }


    /**
     * Check branch open by order type
     */
    private boolean checkBranchOpenByOrderType(String orderType) {
        OpeningTimeService openingTimeService = new OpeningTimeService();
        // Only the first active service of the given order type decides the result; later services
        // of the same type are not consulted, and false comes back when there is none.
        for (Service s : branch.getServices()) {
            if (s.isActive() && s.getOrderType().equals(orderType)) {
                return openingTimeService.isBranchOpenLocal(branch, s.getMinsBeforeClose(), orderType);
            }
        }
        return false;
    }

    private void setDataSpinner() {

        {   //COMMON
            // Collects each distinct order type of an active service for which
            // checkBranchOpenByOrderType returns true.
            ArrayList<String> arrOrderType = new ArrayList<>();
            for (Service s : branch.getServices()) {
                if (s.isActive() && !arrOrderType.contains(s.getOrderType()) && checkBranchOpenByOrderType(s.getOrderType())) {
                    arrOrderType.add(s.getOrderType());
                }
            }
            // Only delivery open: both tabs stay visible with Delivery highlighted. Both open:
            // only Delivery is shown. Otherwise, including when nothing is open: only Collection
            // is shown.
            if (!arrOrderType.contains("COLLECTION") && arrOrderType.contains("DELIVERY")) {
                tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time_enable);
                tvCollection.setBackgroundResource(R.drawable.border_tv_open_time);
                tvDelivery.setTextColor(getResources().getColor(R.color.white));
                tvCollection.setTextColor(getResources().getColor(R.color.tab_color_default));
                //Set padding
                tvDelivery.setPadding(15, 15, 15, 15);
                tvCollection.setPadding(15, 15, 15, 15);

            }
            else if (arrOrderType.contains("DELIVERY")) {
                tvDelivery.setBackgroundResource(R.drawable.border_tv_open_time_enable);
                tvDelivery.setTextColor(getResources().getColor(R.color.white));
                // setPadding takes pixels, so 15 is not scaled for screen density.
                tvDelivery.setPadding(15, 15, 15, 15);
                tvCollection.setVisibility(View.GONE);


            }
            else {
                tvCollection.setBackgroundResource(R.drawable.border_tv_open_time_enable);
                tvCollection.setTextColor(getResources().getColor(R.color.white));
                tvCollection.setPadding(15, 15, 15, 15);
                tvDelivery.setVisibility(View.GONE);
            }
        }
        //SPINNER DAY
        String[] arrDay = {"Today", "Feburary", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        // Both spinners use fixed string arrays, and their listeners have empty bodies, so a
        // selection changes nothing in this class.
        ArrayAdapter<String> adap = new ArrayAdapter<>(main, R.layout.spinner_item, arrDay);
        spinDay.setAdapter(adap);
        spinDay.setOnItemSelectedListener(new eventSpinnerDay());
        //SPINNER TIME
        String[] arrTime = {"5:00", "5:15", "5:20", "5:25", "5:30"};
        adap = new ArrayAdapter<>(main, R.layout.spinner_item, arrTime);
        spinTime.setAdapter(adap);
        spinTime.setOnItemSelectedListener(new BasketDialog.eventSpinnerTime());
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing the clicked view against the stored fields, so only the five
        // views registered in onCreateView reach one of these branches.
        if (v == imgBack) {
            dismiss();
        } else if (v == imgMenu) {
            PopupMenu popup = new PopupMenu(main, imgMenu);
            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Every case returns true, which marks the click as handled even for an
                    // unknown id.
                    switch (item.getItemId()) {
                        case R.id.itemClear:
                            clearAllCart();
                            return true;
                        case R.id.itemDelete:
                            // Passes the cart's current items, so the list is rebuilt with the
                            // same items and isDelete set.
                            deleteItem(shoppingCart.getItems());
                            return true;
                        default:
                            return true;
                    }
                }
            });
            popup.show();
        } else if (v == btnProceedCheckout) {
            // An empty cart only shows a toast; otherwise the server-side open check runs before
            // checkout.
            if (shoppingCart.getItemCount() > 0) {
                checkBranchOpen(branch);
            } else {
                Toast.makeText(main, "Please Add Item", Toast.LENGTH_SHORT).show();
            }
        } else if (v == btnStartShopping) {
            dismiss();
        } else if (v == tvAllergy) {
            showAllergy();
        }
    }


    /**
     * Check branch opengin
     */
    private void checkBranchOpen(Branch branch) {
        // The progress dialog cannot be cancelled by the user; it is cancelled only in
        // onPostExecute, which runs on the main thread after the background fetch.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Service>>() {
            @Override
            protected java.util.Collection<Service> doInBackground(Void... voids) {
                try {
                    // Uses the method's branch parameter, not the field. Any exception becomes
                    // null, which onPostExecute reports as a response error.
                    Collection<Service> services = serviceService.findServices(0, 10, branch.getId(), null, branch.getTimeZone());
                    return services;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(java.util.Collection<Service> services) {
                if (services != null) {
                    mProgressBar.cancel();
                    setOpenStatuses(services);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(main, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }

        }.execute();
    }


    private void setOpenStatuses(java.util.Collection<Service> services) {
        // Inactive services are ignored. A service counts as open when it is serving now, and as
        // open for pre-orders when it allows pre-ordering and either has pre-order settings or is
        // serving now. Either result leads to checkout; the closed toast appears only when neither
        // holds. For example, one active service that is not serving now but has pre-ordering and
        // settings still proceeds.
        boolean isOpen = false;
        boolean isOpenPreOrder = false;
        for (Service service : services) {
            if (service.isActive()) {
                if (service.isServingNow()) {
                    isOpen = true;
                }
                if (service.getHasPreOrdering() && (service.getHasPreOrderSettings() || service.isServingNow())) {
                    isOpenPreOrder = true;
                }
            }
        }
        if (isOpen) {
            proceedCheckout();
        } else if (isOpenPreOrder) {
            proceedCheckout();
        } else {
            Toast.makeText(main, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
        }
    }

    private void showAllergy() {
        new AlertDialog.Builder(main)
                .setMessage(getResources().getString(R.string.allergy))
                .setTitle(getResources().getString(R.string.alert_title))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create().show();
    }

    /**
     * Stores the given items in the activity's cart and builds a new adapter with isDelete true,
     * so the list is redrawn in delete mode.
     */
    public void deleteItem(java.util.Collection<OrderItem> items) {
        main.shoppingCart.setItems(items);
        isDelete = true;
        adapter = new BasketAdapter(getActivity(), items, main.company, isDelete, main);
        listView.setAdapter(adapter);
    }

    private void proceedCheckout() {
        if (main.isLogin) {
            // On the activity's manager, where the order flows look up "checkout_dialog" to close
            // it. A user who is not logged in logs in first; LoginDialog then opens the checkout.
            new NewCheckOutDialog(main.company, branch, main.customer, shoppingCart, isReOrder).show(main.getSupportFragmentManager(), "checkout_dialog");
        } else {
            new LoginDialog(true).show(main.getSupportFragmentManager(), "login");
        }
    }

    //This function will clear all item in cart when tap on clear all menu.
    private void clearAllCart() {
        shoppingCart.clear();
        // Points the activity at this same cart object, so later reads of main.shoppingCart see
        // the cleared state.
        main.shoppingCart = shoppingCart;
        adapter.notifyDataSetChanged();
        // Tells the shared AddItemListener to refresh its basket, so views outside this dialog
        // reflect the empty cart.
        AddItemListener.getIntance().setBasket();
        tvTotalPrice.setText(Util.convertStringCurrencyFomatter(main, main.company, BigDecimal.ZERO));
        lnBasket.setVisibility(View.GONE);
        lnBasketNoItem.setVisibility(View.VISIBLE);
        Toast.makeText(main, getResources().getString(R.string.basket_clear_success), Toast.LENGTH_LONG).show();
    }

    /**
     * update shopping cart after updated
     */
    public void updateCart() {
        // After an edit, the activity's cart is taken as the source: its items are copied in, then
        // the list is refreshed and the total is recomputed from getValue.
        shoppingCart.setItems(main.shoppingCart.getItems());
        adapter.notifyDataSetChanged();
        String value = Util.convertStringCurrencyFomatter(main, main.company, shoppingCart.getValue());
        tvTotalPrice.setText(value);
    }


    /**
     * Inner, not static, so each listener holds a reference to its enclosing dialog.
     */
    public class eventSpinnerDay implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public class eventSpinnerTime implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Returns the static list itself, not a copy, so callers see later additions and removals and
     * can change the list.
     */
    public static List<BasketDialog> getInstances(){
        return  instances;
    }

}
