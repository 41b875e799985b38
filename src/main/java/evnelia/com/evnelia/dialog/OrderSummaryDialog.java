/*
 * Shows a review of a cart-based order (items, subtotal, delivery charge, surcharge, discounts,
 * per-order-type taxes, grand total, payment type, order time and instructions) and submits it
 * along one of three chains picked by the payment method. Cash-like orders check that the branch
 * is open, create the order as PROCESSED and send it. Stripe card orders create a PENDING order,
 * check idempotency keys and hand off to a saved-card or new-card dialog. PayPal orders get a
 * Braintree nonce, create a PENDING order, charge it, then reload and finalize it. Every step is
 * an AsyncTask whose onPostExecute starts the next one, and all steps share the customerOrder,
 * mProgressBar and flag fields.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.IdempotencyKey;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.Service;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.paymentgateway.request.paypal.PayPalChargeRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripePaymentIntentRequest;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.MobilinkService;
import com.selnenix.core.service.PayPalService;
import com.selnenix.core.service.api.v1.IdempotencyKeyService;
import com.selnenix.core.service.api.v1.PreOrderingService;
import com.selnenix.core.service.api.v1.ServiceService;
import com.selnenix.core.service.api.v1.StripeService;
import com.selnenix.core.service.api.v1.StripeUserService;
import com.selnenix.core.util.DateUtil;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.OrderSummaryAdapter;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * Full-screen dialog that handles its own clicks. The back image, the submit button, the try-again
 * button of the error panel, and the two links of the duplicate-payment panel all route through
 * onClick below.
 */
public class OrderSummaryDialog extends DialogFragment implements View.OnClickListener {

	public static final int REQUEST_PAYPORT = 10;

	private MainActivity activity;
	private CheckConnectInternet checkConnectInternet;
	private ShoppingCart shoppingCart;
	private Branch branch;
	private Customer customer;
	private PaymentMethod paymentMethod;
	/**
	 * The order being summarized. setValue overwrites its subTotal with the grand total, so every
	 * later reader of getSubTotal gets the total with taxes: the PayPal amount, the charge request
	 * and the SMS texts. Several steps replace this field with the copy the server returns.
	 */
	private CustomerOrder customerOrder;
	/**
	 * Null when the five-argument constructor is used. When it is present and has an id, the slot
	 * is confirmed with the server before the order is created, and a refusal stops the chain.
	 */
	private PreOrderTimeSlot preOrderTimeSlot;
	
	private ListView listView;
	private OrderSummaryAdapter adapter;
	private Button btnSubmitOrder;
	private ImageView imgBack;
	private TextView tvSubTotal, tvDeliveryCharge, tvOrderDiscount, tvTotal, tvPaymentType, tvDelivery, tvInstructions, tvInstructionsTitle;
	private LinearLayout lnDeliveryCharge, lnOrderDiscount, lnContainer, lnDuplicateIdempotencykey;
	private TextView tvTitleDuplicate ,tvViewLastOrder, tvProcessOrder, tvSecurityMessage;
	/**
	 * Shared by every chain. Each chain creates it at its start (checkBranchOpen, processPaypal,
	 * transIDExistsCard, transCheckIDExistsPayPal, or the process-new-order click), and the ending
	 * branches cancel it. goToOrderCofirmation and processStripeSCA cancel it without a check, so
	 * they rely on one having been created first.
	 */
	private ProgressDialog mProgressBar;
	/**
	 * Created per PayPal attempt in processPaypal, with this dialog as its host, and it carries
	 * the nonce and error listeners for that attempt.
	 */
	private BraintreeFragment mBraintreeFragment;
	private boolean isPayFort = false;
	private boolean isPaySpreedly = false;
	/**
	 * Set in onCreateView from the payment processor name. The switch there sets at most one of
	 * these two, and together they decide which chain the submit button and the process-new-order
	 * link run.
	 */
	private boolean isPayPal = false;
	private boolean isPayStripe = false;
	private TextView tvSurCharge;
	private LinearLayout lnSurCharge;
	private FrameLayout frTitle;

	/**
	 * Filled by the Braintree nonce listener and sent in the PayPal charge request. It stays empty
	 * until a nonce arrives.
	 */
	private String paymentMethodNonce = "";

	String deviceId = "";
	String sdkToken = "";
	private TextView tvErrorMessage;
	private Button tvTryAgain;
	private LinearLayout lnErrorMessage;

	/**
	 * Set by refreshGetApiFailed. When true, the try-again button closes the whole ordering flow
	 * and not just this dialog. It is used after a PayPal charge succeeded but the order could not
	 * be found.
	 */
	private boolean blBackToHome = false;

	public OrderSummaryDialog() {
	}

	/**
	 * Sets the fields that onCreateView dereferences at once: the cart, the branch, the customer,
	 * the order and the payment method. The no-argument constructor leaves them all null.
	 */
	public OrderSummaryDialog(ShoppingCart shoppingCart, Branch branch, Customer customer, CustomerOrder customerOrder, PaymentMethod paymentMethod) {
		super();
		this.shoppingCart = shoppingCart;
		this.branch = branch;
		this.customer = customer;
		this.customerOrder = customerOrder;
		this.paymentMethod = paymentMethod;
	}

