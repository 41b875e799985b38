/*
 * Shows one order in full screen: header fields, one row per item, then a totals block of plain
 * text rows. onCreateView does it in order: binds views, in confirmation mode copies the items and
 * clears the activity's basket, decides on the review button, fills the text fields through
 * helpers that map server codes to string resources, adds item rows through the summary adapter
 * and appends the totals. Branch and order are only set by the constructors, so they are in place
 * before the view is built. The order is read throughout; the branch may be null.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ordertiger.R;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.CustomerOrderTax;

import java.math.BigDecimal;
import java.util.ArrayList;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.OrderSummaryAdapter;
import evnelia.com.evnelia.util.Util;

/**
 * One order's items, totals, address and status. Opened from the order history, and after a
 * payment as the order confirmation (isConfirmation), which also starts a new basket.
 */
public class OrderHistoryDetailDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private Branch branch;
    private CustomerOrder customerOrder;
    /**
     * False for history views; only the four-argument constructor can set it true.
     */
    private boolean isConfirmation;
    private View imgBack, btnReview;
    private LinearLayout lnContainer;

    public OrderHistoryDetailDialog() {
    }

    public OrderHistoryDetailDialog(Branch branch, CustomerOrder customerOrder) {
        this.branch = branch;
        this.customerOrder = customerOrder;
    }

    /**
     * customer is the one who just ordered; activity.customer is the same logged-in customer.
     */
    public OrderHistoryDetailDialog(Branch branch, CustomerOrder customerOrder, Customer customer, boolean isConfirmation) {
        this.branch = branch;
        this.customerOrder = customerOrder;
        this.isConfirmation = isConfirmation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_order_history_detail, container, false);
        imgBack = view.findViewById(R.id.img_back);
        btnReview = view.findViewById(R.id.btn_review);
        lnContainer = view.findViewById(R.id.ln_container);
        imgBack.setOnClickListener(this);
        btnReview.setOnClickListener(this);

        if (isConfirmation) {
            // The order was given the basket's own item list: it keeps a copy, the basket empties.
            customerOrder.setOrderItems(new ArrayList<>(customerOrder.getOrderItems()));
            // Cleared only after the copy above; clearing first would empty the list the order
            // still points at.
            activity.clearAllBasket();
            ((TextView) view.findViewById(R.id.tv_title)).setText("Order confirmation");
            view.findViewById(R.id.tv_message).setVisibility(View.VISIBLE);
        }
        // A review is written later from the history, once per order.
        btnReview.setVisibility(!isConfirmation && activity.isLogin && customerOrder.getReview() == null ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.tv_name)).setText(branch != null ? branch.getName() : "");
        ((TextView) view.findViewById(R.id.tv_order_date)).setText(customerOrder.getOrderDate());
        ((TextView) view.findViewById(R.id.tv_status)).setText(getString(R.string.order_status) + " " + getStatus());
        ((TextView) view.findViewById(R.id.tv_payment_type)).setText(getString(R.string.payment_status) + " " + getPaymentType());
        ((TextView) view.findViewById(R.id.tv_delivery)).setText(getOrderTypeTime());
        ((TextView) view.findViewById(R.id.tv_address)).setText(getAddress());
        // A null or empty instruction shows the fallback string instead.
        String instructions = customerOrder.getSpecialInstructions();
        ((TextView) view.findViewById(R.id.tv_instruction)).setText(instructions == null || instructions.equals("") ? getString(R.string.no_special_instruction) : instructions);

        // Item rows as in the order summary, added directly since the page scrolls as a whole.
        LinearLayout lnItems = view.findViewById(R.id.ln_items);
        // getView is called with a null convertView, so each item gets its own new row, parented
        // to lnItems.
        OrderSummaryAdapter adapter = new OrderSummaryAdapter(activity, customerOrder.getOrderItems(), activity.company, activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            lnItems.addView(adapter.getView(i, null, lnItems));
        }
        setTotals();
        return view;
    }

    /**
     * With order confirmation on, the branch's confirmation status is shown, as in the history list.
     */
    private String getStatus() {
        // Example: with the branch set to ORDERCONFIRMATION and status REJECTED, the rejected
        // string shows; a code other than the four listed shows pending. With no branch, another
        // setting or a null status, the raw order status code is shown.
        String status = customerOrder.getOrderConfirmationStatus();
        if (branch == null || !"ORDERCONFIRMATION".equals(branch.getOrderConfirmationSetting()) || status == null) {
            return customerOrder.getOrderStatus();
        }
        return getString("ACCEPTED".equals(status) ? R.string.accepted : "REJECTED".equals(status) ? R.string.rejected
                : "SUBMITTED".equals(status) ? R.string.submitted : "AUTOCONFIRMED".equals(status) ? R.string.processed : R.string.pending);
    }

    private String getPaymentType() {
        String type = customerOrder.getPaymentType();
        // Codes other than the three listed are shown as they come.
        return "CASH".equals(type) ? getString(R.string.cash) : "CARD".equals(type) ? getString(R.string.card_paid)
                : "CARDTERMINAL".equals(type) ? getString(R.string.card_terminal) : type;
    }

    private String getOrderTypeTime() {
        String type = customerOrder.getOrderType();
        // Any other type, null included, is labelled catering.
        int label = "DELIVERY".equals(type) ? R.string.storeinfo_delivery : "COLLECTION".equals(type) ? R.string.storeinfo_collection
                : "CURB-SIDE".equals(type) ? R.string.storeinfo_curb_side : R.string.storeinfo_catering;
        // Swaps the server's English wording for localised text and flattens line breaks: "ASAP
        // (AROUND 30 minutes)" becomes the asap_around text, " 30 ", then the minutes text.
        String time = customerOrder.getOrderTime() == null ? "" : customerOrder.getOrderTime().replace("ASAP (AROUND", getString(R.string.asap_around))
                .replace("minutes)", getString(R.string.minutes)).replace("\n", " ");
        return getString(label) + " " + getString(R.string.time) + " " + time;
    }

    private String getAddress() {
        // Joins the non-empty field values with ", " in their given order; with no address the
        // result is empty.
        StringBuilder address = new StringBuilder();
        if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields() != null) {
            for (CustomerOrderAddressField field : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (field.getFieldValue() != null && !field.getFieldValue().equals("")) {
                    address.append(address.length() > 0 ? ", " : "").append(field.getFieldValue());
                }
            }
        }
        return address.toString();
    }

    /**
     * Same sum as the order summary: items + delivery + surcharge - discounts + taxes of the order
     * type. amount holds the basket value the order was placed with.
     */
    private void setTotals() {
        // Missing amounts count as zero, so the arithmetic below never meets null.
        BigDecimal subTotal = nonNull(customerOrder.getAmount());
        BigDecimal deliveryCharge = nonNull(customerOrder.getDeliveryCharge());
        BigDecimal surCharge = nonNull(customerOrder.getSurCharge());
        BigDecimal discount = nonNull(customerOrder.getOrderDiscount());
        // Only a positive promo discount is added; zero or negative is ignored.
        if (customerOrder.getPromoCodeDiscount() != null && customerOrder.getPromoCodeDiscount().signum() > 0) {
            discount = discount.add(customerOrder.getPromoCodeDiscount());
        }
        // Example: amount 20.00, delivery 2.50, surcharge 0.30, order discount 1.00 and promo 2.00
        // give discount 3.00 and a total of 19.80 before taxes.
        BigDecimal total = subTotal.add(deliveryCharge).add(surCharge).subtract(discount);
        addRow("Sub total", format(subTotal));
        // Zero amounts get no row; sub total and total always show.
        if (deliveryCharge.signum() != 0) addRow("Delivery charge", format(deliveryCharge));
        if (discount.signum() != 0) addRow("Discount", "-" + format(discount));
        if (surCharge.signum() != 0) addRow("Card surcharge", format(surCharge));
        if (customerOrder.getCustomerOrderTaxes() != null) {
            for (CustomerOrderTax tax : customerOrder.getCustomerOrderTaxes()) {
                // Only taxes whose order type equals the order's type are listed and added; the
                // others are left out of both.
                if (tax.getOrderType() != null && tax.getOrderType().equals(customerOrder.getOrderType())) {
                    // Charge mode 2 shows the rate as a whole percent, the rate being a fraction:
                    // 0.2 shows as "(20%)".
                    String label = tax.getChargeMode() == 2 ? tax.getTaxLabel() + " (" + Math.round(tax.getRate().floatValue() * 100) + "%)" : tax.getTaxLabel();
                    addRow(label, format(tax.getTaxAmount()));
                    total = total.add(tax.getTaxAmount());
                }
            }
        }
        addRow("Total", format(total));
    }

    private BigDecimal nonNull(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    private String format(BigDecimal value) {
        return Util.convertStringCurrencyFomatter(activity, activity.company, value);
    }

    private void addRow(String label, String value) {
        TextView row = new TextView(activity);
        row.setTextSize(14);
        row.setTextColor(activity.getResources().getColor(R.color.black));
        // Rows read "label: value", for example "Discount: -" followed by the formatted amount.
        row.setText(label + ": " + value);
        lnContainer.addView(row);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnReview) {
            // ReviewDialog closes this dialog by its "order_history_detail" tag after posting.
            new ReviewDialog(branch, customerOrder).show(activity.getSupportFragmentManager(), "");
        }
    }
}
