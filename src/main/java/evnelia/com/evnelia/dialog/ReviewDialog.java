/*
 * Collects three star ratings and a comment for one customer order and submits them as a review.
 * init wires the back and submit buttons. On submit, checkValidate must pass and the mobile
 * connection check must succeed. createReview then builds a Review from the ratings, the order,
 * and the activity's customer and company and the branch. setReview posts it through ReviewService
 * on an AsyncTask behind a modal progress dialog. On success it closes the dialog tagged
 * "order_history_detail" if it exists, then itself, and shows a success toast; on failure it shows
 * an error toast and stays open.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Review;
import com.selnenix.core.request.api.v1.CreateReviewRequest;
import com.selnenix.core.service.api.v1.ReviewService;
import com.ordertiger.R;

import java.math.BigDecimal;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

public class ReviewDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    private Branch branch;
    private CustomerOrder customerOrder;
    private ProgressDialog mProgressBar;


    private ImageView imgBack;
    private TextView edtComment;
    private Button btnSubmit;
    private RatingBar ratingBarValueOfMoney,ratingBarDeliveryService,ratingBarFoodQuality;


    public ReviewDialog(){
        //Empty Constructor
    }

    /**
     * Stores the branch and order whose ids go into the review.
     */
    @SuppressLint("ValidFragment")
    public ReviewDialog(Branch branch, CustomerOrder customerOrder){
        this.branch = branch;
        this.customerOrder = customerOrder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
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
        // The cast ties this dialog to MainActivity, whose customer, company and fragment manager
        // are used when submitting.
        activity = (MainActivity)getActivity();
        checkConnectInternet=new CheckConnectInternet(activity);

        View view = inflater.inflate(R.layout.dialog_review, container,
                false);

        init(view);
        return view;
    }

    private void init(View view){
        imgBack=(ImageView)view.findViewById(R.id.img_back);
        btnSubmit=(Button)view.findViewById(R.id.btn_submit);
        ratingBarValueOfMoney=(RatingBar)view.findViewById(R.id.rate_value_for_money);
        ratingBarDeliveryService=(RatingBar)view.findViewById(R.id.rate_delivery_service);
        ratingBarFoodQuality=(RatingBar)view.findViewById(R.id.rate_food_quality);
        edtComment=(TextView) view.findViewById(R.id.edt_comment);


        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }


    /**
     * Each rating is checked in turn and must be nonzero. The first zero rating shows its own
     * toast and stops, so one tap reports at most one missing rating.
     */
    private boolean checkValidate(){

        if(ratingBarValueOfMoney.getRating()==0){
            Toast.makeText(activity,activity.getResources().getString(R.string.value_money_required),Toast.LENGTH_LONG).show();
            return  false;
        }

        if(ratingBarDeliveryService.getRating()==0){
            Toast.makeText(activity,activity.getResources().getString(R.string.delivery_service_required),Toast.LENGTH_LONG).show();
            return  false;
        }

        if(ratingBarFoodQuality.getRating()==0){
            Toast.makeText(activity,activity.getResources().getString(R.string.food_quality_required),Toast.LENGTH_LONG).show();
            return  false;
        }

        return  true;

    }

    private void createReview(){
        final Review review=new Review();
        // New reviews are created with status DISABLED.
        review.setStatus("DISABLED");
        // Converts the float rating through BigDecimal.valueOf, so 3.5 stars becomes 3.5.
        review.setValueForMoney(BigDecimal.valueOf(ratingBarValueOfMoney.getRating()));
        review.setDeliveryService(BigDecimal.valueOf(ratingBarDeliveryService.getRating()));
        review.setFoodQuality(BigDecimal.valueOf(ratingBarFoodQuality.getRating()));
        review.setComment(edtComment.getText().toString());
        review.setCustomerOrderId(customerOrder.getId());
        review.setCustomerId(activity.customer.getId());
        review.setCompanyId(activity.company.getId());
        review.setBranchId(branch.getId());

        setReview(review);
    }

    private void setReview(Review review){

        // The progress dialog is not cancelable, so the user cannot tap submit again while the
        // request runs.
        mProgressBar=new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final CreateReviewRequest createReviewRequest = new CreateReviewRequest();
        createReviewRequest.setReview(review);

        final ReviewService reviewService=new ReviewService();
        reviewService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Review>() {
            @Override
            protected Review doInBackground(Void... params) {
                try{
                    // Any exception is printed and turned into null, which takes the error branch
                    // below.
                    return  reviewService.insert(createReviewRequest);
                }catch (Exception e){
                   e.printStackTrace();
                   return null;
                }
            }

            @Override
            protected void onPostExecute(Review review){
                if(review !=null){
                    mProgressBar.cancel();
                    // The order history detail dialog is closed as well, so the user does not
                    // return to the order they just reviewed.
                    Fragment dialogFragment=activity.getSupportFragmentManager().findFragmentByTag("order_history_detail");
                    if(dialogFragment !=null) {
                        ((DialogFragment) dialogFragment).dismiss();
                    }

                    dismiss();

                    Toast.makeText(activity,activity.getResources().getString(R.string.review_success),Toast.LENGTH_LONG).show();
                }else{
                    mProgressBar.cancel();
                    Toast.makeText(activity,"Reponse Error",Toast.LENGTH_LONG).show();
                }
            }

        }.execute();

    }

    @Override
    public void onClick(View v) {

        if(v==imgBack){
            dismiss();
        }else if(v==btnSubmit){

            if(checkValidate()){
                // The connection is checked before any review is built or sent; when offline, only
                // a toast is shown.
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    createReview();
                }else{
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