	/**
	 * Same as the five-argument form, plus a pre-order slot that the order chains confirm before
	 * they create the order.
	 */
	public OrderSummaryDialog(ShoppingCart shoppingCart, Branch branch, Customer customer, CustomerOrder customerOrder, PaymentMethod paymentMethod, PreOrderTimeSlot preOrderTimeSlot) {
		super();
		this.shoppingCart = shoppingCart;
		this.branch = branch;
		this.customer = customer;
		this.customerOrder = customerOrder;
		this.paymentMethod = paymentMethod;
		this.preOrderTimeSlot = preOrderTimeSlot;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied in onCreate because the dialog style has to be set before the dialog itself is
		// built.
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
	public void onStart() {
		super.onStart();
		// getDialog returns null when the fragment is embedded and not shown as a dialog, so the
		// window animation is only set when a dialog exists.
		if(getDialog() != null) {
			getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be MainActivity, because its public company field supplies currency
		// formatting, company type, currency and locale throughout.
		activity = (MainActivity) getActivity();
		View v = inflater.inflate(R.layout.dialog_order_summary, container, false);
		frTitle = (FrameLayout) v.findViewById(R.id.fr_title);

		checkConnectInternet = new CheckConnectInternet(activity);
		listView = (ListView) v.findViewById(R.id.list_view);
		adapter = new OrderSummaryAdapter(getActivity(), shoppingCart.getItems(), activity.company,activity);
		listView.setAdapter(adapter);
		// A ListView inside a scrolling layout would show only one row, so its height is set to
		// fit all cart items.
		Util.setListViewHeightBasedOnItems(listView);
		imgBack = (ImageView) v.findViewById(R.id.img_back);
		btnSubmitOrder = (Button) v.findViewById(R.id.btn_submit_order);
		tvSubTotal = (TextView) v.findViewById(R.id.tv_sub_total);
		tvDeliveryCharge = (TextView) v.findViewById(R.id.tv_dilivery_charge);
		tvOrderDiscount = (TextView) v.findViewById(R.id.tv_order_discount);
		tvTotal = (TextView) v.findViewById(R.id.tv_total_price);
		tvSurCharge = (TextView) v.findViewById(R.id.tv_sur_charge);
		lnSurCharge = (LinearLayout) v.findViewById(R.id.ln_sur_charge);
		lnDeliveryCharge = (LinearLayout) v.findViewById(R.id.ln_delivery_charge);
		lnOrderDiscount = (LinearLayout) v.findViewById(R.id.ln_order_discount);
		lnContainer = (LinearLayout) v.findViewById(R.id.ln_container);
		tvPaymentType = (TextView) v.findViewById(R.id.tv_payment_type);
		tvDelivery = (TextView) v.findViewById(R.id.tv_delivery);
		tvInstructions = (TextView) v.findViewById(R.id.tv_instruction);
		tvInstructionsTitle = (TextView) v.findViewById(R.id.tv_instruction_title);
		tvSecurityMessage = (TextView) v.findViewById(R.id.tv_security_message);

		lnErrorMessage = (LinearLayout) v.findViewById(R.id.ln_error_message);
		lnDuplicateIdempotencykey = (LinearLayout) v.findViewById(R.id.ln_duplicate_idempotencykey);
		tvErrorMessage = (TextView) v.findViewById(R.id.tv_error_message);

		tvViewLastOrder = (TextView) v.findViewById(R.id.tv_view_last_order);
		tvProcessOrder = (TextView) v.findViewById(R.id.tv_process_new_order);
		tvTitleDuplicate = (TextView) v.findViewById(R.id.tv_title_duplicate);
		tvTryAgain = (Button) v.findViewById(R.id.tv_try_again);
		tvTryAgain.setOnClickListener(this);
		tvViewLastOrder.setOnClickListener(this);
		tvProcessOrder.setOnClickListener(this);

		// Grocery-portal companies do not show the special-instructions title or text.
		if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
			tvInstructions.setVisibility(View.GONE);
			tvInstructionsTitle.setVisibility(View.GONE);
		}


		// Picks the submit label and payment flags. CASH and CARDTERMINAL always submit directly.
		// CARD or PAYPAL with no processor name sets no label and no flag, so the button keeps its
		// layout text and submit falls through to checkBranchOpen.
		if (paymentMethod.getPaymentType().equals("CASH") || paymentMethod.getPaymentType().equals("CARDTERMINAL")) {
			btnSubmitOrder.setText(getString(R.string.submit_order));
			tvSecurityMessage.setVisibility(View.GONE);

		} else if (paymentMethod.getPaymentType().equals("CARD") || paymentMethod.getPaymentType().equals("PAYPAL")) {

			String paymentIntegration = null;
			PaymentMethodIntegration paymentMethodIngegration = paymentMethod.getPaymentMethodIntegration();
			if (paymentMethodIngegration != null) {

				paymentIntegration = paymentMethodIngegration.getProcessorName();
			}


			if (StringUtils.hasText(paymentIntegration)) {

				// "STRIPE" selects the card chain and "PAYPAL" selects the Braintree chain. Any
				// other processor name gets the plain submit label and, with both flags false, the
				// cash chain.
				switch (paymentIntegration) {
					case "STRIPE":
						isPayStripe = true;
						btnSubmitOrder.setText(getString(R.string.pay_by_card));
						tvSecurityMessage.setVisibility(View.GONE);
						break;
					case "PAYPAL":
						isPayPal = true;
						btnSubmitOrder.setText(getString(R.string.pay_by_paypal));
						tvSecurityMessage.setVisibility(View.GONE);
						break;
					default:
						btnSubmitOrder.setText(getString(R.string.submit_order));
						tvSecurityMessage.setVisibility(View.GONE);
						break;
				}

			}

		} else {
			btnSubmitOrder.setText(getString(R.string.submit_order));
			tvSecurityMessage.setVisibility(View.GONE);
		}


		// The surcharge row shows only for CARD orders whose surcharge string form differs from
		// "0.00". For example, 1.50 shows as a currency row and 0.00 hides it.
		if (customerOrder.getPaymentType().equals("CARD") && !String.valueOf(customerOrder.getSurCharge()).equals("0.00")) {
			lnSurCharge.setVisibility(View.VISIBLE);
			tvSurCharge.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSurCharge()));
		} else {
			lnSurCharge.setVisibility(View.GONE);
		}

		// Known payment types map to localized labels. Any other type is appended as its raw
		// string.
		if (customerOrder.getPaymentType().equals("CARD")) {
			tvPaymentType.setText(getString(R.string.payment_type) + " " + getResources().getString(R.string.card));

		} else if (customerOrder.getPaymentType().equals("CASH")) {
			tvPaymentType.setText(getString(R.string.payment_type) + " " + getResources().getString(R.string.cash));

		} else if(customerOrder.getPaymentType().equals("CARDTERMINAL")) {
			tvPaymentType.setText(getString(R.string.payment_type) + " " + getResources().getString(R.string.card_terminal));
		} else {
			tvPaymentType.setText(getString(R.string.payment_type) + " " + customerOrder.getPaymentType());
		}


		// The order time is localized by replacing the "ASAP (AROUND" and "minutes)" parts and
		// turning newlines into spaces. For example, "ASAP (AROUND\n30 minutes)" becomes the
		// asap_around text, " 30 ", then the minutes text. The label prefix is picked by order
		// type, and any type other than the three named ones uses the catering label.
		if (customerOrder.getOrderType().equals("DELIVERY")) {
			tvDelivery.setText(getString(R.string.storeinfo_delivery) + " " + getResources().getString(R.string.time) + " " + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("\n", " "));

		} else if(customerOrder.getOrderType().equals("COLLECTION")) {
			tvDelivery.setText(getString(R.string.storeinfo_collection) + " " + getResources().getString(R.string.time) + " " + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("\n", " "));
		} else if (customerOrder.getOrderType().equals("CURB-SIDE")) {
			tvDelivery.setText(getString(R.string.storeinfo_curb_side) + " " + getResources().getString(R.string.time) + " " + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("\n", " "));
		} else {
			tvDelivery.setText(getString(R.string.storeinfo_catering) + " " + getResources().getString(R.string.time) + " " + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("\n", " "));
		}

		// An empty instruction string shows a placeholder. The getter must not return null, or
		// this equals call throws.
		if(customerOrder.getSpecialInstructions().equals("")) {
			tvInstructions.setText(getString(R.string.no_special_instruction));
		} else {
			tvInstructions.setText(customerOrder.getSpecialInstructions());
		}

		// The totals are not filled here. They appear only once the first-order check returns and
		// calls setValue, so until then the total text views keep their layout values.
		checkFirstCustomerOrder();

