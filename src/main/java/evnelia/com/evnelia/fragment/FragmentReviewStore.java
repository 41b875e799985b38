/*
 * Shows a paged list of one company branch's reviews, with an optional rating summary header.
 * Loading starts from onCreateView or setUserVisibleHint. getReviews fetches one page in the
 * background, then each review gets a customer lookup followed by an order lookup, which fill in
 * the reviewer's first name and the order date. setReviews adds the enabled reviews to reviewsAll,
 * advances offset and rebuilds the adapter, and scrolling to the bottom requests the next page.
 * The flags isDataReturned and isLoadedAll are shared across these callbacks and decide whether
 * another page may be requested.
 */
package evnelia.com.evnelia.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Review;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.api.v1.CustomerService;
import com.selnenix.core.service.api.v1.ReviewService;
import com.ordertiger.R;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.ReviewAdapter;

public class FragmentReviewStore extends Fragment {

    private MainActivity activity;

    private LinearLayout lnRateTotal;
    private RatingBar ratingBarNumStar;
    private TextView tvCountReview, tvNumStar;
    private LinearLayout lnNoReviews;
    private ListView listView;
    private ReviewAdapter reviewAdapter;
    private ProgressBar proBar;
    private ProgressDialog mProgressBar;

    /**
     * LIMIT is the page size sent to the service, and offset is the index of the next page's first
     * review; offset grows by LIMIT for each non-empty page, e.g. 0, 10, 20.
     */
    private int LIMIT = 10,
            offset = 0;
    /**
     * isDataReturned is false while a page is being loaded and blocks scroll-triggered loads
     * during that time; isLoadedAll turns true once a page comes back shorter than LIMIT.
     */
    private boolean isDataReturned = false,
            isLoadedAll = false,
            isRefreshing = false;

    /**
     * Holds the enabled reviews of every page loaded so far, and the adapter is rebuilt over it
     * after each page.
     */
    private Collection<Review> reviewsAll = new LinkedList<Review>();

    private Company company;
    private Branch branch;
    private Integer count;
    private Double numStar;

