/*
 * Binds a collection of Review objects to list rows that show an averaged rating, the comment, the
 * customer name and the order date. getView inflates the item_review layout only when no recycled
 * row is passed in, caches its child views in a ViewHolder tag, and then fills them from getItem.
 * Rows whose status is not ENABLED are hidden. getCustomer looks up a review's customer on a
 * background thread, writes the full name back onto the review and asks the list to redraw, so
 * getView then shows that name.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenix.core.model.Customer;
import com.selnenix.core.model.Review;
import com.selnenix.core.service.api.v1.CustomerService;
import com.ordertiger.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.springframework.web.client.RestTemplate;

public class ReviewAdapter extends BaseAdapter {

    private Context context;
    private Collection<Review> reviews;

    public ReviewAdapter(Context context,Collection<Review> reviews){
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public int getCount() {
        return reviews == null ? 0 : reviews.size();
    }

    @Override
    public Review getItem(int position) {
        // Copies the collection to an array on every call, so positions follow the collection's
        // iteration order.
        return (Review) reviews.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_review,parent,false);

            holder.ratingBar = (RatingBar) view.findViewById(R.id.rate_bar);
            // Keeps the rating bar from taking focus, so it does not intercept focus or clicks
            // meant for the row.
            holder.ratingBar.setFocusable(false);
            holder.tvComment = (TextView) view.findViewById(R.id.tv_comment);
            holder.tvName = (TextView) view.findViewById(R.id.tv_name);
            holder.tvOrderDate = (TextView) view.findViewById(R.id.tv_order_date);
            // Storing the holder on the view lets recycled rows skip the findViewById lookups.
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        // Hidden rows still count toward getCount. A recycled view may have been hidden earlier,
        // so the else branch must restore VISIBLE.
        if (!getItem(position).getStatus().equals("ENABLED")) {
            view.setVisibility(View.GONE);
        }else {
            view.setVisibility(View.VISIBLE);
        }
        // Average of the three rating categories
        float foodRate = getItem(position).getDeliveryService().floatValue() + getItem(position).getFoodQuality().floatValue() + getItem(position).getValueForMoney().floatValue();
        // For example, scores of 4, 5 and 3 sum to 12 and give a rating of 4.0.
        float rating = foodRate / 3;
        holder.ratingBar.setRating(rating);
        holder.tvComment.setText(getItem(position).getComment() != null ? getItem(position).getComment() : "");

        if (getItem(position).getNameCustomer() != null && !getItem(position).getNameCustomer().equals("") )
            holder.tvName.setText(getItem(position).getNameCustomer());
        else
            holder.tvName.setText("");


        // The date text is parsed and re-formatted with the same yyyy-MM-dd pattern. If parsing
        // fails, date keeps its initial value of the current time, so today's date is shown.
        if (getItem(position).getOrderDate() != null && !getItem(position).getOrderDate().equals("")){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            try {
                date = formatter.parse(getItem(position).getOrderDate().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.tvOrderDate .setText(formatter.format(date).toString());
        } else {
            holder.tvOrderDate.setText("");
        }

        return view;
    }

    private void getCustomer(final Review review) {
        // Each call builds its own service with a fresh RestTemplate.
        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void,Void,Customer>(){

            @Override
            protected Customer doInBackground(Void... voids) {
                try {
                    return customerService.findCustomerByID(review.getCustomerId());
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Customer customer) {
                // onPostExecute runs on the UI thread, so changing the review and notifying the
                // adapter here is allowed. A null result from a failed lookup leaves the row
                // unchanged.
                if (customer!=null){
                    review.setNameCustomer(customer.getFirstName()+" "+customer.getLastName());
                    ReviewAdapter.this.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Holds one inflated row's child views so they are looked up only once.
     */
    class ViewHolder {
        RatingBar ratingBar;
        TextView tvComment;
        TextView tvName;
        TextView tvOrderDate;
    }
}