		imgBack.setOnClickListener(this);
		btnSubmitOrder.setOnClickListener(this);
		// The chat button is hidden, but it still has a listener that opens the chat activity if
		// it is ever shown.
		FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
		fab.hide();
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				startActivity(new Intent(activity, ZopimChatActivity.class));
			}
		});

		return v;
	}

	/**
	 * Computes and shows the totals, then stores the grand total back into customerOrder.subTotal.
	 * Example: cart 20.00, delivery 2.50, surcharge 0.50, promo 2.00, order discount 1.00 gives
	 * 20.00 + 2.50 + 0.50 - 2.00 - 1.00 = 20.00. A matching tax of 1.10 then makes 21.10, which
	 * becomes the order's subTotal. The firstOrder argument is not read in the body.
	 */
	private void setValue(boolean firstOrder) {
		BigDecimal subTotal = BigDecimal.ZERO;
		BigDecimal deliveryCharge = BigDecimal.ZERO;
		BigDecimal surCharge = BigDecimal.ZERO;
		BigDecimal orderDiscount = BigDecimal.ZERO;
		BigDecimal promoDiscout = BigDecimal.ZERO;
		BigDecimal stripeAmount = BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;

		// Delivery charge is taken as is, while order discount, promo discount and surcharge
		// default to zero when null.
		deliveryCharge = customerOrder.getDeliveryCharge();
		if (customerOrder.getOrderDiscount() != null) {
			orderDiscount = customerOrder.getOrderDiscount();
		}

		// A promo discount counts only when it is greater than zero, so a negative or zero promo
		// leaves promoDiscout at zero.
		if (customerOrder.getPromoCodeDiscount() != null && customerOrder.getPromoCodeDiscount().doubleValue() > 0.) {
			promoDiscout = promoDiscout.add(customerOrder.getPromoCodeDiscount());
		}

		if (customerOrder.getSurCharge() != null) {
			surCharge = customerOrder.getSurCharge();
		}

		// The cart value replaces any subtotal the order carried, so the items list and the
		// subtotal agree.
		customerOrder.setSubTotal(shoppingCart.getValue());
		subTotal = customerOrder.getSubTotal();
		tvSubTotal.setText(Util.convertStringCurrencyFomatter(activity, activity.company, subTotal));

		if (deliveryCharge.compareTo(BigDecimal.ZERO) != 0) {
			lnDeliveryCharge.setVisibility(View.VISIBLE);
			tvDeliveryCharge.setText(Util.convertStringCurrencyFomatter(activity, activity.company, deliveryCharge));
		} else {
			lnDeliveryCharge.setVisibility(View.GONE);
		}

		// Both discounts are shown as one row with a leading minus. For example, order 1.00 plus
		// promo 2.00 shows as "-" and the formatted 3.00, and the row is hidden when the sum is
		// zero.
		if ((orderDiscount.add(promoDiscout)).add(stripeAmount).compareTo(BigDecimal.ZERO) != 0) {
			lnOrderDiscount.setVisibility(View.VISIBLE);
			tvOrderDiscount.setText("-" + Util.convertStringCurrencyFomatter(activity, activity.company, (orderDiscount.add(promoDiscout)).add(stripeAmount)));
		} else {
			lnOrderDiscount.setVisibility(View.GONE);
		}

		total = (((subTotal.add(deliveryCharge)).add(surCharge)).subtract(promoDiscout)).subtract(orderDiscount).subtract(stripeAmount);
		// getTaxes both adds the matching tax amounts and appends one row per tax to lnContainer,
		// so it must run after the pre-tax total is formed.
		total = getTaxes(total);
		// From here on, subTotal means the grand total. processPaypal, processThreadPaypal and the
		// SMS texts all read this value.
		customerOrder.setSubTotal(total);
		tvTotal.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSubTotal()));
	}

	/**
	 * Asks the server whether the customer has placed an order before. The answer is only used to
	 * trigger setValue. A failed request returns null, so the totals stay unfilled and a toast
	 * appears.
	 */
	private void checkFirstCustomerOrder() {

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					return  orderService.hasPlacedCustomerOrder(customer.getId());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean hasPlaced) {

				// The request can finish after the dialog is gone, so the view work is skipped
				// once the fragment is detached.
				if (isDetached()) return;

				if (hasPlaced != null) {
					boolean firstOrder = !hasPlaced;
					setValue(firstOrder);
				} else {

					Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
				}
			}

		}.execute();

	}

	/**
	 * Walks the order's taxes and keeps those whose order type equals the order's own type. For
	 * each one it builds a white horizontal row with the label on the left and the right-aligned
	 * amount in a weighted view on the right, adds the row to lnContainer, and adds the amount to
	 * the running total, which it returns.
	 */
	private BigDecimal getTaxes(BigDecimal total){

		for (CustomerOrderTax customerOrderTax : customerOrder.getCustomerOrderTaxes()) {
			if (customerOrder.getOrderType().equals(customerOrderTax.getOrderType())) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout ll_Container = new LinearLayout(activity);
				ll_Container.setOrientation(LinearLayout.HORIZONTAL);
				ll_Container.setLayoutParams(layoutParams);
				ll_Container.setPadding(Util.toDp(activity, 10), 0, Util.toDp(activity, 10), 0);
				ll_Container.setBackgroundColor(activity.getResources().getColor(R.color.white));

				LinearLayout.LayoutParams lnf1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				TextView txtFeature1 = new TextView(activity);
				txtFeature1.setLayoutParams(lnf1);
				txtFeature1.setBackgroundColor(activity.getResources().getColor(R.color.white));
				txtFeature1.setTextSize(14);
				txtFeature1.setTextColor(activity.getResources().getColor(R.color.bg_edittext));
				// Charge mode 2 appends the rate as a rounded percent. For example, a rate of
				// 0.125 gives Math.round(12.5f) = 13, shown as "label (13%)". Other modes show the
				// label alone.
				if ((customerOrderTax.getChargeMode()) == 2) {
					txtFeature1.setText(customerOrderTax.getTaxLabel() + " (" + Math.round(customerOrderTax.getRate().floatValue() * 100) + "%)");
				} else {
					txtFeature1.setText(customerOrderTax.getTaxLabel() + "");
				}

				LinearLayout.LayoutParams lnf = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				lnf.setMargins(0, 0, Util.toDp(activity, 10), 0);
				TextView txtFeature = new TextView(activity);
				txtFeature.setLayoutParams(lnf);
				txtFeature.setGravity(Gravity.END);
				txtFeature.setBackgroundColor(activity.getResources().getColor(R.color.white));
				txtFeature.setTextSize(14);
				txtFeature.setTextColor(activity.getResources().getColor(R.color.bg_edittext));
				txtFeature.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrderTax.getTaxAmount()));
				total = total.add(customerOrderTax.getTaxAmount());

				ll_Container.addView(txtFeature1);
				ll_Container.addView(txtFeature);
				lnContainer.addView(ll_Container);
			}
		}
		return total;
	}

	/**
	 * Starting point of the cash-like chain. It shows a non-cancelable progress dialog, loads the
	 * branch's services for the order type in the branch time zone, and passes them to
	 * setOpenStatuses. A failed load cancels the progress dialog and shows a toast.
	 */
	private void checkBranchOpen() {

		mProgressBar = new ProgressDialog(getActivity());
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getResources().getString(R.string.alert_submit_order));
		mProgressBar.show();

		ServiceService serviceService = new ServiceService();
		serviceService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Collection<com.selnenix.core.model.Service>>() {

			@Override
			protected Collection<com.selnenix.core.model.Service> doInBackground(Void... params) {

				try {
					return serviceService.findServices(0, 10, branch.getId(), OrderSummaryDialog.this.customerOrder.getOrderType(), branch.getTimeZone());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Collection<com.selnenix.core.model.Service> services) {

				if (services != null) {

					setOpenStatuses(services);
				} else {
					mProgressBar.cancel();
					Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
				}
			}

		}.execute();

	}

	/**
	 * The branch counts as open if any active service is serving now. It counts as pre-orderable
	 * if any active service allows pre-ordering and either has pre-order settings or is serving
	 * now. Either condition continues to transIDExists. An empty collection or only inactive
	 * services shows the closed message.
	 */
	private void setOpenStatuses(Collection<com.selnenix.core.model.Service> response) {

		boolean isOpen = false;
		boolean isPreOrderable = false;

		for (com.selnenix.core.model.Service service : response) {

			if (service.isActive()) {

				if (service.isServingNow()) {
					isOpen = true;
				}

				if (service.getHasPreOrdering()) {

					if (service.getHasPreOrderSettings() || service.isServingNow()) {
						isPreOrderable = true;
					}
				}
			}
		}

		if (isOpen || isPreOrderable) {
			transIDExists();
		} else {
			mProgressBar.cancel();
			Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {

		// The ids of all five clickable views route through this switch, so a new button needs
		// both a listener and a case here.
		switch (v.getId()) {
		case R.id.img_back:

			dismiss();
			break;
			
		case R.id.btn_submit_order:
			
			// No chain starts without a mobile connection check. When the check fails, only a
			// toast is shown.
			if (checkConnectInternet.checkMobileInternetConnect()) {

				if (isPayPal) {
					processPaypal();
				} else if (isPaySpreedly) {

					// Receives the formatted total text, not a number, taken from tvTotal as shown
					// on screen.
					PayByCardDialog payByCardDialog = new PayByCardDialog(shoppingCart, customer, paymentMethod, branch, tvTotal.getText().toString(), customerOrder);
					payByCardDialog.show(activity.getSupportFragmentManager(), "pay_by_card");
				} else if (isPayStripe) {
					transIDExistsCard();
				} else  {
					checkBranchOpen();
				}
			} else {
				Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.tv_try_again:

			// After a plain failure, closes the dialog tagged order_summary plus this one, which
			// returns the user to checkout. After a back-to-home failure, it also closes the store
			// selection, store and checkout dialogs by their tags.
			if (!blBackToHome) {
				Fragment payCardDialogExist = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
				if (payCardDialogExist != null)
					((DialogFragment) payCardDialogExist).dismiss();

				dismiss();
			} else {
				Fragment selectStoreDialogExist = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
				Fragment storeDialogExist = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
				Fragment checkOutDialogExist = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
				Fragment payCardDialogExist = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
				if (selectStoreDialogExist != null)
					((DialogFragment) selectStoreDialogExist).dismiss();

				if (storeDialogExist != null)
					((DialogFragment) storeDialogExist).dismiss();

				if (checkOutDialogExist != null)
					((DialogFragment) checkOutDialogExist).dismiss();

				if (payCardDialogExist != null)
					((DialogFragment) payCardDialogExist).dismiss();
				dismiss();
			}

			break;

		case R.id.tv_view_last_order:

			// Closes every ordering-flow dialog found by tag, then opens the order history. A tag
			// that is not present is skipped.
			Fragment selectStoreDialogExist = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
			Fragment storeDialogExist = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
			Fragment checkOutDialogExist = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
			Fragment payCardDialogExist = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
			if (selectStoreDialogExist != null)
				((DialogFragment) selectStoreDialogExist).dismiss();

			if (storeDialogExist != null)
				((DialogFragment) storeDialogExist).dismiss();

			if (checkOutDialogExist != null)
				((DialogFragment) checkOutDialogExist).dismiss();

			if (payCardDialogExist != null)
				((DialogFragment) payCardDialogExist).dismiss();
			dismiss();
			OrderHistoryDialog orderHistoryDialog = new OrderHistoryDialog(customer, true);
			orderHistoryDialog.show(activity.getSupportFragmentManager(), "order_history");

			break;

		case R.id.tv_process_new_order:

			// Continues after the duplicate-payment panel without checking the keys again. PayPal
			// goes straight to a new charge with the stored nonce, and Stripe goes to the
			// saved-card lookup.
			mProgressBar = new ProgressDialog(getActivity());
			mProgressBar.setCancelable(false);
			mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
			mProgressBar.show();

			if (isPayPal) {
				processThreadPaypal();
			} else if (isPayStripe) {
				findStripeUserByCustomerID();
			}

			break;
		}
	}

	/**
	 * Fetches a Braintree client token for this branch, payment method and customer. With a token,
	 * it starts a one-time PayPal payment whose nonce listener continues at
	 * transCheckIDExistsPayPal. Without one, it cancels the progress dialog and shows a toast.
	 */
	private void processPaypal() {

		mProgressBar = new ProgressDialog(getActivity());
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
		mProgressBar.show();

		PayPalService payPalService = new PayPalService();
		payPalService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... voids) {

				try {
					return  payPalService.getClientTokenWithBranchID(branch.getId(), paymentMethod.getId(), customer.getId(), customer.getFirstName(), customer.getLastName());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(String clientTokenForCustomerID) {

				if (clientTokenForCustomerID != null) {

					// The button is disabled and the progress dialog is kept for three seconds
					// while the PayPal sheet opens. Both are then released by the posted runnable,
					// whatever the payment outcome.
					btnSubmitOrder.setEnabled(false);
					btnSubmitOrder.postDelayed(new Runnable() {
						@Override
						public void run() {
							mProgressBar.cancel();
							btnSubmitOrder.setEnabled(true);
						}
					}, 3000);

					try {
						// The token arrives wrapped in JSON quotes, which are stripped before
						// Braintree parses it. The fragment goes with this dialog, so a later summary's
						// PayPal result does not reach this one's listeners.
						mBraintreeFragment = BraintreeFragment.newInstance(OrderSummaryDialog.this, clientTokenForCustomerID.replace("\"", ""));

						// A created nonce is stored for the charge request and starts the order
						// checks. A null nonce only shows a toast and leaves the progress state as
						// it is.
						mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
							@Override
							public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
								if (paymentMethodNonce != null) {

									OrderSummaryDialog.this.paymentMethodNonce = paymentMethodNonce.getNonce();
									transCheckIDExistsPayPal();
								} else {
									Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
								}
							}
						});

						// Only an expiration-month error under the creditCard field of an
						// ErrorWithResponse is shown and logged. All other errors produce no
						// message.
						mBraintreeFragment.addListener(new BraintreeErrorListener() {
							@Override
							public void onError(Exception error) {
								if (error instanceof ErrorWithResponse) {
									ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
									BraintreeError cardErrors = errorWithResponse.errorFor("creditCard");
									if (cardErrors != null) {
										// There is an issue with the credit card.
										BraintreeError expirationMonthError = cardErrors.errorFor("expirationMonth");
										if (expirationMonthError != null) {
											Toast.makeText(activity, expirationMonthError.getMessage(), Toast.LENGTH_LONG).show();
											Log.e("PAYPAL",  expirationMonthError.getMessage());
										}
									}
								}
							}
						});

						// The amount is the string form of subTotal, which setValue has set to the
						// grand total. It is authorized in the company currency.
						PayPalRequest request = new PayPalRequest(String.valueOf(customerOrder.getSubTotal()))
								.currencyCode(Util.getCompanyCurrency(activity.company))
								.intent(PayPalRequest.INTENT_AUTHORIZE);

						PayPal.requestOneTimePayment(mBraintreeFragment, request);

					} catch (InvalidArgumentException e) {
						Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_LONG).show();
					}

				} else {
					mProgressBar.cancel();
					Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
				}
			}

		}.execute();

	}
	
	/**
	 * Builds a payment intent whose amount is in minor units. The subTotal is multiplied by 100
	 * and the fraction is dropped by toBigInteger. For example, 21.10 gives "2110" and 12.345
	 * gives "1234".
	 */
	private StripePaymentIntentRequest generateStripePaymentIntentRequest(PaymentMethod paymentMethod, CustomerOrder customerOrder) {

		BigDecimal amount = customerOrder.getSubTotal().multiply(new BigDecimal("100"));
		amount.setScale(0,0);
		StripePaymentIntentRequest paymentIntentRequest = new StripePaymentIntentRequest();
		paymentIntentRequest.setAmount(String.valueOf(amount.toBigInteger()));
		paymentIntentRequest.setDate(customerOrder.getOrderDate());
		paymentIntentRequest.setPaymentMethodID(paymentMethod.getId());
		paymentIntentRequest.setCustomerID(customerOrder.getCustomerId());
		paymentIntentRequest.setCustomerOrderID(customerOrder.getTransId());

		return paymentIntentRequest;
	}

	/**
	 * Starting point of the Stripe card chain. If the order's trans id is unknown to the server,
	 * it continues to the first-order check. A known id stops with "Order Already". A failed
	 * request shows the error panel with a back-to-checkout button.
	 */
	private void transIDExistsCard() {

		mProgressBar = new ProgressDialog(getActivity());
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
		mProgressBar.show();

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					return orderService.transIDExists(customerOrder.getTransId());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean exist) {

				if (isDetached()) return;

				if (exist != null) {
					if (!exist){
						hasPlacedCustomerOrderCard();
					} else {
						mProgressBar.cancel();
						Toast.makeText(activity, "Order Already", Toast.LENGTH_SHORT).show();
					}
				} else {

					refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
					mProgressBar.cancel();
				}
			}

		}.execute();
	}
	
	/**
	 * Gets the first-order flag. A slot with an id is confirmed before the order is created, and
	 * with no slot the order is created directly. Failure shows the error panel.
	 */
	private void hasPlacedCustomerOrderCard() {

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					return orderService.hasPlacedCustomerOrder(customer.getId());
				} catch (Exception e) {
					e.printStackTrace();
					mProgressBar.cancel();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean hasPlaced) {

				if (isDetached()) return;

				if (hasPlaced != null) {

					if (preOrderTimeSlot != null && preOrderTimeSlot.getId() != null) {
						confirmPreOrderTimeSlotCard(customerOrder, hasPlaced);
					} else {
						createCustomerOrderCard(customerOrder, hasPlaced);
					}

				} else {
					mProgressBar.cancel();
					refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
				}
			}

		}.execute();
	}

	/**
	 * The server answers true when the slot is still available. False stops with the
	 * slot-unavailable message, and an exception shows the error panel.
	 */
	private void confirmPreOrderTimeSlotCard(final CustomerOrder customerOrder, final Boolean hasPlaced) {

		PreOrderingService preOrderingService = new PreOrderingService();
		preOrderingService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				boolean confirmed = false;

				try {
					confirmed = preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
					return confirmed;
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean confirmed) {

				if (confirmed != null) {

					if (confirmed) {
						createCustomerOrderCard(customerOrder, hasPlaced);
					} else {
						mProgressBar.cancel();
						Toast.makeText(getActivity(), getResources().getString(R.string.time_slot_not_available_order), Toast.LENGTH_LONG).show();
					}
				} else {
					mProgressBar.cancel();
					refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
				}
			}

		}.execute();
	}

	/**
	 * Prepares the order for a card payment and creates it on the server. It sets the status to
	 * PENDING and the gateway to Stripe, stamps the date, sets the confirmation status and
	 * first-order flag, and normalizes the options before the request.
	 */
	private void createCustomerOrderCard(final CustomerOrder customerOrder, final Boolean hasPlaced) {

		final boolean firstOrder = !hasPlaced;
		customerOrder.setOrderItems(shoppingCart.getItems());
		customerOrder.setOrderStatus("PENDING");

		// The branch-zone date string is parsed and re-formatted in the same pattern. If parsing
		// fails, the device's current time is formatted instead.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
		Date dat = new Date();
		try {
			dat = formatter.parse(currentDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		customerOrder.setOrderDate(formatter.format(dat).toString());

		customerOrder.setSitePreference("Android");
		customerOrder.setPaymentGateway("Stripe");
		customerOrder.setCustomerType("MEMBER");

		// Only the setting value "ORDERCONFIRMATION" makes confirmation pending. Any other value
		// is auto-confirmed.
		if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
			customerOrder.setOrderConfirmationStatus("PENDING");
		} else {
			customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
		}

		// Before sending, every option on every item gets a purchase subtotal of zero and a
		// quantity of 1.
		for (OrderItem orderItem : customerOrder.getOrderItems()) {

			for (OrderItemOption orderItemOption : orderItem.getOrderItemOptions()) {
				orderItemOption.setPurchaseSubTotal(BigDecimal.ZERO);
				orderItemOption.setQuantity(1);
			}
		}

		customerOrder.setFirstCustomerOrder(firstOrder);
		customerOrder.setOrderItems(shoppingCart.getItems());

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, CustomerOrder>() {

			@Override
			protected CustomerOrder doInBackground(Void... params) {

				try {
					return orderService.createCustomerOrder(customerOrder);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("==========================================");
					System.out.println("\nERROR: " + e.getMessage());
				}

				return null;
			}

			@Override
			protected void onPostExecute(CustomerOrder response) {

				if (isDetached()) return;

				if (response != null) {
					// The server's copy of the order is passed on and becomes the dialog's
					// customerOrder in the next step.
					findIdempotencyKeysCard(response);
				} else {
					mProgressBar.cancel();
					refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
				}
			}

		}.execute();
	}

	/**
	 * Keeps the created order as the current one, so the card dialogs opened later get the
	 * server's copy. It then loads the customer's idempotency keys. Any exception returns null and
	 * shows the error panel.
	 */
	private void findIdempotencyKeysCard(CustomerOrder customerOrder) {

		OrderSummaryDialog.this.customerOrder = customerOrder;

		IdempotencyKeyService idempotencyKeyService = new IdempotencyKeyService();
		idempotencyKeyService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Collection<IdempotencyKey>>() {

			@Override
			protected Collection<IdempotencyKey> doInBackground(Void... params) {

				try {
					return idempotencyKeyService.findIdempotencyKeys(customer.getId());
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Collection<IdempotencyKey> response) {

				if (response != null) {
					createChargeCard(response, customerOrder);
				} else {
					mProgressBar.cancel();
					refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
				}
			}

		}.execute();
	}

	/**
	 * No stored keys lets the payment continue to the saved-card lookup. With keys, it stops and
	 * shows the duplicate panel dated from the first key in iteration order. From that panel, the
	 * process-new-order link resumes at findStripeUserByCustomerID.
	 */
	private void createChargeCard(final Collection<IdempotencyKey> idempotencyKeys, CustomerOrder customerOrder) {

		if (idempotencyKeys.size() == 0) {

			findStripeUserByCustomerID();
		} else {
			mProgressBar.cancel();
			lnDuplicateIdempotencykey.setVisibility(View.VISIBLE);
			IdempotencyKey myIdempotencyKey = (IdempotencyKey) idempotencyKeys.toArray()[0];
			tvTitleDuplicate.setText(getResources().getString(R.string.you_have_already_made_successful) + " " + myIdempotencyKey.getCustomerDateCreated());
		}

	}

	/**
	 * Looks up the customer's stored Stripe user. With none, or on failure, it goes straight to
	 * the new-card dialog with an empty customer id.
	 */
	private void findStripeUserByCustomerID() {

		StripeUserService stripeUserService = new StripeUserService();
		stripeUserService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, StripeUser>() {

			@Override
			protected StripeUser doInBackground(Void... params) {

				try {
					return stripeUserService.findStripeUserByCustomerID(customer.getId());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(StripeUser stripeUser) {

				if (isDetached()) return;

				if (stripeUser !=null) {
					findStripeCustomer(stripeUser);
				} else {
					List<com.stripe.android.model.PaymentMethod> paymentMethods = new LinkedList<>();
					processStripeSCA(paymentMethods, "");
				}
			}

		}.execute();
	}

	/**
	 * Loads the Stripe customer record as a map. Only a non-null "id" entry leads to the
	 * saved-method lookup, and anything else falls back to the new-card dialog.
	 */
	private void findStripeCustomer(StripeUser stripeUser) {

		StripeService stripeService = new StripeService();
		stripeService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, LinkedHashMap>() {

			@Override
			protected LinkedHashMap doInBackground(Void... params) {

				try {
					return  stripeService.findStripeCustomer(stripeUser.getStripeCustomerId(), paymentMethod.getId());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(LinkedHashMap linkedHashMap) {

				if (isDetached()) return;

				if (linkedHashMap != null && linkedHashMap.get("id") != null) {
						findCustomerPaymentMethods(linkedHashMap.get("id").toString());
				} else {
					List<com.stripe.android.model.PaymentMethod> paymentMethods = new LinkedList<>();
					processStripeSCA(paymentMethods, "");
				}
			}

		}.execute();
	}

	/**
	 * A null method list from a failed lookup falls back to the new-card dialog with an empty
	 * customer id, so that dialog never gets a customer id without methods.
	 */
	private void findCustomerPaymentMethods(String stripeCustomerId) {

		StripeService stripeService = new StripeService();
		stripeService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, List<com.stripe.android.model.PaymentMethod>>() {

			@Override
			protected List<com.stripe.android.model.PaymentMethod> doInBackground(Void... params) {

				try {
					return stripeService.findCustomerPaymentMethods(stripeCustomerId, paymentMethod.getId(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(List<com.stripe.android.model.PaymentMethod> paymentMethods) {

				if (isDetached()) return;

				if (paymentMethods !=null) {

					processStripeSCA(paymentMethods, stripeCustomerId);
				} else {

					paymentMethods = new LinkedList<>();
					processStripeSCA(paymentMethods, "");
				}
			}

		}.execute();
	}


	/**
	 * Ends the card chain. It cancels the progress dialog and opens the saved-card dialog when
	 * there is at least one method, or the new-card dialog otherwise. Both use
	 * commitAllowingStateLoss, so they can be added even after the activity has saved its state.
	 */
	private void processStripeSCA(List<com.stripe.android.model.PaymentMethod> paymentMethods, String customerId){

		mProgressBar.cancel();

		if (paymentMethods.size() > 0) {

			CardBookDialog cardBookDialog = new CardBookDialog(customerId, paymentMethods, shoppingCart, paymentMethod, customerOrder, customer,branch,0);
			// The saved-card dialog is added to this dialog's child manager with an empty tag, so
			// it is not found by the tag lookups used to close the flow.
			getChildFragmentManager().beginTransaction()
					.add(cardBookDialog, "")
					.commitAllowingStateLoss();

		} else {

			PayByStripeDialog payByCardDialog = new PayByStripeDialog(shoppingCart, customer, paymentMethod, branch, tvTotal.getText().toString(), customerOrder, preOrderTimeSlot);
			// The new-card dialog is added to the activity's manager under the pay_by_card tag,
			// not as a child of this dialog.
			activity.getSupportFragmentManager().beginTransaction()
					.add(payByCardDialog, "pay_by_card")
					.commitAllowingStateLoss();
		}

	}
	
	/**
	 * Second step of the cash-like chain, running under the progress dialog from checkBranchOpen.
	 * An unknown trans id continues, a known one stops with "Order Already", and a failure shows a
	 * toast.
	 */
	private void transIDExists() {

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					return orderService.transIDExists(customerOrder.getTransId());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean exist) {

				if (isDetached()) return;

				if (exist != null) {
					if (!exist){
						hasPlacedCustomerOrder();
					} else {
						mProgressBar.cancel();
						Toast.makeText(activity, "Order Already", Toast.LENGTH_SHORT).show();
					}
				} else {

					Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
					mProgressBar.cancel();
				}
			}

		}.execute();
	}
	
	/**
	 * Gets the first-order flag and routes through slot confirmation when a slot with an id is
	 * set. Otherwise it creates the order directly.
	 */
	private void hasPlacedCustomerOrder() {

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					return orderService.hasPlacedCustomerOrder(customer.getId());
				} catch (Exception e) {
					e.printStackTrace();
					mProgressBar.cancel();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean hasPlaced) {

				if (isDetached()) return;

				if (hasPlaced != null) {

					if (preOrderTimeSlot != null && preOrderTimeSlot.getId() != null) {
						confirmPreOrderTimeSlot(customerOrder, hasPlaced);
					} else {
						createCustomerOrder(customerOrder, hasPlaced);
					}

				} else {
					mProgressBar.cancel();
					Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}

	/**
	 * Cash-chain twin of the card slot confirmation. It continues to createCustomerOrder only when
	 * the server answers true.
	 */
	private void confirmPreOrderTimeSlot(final CustomerOrder customerOrder, final Boolean hasPlaced) {

		PreOrderingService preOrderingService = new PreOrderingService();
		preOrderingService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				boolean confirmed = false;

				try {
					confirmed = preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
					return confirmed;
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean confirmed) {

				if (confirmed != null) {

					if (confirmed) {
						createCustomerOrder(customerOrder, hasPlaced);
					} else {
						mProgressBar.cancel();
						Toast.makeText(getActivity(), getResources().getString(R.string.time_slot_not_available_order), Toast.LENGTH_LONG).show();
					}
				} else {
					mProgressBar.cancel();
					Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}

	/**
	 * Prepares and creates a cash-like order. No payment step follows, so the status goes straight
	 * to PROCESSED and no payment gateway is set. The date, confirmation status and option
	 * normalization follow the same rules as the card chain.
	 */
	private void createCustomerOrder(final CustomerOrder customerOrder, final Boolean hasPlaced) {

		final boolean firstOrder = !hasPlaced;
		customerOrder.setOrderItems(shoppingCart.getItems());
		customerOrder.setOrderStatus("PROCESSED");
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
		Date dat = new Date();
		try {
			dat = formatter.parse(currentDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		customerOrder.setOrderDate(formatter.format(dat).toString());
		
		customerOrder.setSitePreference("Android");
		customerOrder.setCustomerType("MEMBER");

		if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
			customerOrder.setOrderConfirmationStatus("PENDING");
		} else {
			customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
		}

		for (OrderItem orderItem : customerOrder.getOrderItems()) {

			for (OrderItemOption orderItemOption : orderItem.getOrderItemOptions()) {
				orderItemOption.setPurchaseSubTotal(BigDecimal.ZERO);
				orderItemOption.setQuantity(1);
			}
		}
		
		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, CustomerOrder>() {

			@Override
			protected CustomerOrder doInBackground(Void... params) {

				try {
					return orderService.createCustomerOrder(customerOrder);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("==========================================");
					System.out.println("\nERROR: " + e.getMessage());
				}

				return null;
			}

			@Override
			protected void onPostExecute(CustomerOrder customerOrder) {

				if (isDetached()) return;

				if (customerOrder != null) {
					getLastOrderDate(customerOrder, firstOrder);
				} else {

					mProgressBar.cancel();
					Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}

	/**
	 * Puts the first-order flag and the cart items onto the server's returned order and makes it
	 * current. It then fetches the customer's last order date at this branch, and a failure passes
	 * null on to submitOrder.
	 */
	private void getLastOrderDate(CustomerOrder customerOrder, Boolean firstOrder) {
		customerOrder.setFirstCustomerOrder(firstOrder);
		customerOrder.setOrderItems(shoppingCart.getItems());
		this.customerOrder = customerOrder;

		CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, String>() {


			@Override
			protected String doInBackground(Void... params) {

				try {
					return customerOrderService.getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;

			}

			@Override
			protected void onPostExecute(String lastOrderDate) {


				submitOrder(lastOrderDate);

			}

		}.execute();
	}
	
	/**
	 * Sends the order with the company locale given for both locale arguments. Once the send task
	 * ends, with or without an exception, it opens the confirmation. SMS messages follow only for
	 * the six company ids listed.
	 */
	private void submitOrder(String lastOrderDate) {
		CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Void>() {


			@Override
			protected Void doInBackground(Void... params) {

				try {
					customerOrderService.sendOrder(shoppingCart, activity.company, branch, customer, customerOrder, paymentMethod, lastOrderDate,Util.getCompanyLocale(activity.company), Util.getCompanyLocale(activity.company));
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (isDetached()) return;
				goToOrderCofirmation(customerOrder);

				if (activity.company.getId().intValue() == 48) {
					setSMS();
				} else if (activity.company.getId().intValue() == 82) {
					setSMS();
				} else if (activity.company.getId().intValue() == 68) {
					setSMS();
				} else if (activity.company.getId().intValue() == 83) {
					setSMS();
				} else if (activity.company.getId().intValue() == 100) {
					setSMS();
				} else if (activity.company.getId().intValue() == 106) {
					setSMS();
				}

			}

		}.execute();
	}

	private void setSMS() {
		// Only customer phone numbers starting with "03" get an SMS. For any other number, only
		// the customer-care message noting that the customer was not reached is sent.
		if (customerOrder.getCustomerPhone().startsWith("03")) {
			String customerMessage = "Thank you for ordering with " + activity.company.getName() + ". Your order of Rs. " + customerOrder.getSubTotal() + " has been received. Please collect your food " + customerOrder.getOrderTime() + ".";
			// Delivery orders get the door-step wording, and every other order type gets the
			// collect wording. Both include the grand total and the order time text.
			sendSMS(customerOrder.getOrderType().equalsIgnoreCase("DELIVERY") ? "Thank you for ordering with " + activity.company.getName() + ". Your order of Rs. " + customerOrder.getSubTotal() + " has been received. Your food will be delivered " + customerOrder.getOrderTime() + " at your door-step." : customerMessage);

		} else {

			sendSMSCustomerCareMessageNotSent();
		}
	}

	/**
	 * Sends the customer SMS. The service returns a Future, and onPostExecute calls get on it,
	 * which blocks the UI thread until the send finishes. Success also notifies customer care and,
	 * when possible, the store. Failure sends the not-sent customer-care message, and an
	 * interrupted or failed get only prints the stack trace.
	 */
	private void sendSMS(final String customerMessage) {

		MobilinkService mobilinkService = new MobilinkService();

		new AsyncTask<Void, Void, Future<Boolean>>() {

			@Override
			protected Future<Boolean> doInBackground(Void... voids) {

				return mobilinkService.sendSMS(customerOrder.getCustomerPhone(), customerMessage);
			}

			@Override
			protected void onPostExecute(Future<Boolean> result) {

				try {
					if (result.get()) {
						sendSMSCustomerCare();
						if (StringUtils.hasText(branch.getPhone())) {

							// the store number is the 12 characters starting at "03"
							if ((branch.getPhone()).contains("03") && branch.getPhone().length() >= branch.getPhone().indexOf("03") + 12) {
								// Takes the 12 characters from the first "03", for example four
								// digits, a hyphen and seven digits. Removing the hyphens leaves
								// 11 digits.
								String value = (branch.getPhone()).substring(branch.getPhone().indexOf("03"), (branch.getPhone()).indexOf("03")+12);
								// The store SMS is sent only when the slice contains a hyphen. A
								// number written without hyphens gets no store message, and the
								// Future of that send is not checked.
								if (value.contains("-")) {
									value = value.replaceAll("-","");

									String storeSMS = "You have an order from FOODCO Pakistan, please check your email or FoodCo Customer Care will call you shortly.";
									mobilinkService.sendSMS(value, storeSMS);
								}
							}
						}

					} else {

						sendSMSCustomerCareMessageNotSent();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

			}

		}.execute();
	}

	/**
	 * Notifies a fixed customer-care number with the branch name and the grand total. The result
	 * is not read.
	 */
	private void sendSMSCustomerCare() {

		MobilinkService mobilinkService = new MobilinkService();

		new AsyncTask<Void, Void, Future<Boolean>>() {

			@Override
			protected Future<Boolean> doInBackground(Void... voids) {

				return mobilinkService.sendSMS("03001234567","Order for " + branch.getName() + " of Rs. " + customerOrder.getSubTotal() + " received, please follow the procedure immediately.");
			}

			@Override
			protected void onPostExecute(Future<Boolean> result) {

			}

		}.execute();
	}

	/**
	 * Same fixed customer-care recipient, with a note that the customer was not messaged. It is
	 * used when the number does not start with "03" or the customer send failed.
	 */
	private void sendSMSCustomerCareMessageNotSent() {

		MobilinkService mobilinkService = new MobilinkService();

		new AsyncTask<Void, Void, Future<Boolean>>() {

			@Override
			protected Future<Boolean> doInBackground(Void... voids) {

				return mobilinkService.sendSMS("03001234567","Order for " + branch.getName() + " of Rs. " + customerOrder.getSubTotal() + " received, please follow the procedure immediately. NOTE: message not sent to the customer.");
			}

			@Override
			protected void onPostExecute(Future<Boolean> result) {

			}

		}.execute();
	}

	/**
	 * Start of the PayPal order steps, called from the nonce listener. An unknown trans id leads
	 * to creating a PENDING order first. A known id skips creation and goes straight to the
	 * idempotency-key check, so a retried nonce does not create the order twice.
	 */
	private void transCheckIDExistsPayPal() {

		mProgressBar = new ProgressDialog(activity);
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getResources().getString(R.string.alert_submit_order));
		mProgressBar.show();

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					return orderService.transIDExists(customerOrder.getTransId());
				} catch (Exception e) {
					e.printStackTrace();
					mProgressBar.cancel();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean exist) {

				if (isDetached()) return;

				if (exist != null) {
					if (!exist){
						hasPlacedCustomerOrderPayPal();
					} else {
						findIdempotencyKeys();
					}
				} else {
					mProgressBar.cancel();
					refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
				}
			}

		}.execute();
	}

	/**
	 * Gets the first-order flag for the PayPal order. Unlike the other chains, it does not confirm
	 * a slot here, because the slot is confirmed after the key check.
	 */
	private void hasPlacedCustomerOrderPayPal() {

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					return orderService.hasPlacedCustomerOrder(customer.getId());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean hasPlaced) {

				if (isDetached()) return;

				if (hasPlaced != null) {
					createCustomerOrderPaypal(customerOrder, hasPlaced);
				} else {

					mProgressBar.cancel();
					Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}

	/**
	 * Creates the order as PENDING with the PayPal gateway. The returned order is only checked for
	 * null, and customerOrder keeps the locally built object, so the charge request uses its trans
	 * id and date.
	 */
	private void createCustomerOrderPaypal(final CustomerOrder customerOrder, final Boolean hasPlaced) {
		final boolean firstOrder = !hasPlaced;
		customerOrder.setFirstCustomerOrder(firstOrder);
		customerOrder.setOrderItems(shoppingCart.getItems());
		customerOrder.setOrderStatus("PENDING");

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
		Date dat = new Date();
		try {
			dat = formatter.parse(currentDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		customerOrder.setOrderDate(formatter.format(dat).toString());
		customerOrder.setSitePreference("Android");
		customerOrder.setPaymentGateway("PayPal");
		customerOrder.setCustomerType("MEMBER");

		if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
			customerOrder.setOrderConfirmationStatus("PENDING");
		} else {
			customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
		}

		for (OrderItem orderItem : customerOrder.getOrderItems()) {

			for (OrderItemOption orderItemOption : orderItem.getOrderItemOptions()) {
				orderItemOption.setPurchaseSubTotal(BigDecimal.ZERO);
				orderItemOption.setQuantity(1);
			}
		}

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, CustomerOrder>() {

			@Override
			protected CustomerOrder doInBackground(Void... params) {

				try {
					return orderService.createCustomerOrder(customerOrder);
				} catch (Exception e) {
					mProgressBar.cancel();
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(CustomerOrder customerOrder) {

				if (isDetached()) return;

				if (customerOrder != null) {

					findIdempotencyKeys();
				} else {

					mProgressBar.cancel();
					refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
				}
			}

		}.execute();
	}

	/**
	 * Loads the customer's idempotency keys. A failure returns null and shows the error panel with
	 * back-to-checkout.
	 */
	private void findIdempotencyKeys() {

		IdempotencyKeyService idempotencyKeyService = new IdempotencyKeyService();
		idempotencyKeyService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Collection<IdempotencyKey>>() {


			@Override
			protected Collection<IdempotencyKey> doInBackground(Void... params) {

				try {

					return idempotencyKeyService.findIdempotencyKeys(customer.getId());
				} catch (Exception e) {

					return null;
				}
			}

			@Override
			protected void onPostExecute(Collection<IdempotencyKey> response) {

				if (isDetached()) return;

				if (response != null) {

					createCharge(response);
				} else {
					mProgressBar.cancel();

					refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
				}
			}

		}.execute();
	}

	/**
	 * With no stored keys, the charge proceeds, after confirming the slot when one with an id is
	 * set. With keys, it shows the duplicate panel dated from the first key instead of charging.
	 */
	private void createCharge(final Collection<IdempotencyKey> idempotencyKeys) {

		if (idempotencyKeys.size() == 0) {

			if (preOrderTimeSlot != null && preOrderTimeSlot.getId() != null) {

				confirmPreOrderTimeSlotPaypal();
			} else {

				processThreadPaypal();
			}
		} else {
			mProgressBar.cancel();
			lnDuplicateIdempotencykey.setVisibility(View.VISIBLE);
			IdempotencyKey myIdempotencyKey = (IdempotencyKey) idempotencyKeys.toArray()[0];
			tvTitleDuplicate.setText(getResources().getString(R.string.you_have_already_made_successful) + " " + myIdempotencyKey.getCustomerDateCreated());
		}
	}

	/**
	 * Confirms the slot before the PayPal charge. A refusal stops before any money is taken.
	 */
	private void confirmPreOrderTimeSlotPaypal() {

		PreOrderingService preOrderingService = new PreOrderingService();
		preOrderingService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				boolean confirmed = false;

				try {
					confirmed = preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
					return confirmed;
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean confirmed) {

				if (isDetached()) return;

				if (confirmed != null) {

					if (confirmed) {
						processThreadPaypal();
					} else {
						mProgressBar.cancel();
						Toast.makeText(getActivity(), getResources().getString(R.string.time_slot_not_available_order), Toast.LENGTH_LONG).show();
					}
				} else {
					mProgressBar.cancel();
					Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}

	/**
	 * Charges the PayPal nonce for the grand total held in subTotal, with branch, customer, order
	 * trans id, date, time zone and company currency. Each call makes a new random idempotency
	 * key, so a process-new-order retry is sent as a distinct charge. The device data is always
	 * empty.
	 */
	private void processThreadPaypal() {


		final PayPalChargeRequest payPalChargeBody = new PayPalChargeRequest();
		payPalChargeBody.setAmount(customerOrder.getSubTotal());
		payPalChargeBody.setBranchID(branch.getId());
		payPalChargeBody.setPaymentMethodID(paymentMethod.getId());
		payPalChargeBody.setCustomerID(customer.getId());
		payPalChargeBody.setCustomerOrderID(customerOrder.getTransId());
		payPalChargeBody.setDate(customerOrder.getOrderDate());
		payPalChargeBody.setTimeZone(branch.getTimeZone());
		payPalChargeBody.setIdempotencyKey(UUID.randomUUID().toString());
		payPalChargeBody.setPaymentMethodNonce(paymentMethodNonce);
		payPalChargeBody.setCurrency(Util.getCompanyCurrency(activity.company));
		payPalChargeBody.setDeviceData("");

		PayPalService payPalService = new PayPalService();
		payPalService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Map<String, Object>>() {

			@Override
			protected Map<String,Object> doInBackground(Void... voids) {

				try {
					return payPalService.createTransaction(payPalChargeBody);
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(Map<String,Object> map) {

				if (isDetached()) return;

				if (map != null) {

					// The response map must hold a Boolean under "success". On failure, its
					// "message" entry is shown, and an empty message is replaced by the generic
					// payment-system text.
					boolean charge = (Boolean) map.get("success");
					if (charge) {

						transIDExistsSubmitPaypal();
					} else {

						mProgressBar.cancel();
						String errorMsg = (String) map.get("message");
						if (errorMsg.equals("")) {
							errorMsg = getResources().getString(R.string.error_stripe_paymentsystem_error);
						}

						refreshGetApiFailed("Your card was declined for the following reason: "+errorMsg+"\nPlease try another payment method or another card", false);
					}

				} else {
					mProgressBar.cancel();
					Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}

	/**
	 * After a successful charge, the order must exist under its trans id. If it does not, the
	 * error panel offers back-to-home, because the payment has already gone through and returning
	 * to checkout would allow a second charge.
	 */
	private void transIDExistsSubmitPaypal() {

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				try {
					return orderService.transIDExists(customerOrder.getTransId());
				} catch (Exception e) {
					e.printStackTrace();
					mProgressBar.cancel();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean exist) {

				if (isDetached()) return;

				if (exist != null) {

					if (exist){
						findByTransIdPaypal();
					} else {

						mProgressBar.cancel();
						refreshGetApiFailed(getResources().getString(R.string.trans_id_unknown) + "\n " +
								getResources().getString(R.string.please_call_our), true);
					}
				} else {

					mProgressBar.cancel();
					refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
				}
			}

		}.execute();
	}

	/**
	 * Reloads the order by trans id to get the server's status. A missing order also offers
	 * back-to-home.
	 */
	private void findByTransIdPaypal() {

		CustomerOrderService orderService = new CustomerOrderService();
		orderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, CustomerOrder>() {

			@Override
			protected CustomerOrder doInBackground(Void... params) {

				try {
					return  orderService.findByTransId(customerOrder.getTransId());
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(CustomerOrder response) {

				if (isDetached()) return;

				if (response != null) {
					sendOrderPaypal(response);
				} else {
					mProgressBar.cancel();
					refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " +
							getResources().getString(R.string.please_call_our), true);
				}
			}

		}.execute();
	}

	/**
	 * Makes the server copy current. A PENDING order is set to PROCESSED and given a new date. If
	 * the branch setting is "AUTOCONFIRMED", the order is sent and then updated. Any other setting
	 * marks confirmation PENDING and updates without sending. Here the test is for
	 * "AUTOCONFIRMED", so setting values other than the two known ones end in PENDING. An order
	 * that is not PENDING goes straight to the confirmation.
	 */
	private void sendOrderPaypal(CustomerOrder customerOrder) {

		this.customerOrder = customerOrder;

		if ("PENDING".equals(customerOrder.getOrderStatus())) {
			customerOrder.setOrderStatus("PROCESSED");

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
			Date dat = new Date();
			try {
				dat = formatter.parse(currentDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			customerOrder.setOrderDate(formatter.format(dat).toString());

			if(branch.getOrderConfirmationSetting().equals("AUTOCONFIRMED")){

				customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
				getLastOrderDatePaypal(customerOrder);
			} else {
				customerOrder.setOrderConfirmationStatus("PENDING");
				updateCustomerOrderOrderDateAndStatus(customerOrder);
			}

		} else {
			goToOrderCofirmation(customerOrder);
		}

	}

	/**
	 * Fetches the last order date at this branch for the send step. A failure passes null, and
	 * sending still goes ahead.
	 */
	private void getLastOrderDatePaypal(CustomerOrder customerOrder) {

		CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, String>() {


			@Override
			protected String doInBackground(Void... params) {

				try {
					return customerOrderService.getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;

			}

			@Override
			protected void onPostExecute(String lastOrderDate) {


				submitOrderPaypal(lastOrderDate);

			}

		}.execute();
	}

	/**
	 * Sends the finalized PayPal order. After the send task ends, whatever its outcome, it saves
	 * the new date and status through updateCustomerOrderOrderDateAndStatus.
	 */
	private void submitOrderPaypal(String lastOrderDate) {
		CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, Void>() {


			@Override
			protected Void doInBackground(Void... params) {

				try {
					customerOrderService.sendOrder(shoppingCart, activity.company, branch, customer, customerOrder, paymentMethod, lastOrderDate,Util.getCompanyLocale(activity.company), Util.getCompanyLocale(activity.company));
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (isDetached()) return;

				updateCustomerOrderOrderDateAndStatus(customerOrder);

			}

		}.execute();
	}

	/**
	 * Saves the order's new date and status. The server's response is not used, and the
	 * confirmation is shown with the local order object.
	 */
	private void updateCustomerOrderOrderDateAndStatus(CustomerOrder customerOrder) {

		CustomerOrderService customerOrderService = new CustomerOrderService();
		customerOrderService.setRestTemplate(new RestTemplate());

		new AsyncTask<Void, Void, CustomerOrder>() {

			@Override
			protected CustomerOrder doInBackground(Void... params) {

				return customerOrderService.updateCustomerOrderOrderDateAndStatus(customerOrder);
			}

			@Override
			protected void onPostExecute(com.selnenix.core.model.CustomerOrder response) {

				if (isDetached()) return;

				goToOrderCofirmation(customerOrder);

			}

		}.execute();
	}

	/**
	 * Cancels the shared progress dialog and opens the order detail view. About half a second
	 * later, it closes the ordering-flow dialogs found by tag and this one, so the detail dialog
	 * is already showing when the ones beneath it close.
	 */
	private void goToOrderCofirmation(CustomerOrder customerOrder) {
		mProgressBar.cancel();
		OrderHistoryDetailDialog dialog = new OrderHistoryDetailDialog(branch, customerOrder, customer, true);
		dialog.show(activity.getSupportFragmentManager(), "");

		// close all the dialogs of the ordering flow
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Fragment storeSelectDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
				Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
				Fragment checkOutDialogExist = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
				Fragment payCardDialogExist = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
				if (storeSelectDialog != null)
					((DialogFragment) storeSelectDialog).dismiss();

				if (storeDialog != null)
					((DialogFragment) storeDialog).dismiss();

				if (checkOutDialogExist != null)
					((DialogFragment) checkOutDialogExist).dismiss();

				if (payCardDialogExist != null)
					((DialogFragment) payCardDialogExist).dismiss();
				OrderSummaryDialog.this.dismiss();
			}
		}, 500);
	}

	/**
	 * Shows the inline error panel with the message. The flag sets both the try-again button label
	 * and what that button closes: back-to-home closes the whole flow, back-to-checkout closes
	 * only this summary.
	 */
	private void refreshGetApiFailed(String error, boolean showsLastOrder) {

		lnErrorMessage.setVisibility(View.VISIBLE);
		tvErrorMessage.setText(error);
		if (showsLastOrder) {
			blBackToHome = true;
			tvTryAgain.setText(getResources().getString(R.string.back_to_home));
		} else {
			blBackToHome = false;
			tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
		}
	}
}