    public FragmentReviewStore() {
    }
    /**
     * branch and company are dereferenced for their ids in the background request. count or
     * numStar may be null, which hides the rating header.
     */
    public FragmentReviewStore(Branch branch, Company company, Integer count, Double numStar) {
        this.company = company;
        this.branch = branch;
        this.count = count;
        this.numStar = numStar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        // Dismisses the blocking dialog when the view is torn down; the field is null only if no
        // first-page load has run.
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // If the fragment becomes visible before its view exists, loading waits for onCreateView,
        // which loads the page itself when the hint is already set.
        if (isVisibleToUser && getView() != null) {
            getReviews(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_review_store, container, false);
        init(view);
        if (getUserVisibleHint()) {
            getReviews(false);
        }

        return view;
    }

    private void init(View view) {
        lnNoReviews = view.findViewById(R.id.ln_no_reviews);

        lnRateTotal = view.findViewById(R.id.ln_rate_total);
        proBar = view.findViewById(R.id.pro_bar);
        ratingBarNumStar = view.findViewById(R.id.rate_num_star);
        tvCountReview = view.findViewById(R.id.tv_count_reviews);
        tvNumStar = view.findViewById(R.id.tv_num_star);

        listView = view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(null);

        // For numStar 4.3333 and count 12, the header shows "4.33 / 5" and 12 between the base_on
        // and reviews strings, while the rating bar gets the unrounded value.
        if (count != null && numStar != null) {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            ratingBarNumStar.setRating(numStar.floatValue());
            tvCountReview.setText(getResources().getString(R.string.base_on) + " " + count + " " + getResources().getString(R.string.reviews));
            tvNumStar.setText(df.format(numStar.floatValue()) + " / 5");

        } else {
            lnRateTotal.setVisibility(View.GONE);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True only when the last adapter item is on screen and its bottom edge fits
                // inside the list, that is, when the list is scrolled fully to its end.
                if ((listView.getAdapter() != null) &&
                        (listView.getChildAt(listView.getChildCount() - 1) != null) &&
                        (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) &&
                        (listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight())) {
                    // onScroll fires repeatedly, so isDataReturned keeps a second request from
                    // starting while one is pending. isLoadedAll stops requests after the last,
                    // short page.
                    if (isDataReturned && !isLoadedAll) {
                        proBar.setVisibility(View.VISIBLE);
                        getReviews(true);
                    }
                }
            }
        });
    }

    private void getReviews(boolean isLoadMore) {
        // Cleared here and set again in setReviews, so a load in progress blocks scroll-triggered
        // loads until its results are applied.
        isDataReturned = false;
        // Only a first load shows the modal, non-cancelable dialog; a load-more relies on the
        // inline proBar that the scroll listener made visible.
        if (!isLoadMore) {
            // init progress bar
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        ReviewService reviewService = new ReviewService();
        reviewService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Review>>() {
            @Override
            protected Collection<Review> doInBackground(Void... params) {
                try {
                    // Any exception is turned into null, so onPostExecute shows an error toast
                    // instead of the task failing.
                    return reviewService.findReviews(offset, LIMIT, company.getId(), branch.getId());

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Review> reviews) {
                // The view may be gone by the time the request finishes, and then no widget is
                // touched.
                if (getView() == null) {
                    return;
                }
                if (reviews != null) {
                    getCustomerAll(reviews);
                } else {
                    // This call created a dialog only for a first load, so only then is it
                    // cancelled.
                    if (!isLoadMore) {
                        mProgressBar.cancel();
                    }
                    proBar.setVisibility(View.GONE);
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Starts one lookup chain per review; each chain updates its own Review object in place.
     */
    private void getCustomerAll(Collection<Review> reviews) {
        for (Review review : reviews) {
            getCustomer(review, reviews);
        }

        // An empty page starts no chains, so setReviews is called here instead.
        if (reviews.size() == 0) {
            setReviews(reviews);
        }
    }

    private void getCustomer(Review review, Collection<Review> reviews) {
        CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                try {
                    return customerService.findCustomerByID(review.getCustomerId());

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Customer customer) {
                // A failed customer lookup leaves the name unset, but the chain still goes on to
                // the order lookup, so setReviews can still be reached.
                if (customer != null) {
                    review.setNameCustomer(customer.getFirstName());
                }

                getOrderDate(review, reviews);
            }
        }.execute();
    }

    private void getOrderDate(Review review, Collection<Review> reviews) {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.findCustomerOrderByID(review.getCustomerOrderId(), "orderitems");

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrder) {
                if (getView() == null) {
                    return;
                }
                if (customerOrder != null) {
                    review.setOrderDate(customerOrder.getOrderDate());
                }

                // Only the chain whose review has the same id as the collection's last element,
                // taken through toArray, calls setReviews; the other chains only update their own
                // review.
                if (review.getId() == ( (Review) reviews.toArray()[reviews.size() - 1] ).getId()) {
                    setReviews(reviews);
                }
            }
        }.execute();
    }

    private void setReviews(Collection<Review> reviews) {
        proBar.setVisibility(View.GONE);

        // A non-empty page is applied even if every review in it is disabled, because offset and
        // isLoadedAll count the raw page, not the filtered entries.
        if (reviews.size() > 0) {
            for (Review r : reviews) {
                if (r.getStatus().equals("ENABLED"))
                    reviewsAll.add(r);
            }

            offset = offset + LIMIT;

            // check stop load more
            isLoadedAll = (reviews.size() < LIMIT) ? true : false;

            isDataReturned = true;
            isRefreshing = false;

            lnNoReviews.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            reviewAdapter = new ReviewAdapter(activity, reviewsAll);
            listView.setAdapter(reviewAdapter);

            // After the second page offset is 20, so the list jumps to row 10, which is the first
            // row of the new page when no earlier review was filtered out.
            listView.setSelection( (offset -  LIMIT) );

            mProgressBar.cancel();

        } else {
            // An empty first result shows the no-reviews panel. An empty page after earlier pages
            // leaves the list unchanged, and isDataReturned stays false, so further scrolling
            // requests nothing.
            if (reviewsAll.size() == 0) {
                isDataReturned = true;
                lnNoReviews.setVisibility(View.VISIBLE);
                mProgressBar.cancel();

            } else {
                mProgressBar.cancel();
            }
        }


    }
}
