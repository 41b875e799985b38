/*
 * Shows the signed-in customer's processed orders in a paged, pull-to-refresh list inside a
 * dialog. Loading runs through getOrder, which fetches one page of up to LIMIT orders after a
 * short delay, and then getCustomers, which starts one branch lookup per order in that page and
 * shows the page once the branch count catches up with the order count. The fields offset,
 * isDataReturned, isLoadedAll and isRefreshing are shared by these callbacks and by the scroll
 * listener, which asks for the next page when the end of the list is reached. Tapping a row
 * fetches that order in full and opens it in a detail dialog. A static list keeps the live
 * instances so that other code can ask them to reload.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.service.BranchService;
import com.selnenix.core.service.CustomerOrderService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.OrderHistoryAdapter;
import evnelia.com.evnelia.util.CheckConnectInternet;

public class OrderHistoryDialog extends DialogFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds every dialog from its onCreate until its onDestroy or onDetach, and is read through
     * getInstances.
     */
    private static List<OrderHistoryDialog> instances = new ArrayList<>();
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    private FrameLayout frTitle;
    private LinearLayout lnNotLogin, lnNoOrder;
    private Button btnLogin;
    private Customer customer;

    /**
     * These are parallel lists: the branch at position i belongs to the order at position i, and
     * the row click depends on that. Both are handed to the adapter by reference, so changes
     * appear after notifyDataSetChanged.
     */
    private Collection<Branch> branches = new LinkedList<Branch>();
    private Collection<CustomerOrder> customerOrders = new LinkedList<CustomerOrder>();

    private ImageView imgBack;
    private ListView listView;
    private OrderHistoryAdapter adapter;

    private ProgressDialog mProgressBar;
    private CountDownTimer orderCountDownTimer;

    /**
     * Page size and the start index of the next page. offset grows by LIMIT after each completed
     * page, for example 0, 10, 20.
     */
    private int LIMIT = 10, offset;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * isDataReturned is false while a page is loading and blocks further scroll loads. isLoadedAll
     * stops them once a short or empty page arrives. isRefreshing makes the next page replace the
     * lists instead of extending them.
     */
    private boolean isDataReturned = false;
    private boolean isLoadedAll = false;
    private boolean isRefreshing = false;
    private boolean isSendOrder = false;

    public OrderHistoryDialog() {
    }

    /**
     * Passing isSendOrder as true skips the fade animation set in onStart.
     */
    public OrderHistoryDialog(Customer customer, boolean isSendOrder) {
        this.customer = customer;
        this.isSendOrder = isSendOrder;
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
        // Cancelling the timer keeps a pending page load from starting after the dialog has left
        // its activity.
        if (orderCountDownTimer != null)
            orderCountDownTimer.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null)
            return;

        if (!isSendOrder)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity or the cast throws. Its isLogin and company fields
        // decide what loads.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);

        View view = inflater.inflate(R.layout.dialog_history_order, container, false);

        // init must run before the login check, because it binds the views and the adapter that
        // the check uses.
        init(view);

        // check login
        if (activity.isLogin) {
            lnNotLogin.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            offset = 0;
            isDataReturned = false;
            // Without a mobile connection nothing loads, and the list stays empty until the user
            // pulls to refresh.
            if (checkConnectInternet.checkMobileInternetConnect()) {
                getOrder();
            } else {
                Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
            }

        } else {
            // Signed-out users see the login prompt instead of the list, and no order request is
            // sent.
            lnNotLogin.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        return view;
    }

    private void init(View v) {
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        lnNotLogin = (LinearLayout) v.findViewById(R.id.ln_not_login);
        lnNoOrder = (LinearLayout) v.findViewById(R.id.ln_no_order);
        listView = (ListView) v.findViewById(R.id.list_view);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        btnLogin = (Button) v.findViewById(R.id.btn_login);

        // swipe refresh
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // init adapter for listview
        adapter = new OrderHistoryAdapter(activity, customerOrders, branches, activity.company);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row i maps to index i in both lists; toArray builds a fresh array from each
                // collection on every tap.
                getCustomerOrderById((Branch) branches.toArray()[i], (CustomerOrder) customerOrders.toArray()[i]);
                // Disabling the list for 2500 ms stops a quick second tap from opening the same
                // order twice.
                listView.setEnabled(false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setEnabled(true);
                    }
                }, 2500);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, no load is in progress and more pages
                // remain. For example, rows 5 to 9 visible out of 10 gives 5 + 5 == 10.
                if (visibleItemCount + firstVisibleItem == totalItemCount && isDataReturned && !isLoadedAll) {
                    getOrder();
                }
                int topRowVerticalPosition;
                // Top offset of the first child row. It is 0 when the list has no children, which
                // counts as scrolled to the top.
                if (listView != null && listView.getChildCount() != 0)
                    topRowVerticalPosition = listView.getChildAt(0).getTop();
                else
                    topRowVerticalPosition = 0;

                // Pull-to-refresh is allowed only while the list sits at its very top, so dragging
                // down in the middle of the list scrolls instead of refreshing.
                if (firstVisibleItem==0 && topRowVerticalPosition>=0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
        imgBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        // zendesk widget
        final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        // The chat button starts hidden. Its handler opens the chat screen only once the button is
        // made visible.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });
    }

    /**
     * Fetches one order by id in the background behind a progress dialog that cannot be cancelled.
     * It then opens OrderHistoryDetailDialog with that order and the branch from the tapped row. A
     * null result, whether from an exception or returned by findById, shows a toast instead.
     */
    private void getCustomerOrderById(final Branch branch, final CustomerOrder customerOrder) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, CustomerOrder> task = new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.findById(customerOrder.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder order) {
                // The result may arrive after the fragment has left its activity. Without this
                // check the code would touch a dead activity.
                if (!isAdded())
                    return;

                mProgressBar.cancel();
                if (order != null) {
                    OrderHistoryDetailDialog dialign = new OrderHistoryDetailDialog(branch, order);
                    // The user may have left the app meanwhile; the details then show on return.
                    activity.getSupportFragmentManager().beginTransaction().add(dialign, "order_history_detail").commitAllowingStateLoss();
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();

    }

    /**
     * Starts a page load at the current offset. A call made within 300 ms of the previous one
     * restarts the timer, so only the last call sends a request.
     */
    private void getOrder() {
        isDataReturned = false;
        swipeRefreshLayout.setRefreshing(true);

        // start loading after a short delay, restarting it on repeated calls
        if(orderCountDownTimer != null) orderCountDownTimer.cancel();
        // Runs for 300 ms with a longer tick interval, so all the work happens in onFinish.
        orderCountDownTimer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                mProgressBar = new ProgressDialog(activity);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                mProgressBar.show();

                final CustomerOrderService customerOrderService = new CustomerOrderService();
                customerOrderService.setRestTemplate(new RestTemplate());
                AsyncTask<Void, Void, Collection<CustomerOrder>> task = new AsyncTask<Void, Void, Collection<CustomerOrder>>() {
                    @Override
                    protected Collection<CustomerOrder> doInBackground(Void... params) {
                        try {
                            // Requests up to LIMIT orders starting at offset, for this company and
                            // customer, with status PROCESSED and order items included. The
                            // remaining arguments are passed as null.
                            return customerOrderService.findCustomerOrders(offset, LIMIT, activity.company.getId(), null, customer.getId(), null,
                                    null, null, "PROCESSED", null, null, null, null,
                                    null, null, "orderitems");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Any exception turns into null, which onPostExecute reports as a
                            // response error.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Collection<CustomerOrder> collection) {
                        if (!isAdded())
                            return;

                        if (collection != null) {
                            // The progress dialog stays up; getCustomers closes it either when the
                            // page's branches are in or when it ends the load.
                            getCustomers(collection);
                        } else {
                            mProgressBar.cancel();
                            Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                task.execute();

            }
        }.start();

    }

    /**
     * Merges a fetched page into the lists and looks up each order's branch. A refresh clears both
     * lists first. The page is finished when the branch count reaches sizeCustomerOrder, which is
     * the order total including this page. At that point the adapter is notified, offset advances,
     * and isLoadedAll is set if the page held fewer than LIMIT orders.
     */
    private void getCustomers(final Collection<CustomerOrder> collection) {
        if (isRefreshing) {
            customerOrders.clear();
            branches.clear();
        }
        // Lookups of a page that failed may still have added branches after its orders were
        // dropped.
        while (branches.size() > customerOrders.size()) {
            ((LinkedList<Branch>) branches).removeLast();
        }
        customerOrders.addAll(collection);
        // Total after the merge. For example, 10 earlier orders plus a page of 10 gives 20, and
        // each branch callback compares against this number.
        final int sizeCustomerOrder = customerOrders.size();
        // No orders at all: show the empty-state view and end the load here, because the loop
        // below has nothing to look up.
        if (sizeCustomerOrder == 0) {
            mProgressBar.cancel();
            listView.setVisibility(View.GONE);
            lnNoOrder.setVisibility(View.VISIBLE);

            isDataReturned = true;
            isRefreshing = false;
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // An empty later page adds no branch lookups, so the load ends here: there are no
            // more orders.
            if (collection.size() == 0) {
                mProgressBar.cancel();
                isLoadedAll = true;
                isDataReturned = true;
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        // Starts one background lookup per order. The callbacks run on the main thread, so they
        // update the lists and counters one at a time.
        for (final CustomerOrder customerOrder : collection) {
            final BranchService branchService = new BranchService();
            branchService.setRestTemplate(new RestTemplate());
            AsyncTask<Void, Void, Branch> task = new AsyncTask<Void, Void, Branch>() {
                @Override
                protected Branch doInBackground(Void... params) {
                    try {
                        return branchService.findById(customerOrder.getBranchId());
                    } catch (Exception ex) {
                        // Any failure turns into null and takes the path below that drops the
                        // page.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Branch branch) {
                    if (!isAdded())
                        return;

                    if (branch != null) {
                        branches.add(branch);
                        // Only the callback that brings the branch count up to the total finishes
                        // the page.
                        if (branches.size() == sizeCustomerOrder) {
                            mProgressBar.cancel();
                            listView.setVisibility(View.VISIBLE);
                            lnNoOrder.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            offset += LIMIT;
                            // A short page, for example 4 orders against a LIMIT of 10, means
                            // there are no further pages.
                            isLoadedAll = (collection.size() < LIMIT) ? true : false;
                            isDataReturned = true;
                            isRefreshing = false;
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        // A failed lookup drops the page's orders. The page is never finished,
                        // so offset does not advance, the refresh spinner keeps running and the
                        // next scroll to the end fetches the page again.
                        while (customerOrders.size() > sizeCustomerOrder - collection.size()) {
                            ((LinkedList<CustomerOrder>) customerOrders).removeLast();
                        }
                        // Every failed lookup in the page reaches this branch, but only the first
                        // one trims anything. For example, 20 orders that include a page of 10 are
                        // trimmed back to 10 once.
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                        isDataReturned = true;
                    }
                }
            };
            task.execute();
        }
    }

    @Override
    public void onClick(View view) {
        // Back closes the dialog. Login closes it and asks MainActivity to open its login screen.
        if (view == imgBack) {
            dismiss();
        } else if (view == btnLogin) {
            dismiss();
            activity.openLogin();
        }
    }

    /**
     * Reloads from the first page, and isRefreshing makes getCustomers replace the lists rather
     * than extend them. The swipe gesture stays disabled until a later scroll event at the top
     * turns it back on.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setEnabled(false);
        isRefreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        isLoadedAll = false;
        offset = 0;
        getOrder();
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public static List<OrderHistoryDialog> getInstances() {
        return instances;
    }

    /**
     * Same reset and reload as onRefresh, but callable from outside, for example on an instance
     * taken from getInstances.
     */
    public void changeStatus() {
        swipeRefreshLayout.setEnabled(false);
        isRefreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        isLoadedAll = false;
        offset = 0;
        getOrder();
    }
}
