/*
 * Lists a customer's past orders, one row per order, and lets a row start a reorder. getView fills
 * each row from the order at a position and from the branch at the same position in the branch
 * collection, so the two collections must be parallel and the branch collection at least as long.
 * The reorder runs in two steps: getMenu shows a blocking progress dialog and loads the branch
 * menu in the background, then getCustomerOrderById reloads the full order, compares it with the
 * menu and opens a BasketDialog. Both steps share the progress dialog field, and whichever step
 * ends the flow cancels it.
 */
package evnelia.com.evnelia.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.MenuService;
import com.selnenix.evnelia.util.Constants;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.util.Util;

public class OrderHistoryAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Iteration order decides the row order; a null collection gives an empty list.
	 */
	private Collection<CustomerOrder> customerOrders;
	/**
	 * Read by the same position as customerOrders, for row names, logos, the confirmation setting
	 * and the reorder menu lookup.
	 */
	private Collection<Branch> branches;
	/**
	 * May be null; only a non-null company of type RESTAURANT switches rows to the company logo.
	 */
	private Company company;

	/**
	 * Created in getMenu and cancelled either by getMenu on a failed menu load or by
	 * getCustomerOrderById once the order is handled.
	 */
	private ProgressDialog mProgressBar;

	public OrderHistoryAdapter(Context context, Collection<CustomerOrder> customerOrders, Collection<Branch> branches, Company company) {
		this.context = context;
		this.customerOrders = customerOrders;
		this.branches = branches;
		this.company = company;
	}

	@Override
	public int getCount() {
		return customerOrders == null ? 0 : customerOrders.size();
	}

	@Override
	public CustomerOrder getItem(int position) {
		// Copies the collection to an array on each call, so position follows iteration order; an
		// index outside 0..size-1 throws.
		return (CustomerOrder) customerOrders.toArray()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		ViewHolder holder = null;

		// Child views are inflated and looked up only for a new row; a recycled row reuses the
		// ViewHolder kept in its tag.
		if (v == null) {

			holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.item_history_order, parent, false);

			holder.imgLogo = v.findViewById(R.id.img_picture);
			holder.tvName = v.findViewById(R.id.tv_name);
			holder.tvOrderDate = v.findViewById(R.id.tv_order_date);
			holder.tvPrice = v.findViewById(R.id.tv_price);
			holder.tvStatus = v.findViewById(R.id.tv_status);
			holder.tvReOrder = v.findViewById(R.id.tv_reorder);
			holder.tvPaymentType = v.findViewById(R.id.tv_payment_type);

			// The reorder control starts invisible on each new row; its click listener is still
			// set below on every bind.
			holder.tvReOrder.setVisibility(View.INVISIBLE);
			v.setTag(holder);

		} else
			holder = (ViewHolder) v.getTag();

		// Needs a branch at this position; a shorter branch collection throws
		// ArrayIndexOutOfBoundsException.
		Branch branch = (Branch) branches.toArray()[position];

		holder.tvName.setText(branch.getName().toString());

		// Restaurants show the company logo and other company types the branch logo; a null or
		// empty URL skips loading, so the image view keeps what it held before.
		if (company != null && company.getCompanyType() != null && company.getCompanyType().equals("RESTAURANT")) {
			if (company.getLocationWebLogoUrl() != null) {
				String strImageUrl = company.getLocationWebLogoUrl();
				if (!strImageUrl.isEmpty() && strImageUrl.length() > 0) {
					Picasso.with(context).load(strImageUrl).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(holder.imgLogo);
				}
			}
		} else {
			if (branch.getLocationWebLogoUrl() != null) {
				String strImageUrl = branch.getLocationWebLogoUrl();
				if (!strImageUrl.isEmpty() && strImageUrl.length() > 0) {
					Picasso.with(context).load(strImageUrl).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(holder.imgLogo);
				}
			}
		}


		// Parsing and formatting with the same day pattern trims the order date to its day part,
		// since parse reads the pattern from the start of the text and ignores the rest. If
		// parsing fails, date keeps its initial value, the current time, so the row shows today's
		// day.
		@SuppressLint("SimpleDateFormat") DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Date date = new Date();
		try {
			date = format1.parse(getItem(position).getOrderDate().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		holder.tvOrderDate.setText(format1.format(date));

		// Default status text; it is replaced by a coloured label only when the branch requires
		// order confirmation and the confirmation status is one of the five values below.
		holder.tvStatus.setText(getItem(position).getOrderStatus().toString());

		if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
			if ("PENDING".equals(getItem(position).getOrderConfirmationStatus().toString())) {
				holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='#FFA500'>" + context.getResources().getString(R.string.pending) + "</font>"));
			} else if ("ACCEPTED".equals(getItem(position).getOrderConfirmationStatus().toString())) {
				holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='green'>" + context.getResources().getString(R.string.accepted) + "</font>"));
			} else if ("REJECTED".equals(getItem(position).getOrderConfirmationStatus().toString())) {
				holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='red'>" + context.getResources().getString(R.string.rejected) + "</font>"));
			} else if ("SUBMITTED".equals(getItem(position).getOrderConfirmationStatus().toString())) {
				holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='green'>" + context.getResources().getString(R.string.submitted) + "</font>"));
			} else if ("AUTOCONFIRMED".equals(getItem(position).getOrderConfirmationStatus().toString())) {
				// Html.fromHtml renders the font colour tag; AUTOCONFIRMED is labelled with the
				// processed string.
				holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='green'>" + context.getResources().getString(R.string.processed) + "</font>"));
			}
		}

		// CASH, CARD and CARDTERMINAL map to localized labels; any other code is shown as its raw
		// text after the payment label.
		if (getItem(position).getPaymentType().equals("CASH"))
			holder.tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + context.getResources().getString(R.string.cash));
		else if (getItem(position).getPaymentType().equals("CARD"))
			holder.tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + context.getResources().getString(R.string.card_paid));
		else if (getItem(position).getPaymentType().equals("CARDTERMINAL"))
			holder.tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + context.getResources().getString(R.string.card_terminal));
		else
			holder.tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + getItem(position).getPaymentType());

		BigDecimal subTotal = BigDecimal.ZERO;
		BigDecimal deliveryCharge = BigDecimal.ZERO;
		BigDecimal orderDiscountTotal = BigDecimal.ZERO;
		BigDecimal orderSurChargeTotal = BigDecimal.ZERO;
		BigDecimal orderTotal = BigDecimal.ZERO;

		subTotal = getItem(position).getSubTotal();
		deliveryCharge = getItem(position).getDeliveryCharge();
		orderDiscountTotal = getItem(position).getOrderDiscount();
		orderSurChargeTotal = getItem(position).getSurCharge();

		// subTotal already holds the grand total (OrderSummaryDialog.setValue): delivery, surcharge,
		// discounts and taxes included.
		orderTotal = orderTotal.add(subTotal);


		holder.tvPrice.setText(Util.convertStringCurrencyFomatter(context, company, orderTotal));

		// The listener is set again on every bind, so a recycled row reorders the order at its
		// current position, captured through the final position parameter.
		holder.tvReOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMenu(position );
			}
		});

		return v;


	}


	/**
	 * First reorder step: reads the branch by position, shows a non-cancellable dialog and loads
	 * the branch menu off the main thread using the active and archive menu constants. Any
	 * exception in the load gives null.
	 */
	private void getMenu(int position) {

		Branch branch = (Branch) branches.toArray()[position];

		mProgressBar = new ProgressDialog(context);
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage("Waiting ...");
		mProgressBar.show();

		MenuService menuService = new MenuService();
		menuService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, Menu>() {
			@Override
			protected Menu doInBackground(final Void... params) {
				try {
					return menuService.findMenuByBranchId(branch.getId(), Constants.MENU_ACTIVE, Constants.MENU_ARCHIVE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Menu menu) {
				// On success the dialog stays open, and cancelling it becomes the job of
				// getCustomerOrderById.
				if (menu != null) {
					getCustomerOrderById(getItem(position), menu, (Branch) branches.toArray()[position]);
				} else {
					mProgressBar.cancel();
					Toast.makeText(context, "Reponse Error", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();

	}

	/**
	 * Second reorder step: reloads the order by id in the background, then on the main thread
	 * finds the first menu product and order item whose category ids match. That pair alone
	 * decides priceChanged, true when their names or price strings differ. For example, equal
	 * names with prices printed 4.50 and 5.00 give true. The basket opens with all items of the
	 * reloaded order; with no match no basket opens.
	 */
	private void getCustomerOrderById(final CustomerOrder customerOrder, Menu menu, Branch branch) {

		CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, CustomerOrder>() {
			@Override
			protected CustomerOrder doInBackground(final Void... params) {
				try {
					return customerOrderService.findById(customerOrder.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(CustomerOrder result) {
				if (result != null) {

					boolean priceChanged = false;

					Collection<OrderItem> orderItems = result.getOrderItems();
					Gson gson = new Gson();

					Iterator i = menu.getCategories().iterator();

					while (i.hasNext()) {

						Category category = (Category) i.next();
						for (Product product : category.getProducts()) {
							for (OrderItem orderItem : orderItems) {

								if (orderItem.getProduct().getCategoryId().toString().equals(product.getCategoryId().toString())) {

									if (!orderItem.getProduct().getName().equals(product.getName()) || !orderItem.getProduct().getPrice().toString().equals(product.getPrice().toString()))
										priceChanged = true;

									// The adapter must be built with a FragmentActivity as its
									// context; any other Context throws ClassCastException here.
									FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();

									ShoppingCart shoppingCart = new ShoppingCart();

									shoppingCart.setItems(result.getOrderItems());
									BasketDialog basketDialog = new BasketDialog(shoppingCart, branch, true, priceChanged);
									basketDialog.show(fm, "basket_dialog");

									// Reached only on a category match; if nothing matches, the
									// progress dialog is cancelled after the loops end.
									mProgressBar.cancel();

									// Leaving here ends both loops, so a reorder opens at most one
									// basket dialog.
									return;

								}
							}
						}

					}
					mProgressBar.cancel();
				} else {
					Toast.makeText(context, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
					mProgressBar.cancel();
				}
			}
		}.execute();


	}


	/**
	 * Keeps a row's child views in the row's tag so rebinding skips repeated findViewById calls.
	 */
	class ViewHolder {

		ImageView imgLogo;
		TextView tvName;
		TextView tvOrderDate;
		TextView tvStatus;
		TextView tvPrice;
		TextView tvReOrder;
		TextView tvPaymentType;

	}

}
