/*
 * Shows each item of an order as a row with quantity, name, price, optional instructions and a
 * nested list of chosen options. Names come from the activity's intLanguage: 2 and 3 pick the
 * second and third name fields, and any other value picks the first. Each bind rebuilds the option
 * list from scratch inside the row's container.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.ordertiger.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class OrderSummaryAdapter extends BaseAdapter {

    private Context context;
    private Collection<OrderItem> orderItems;
    private Company company;
    /**
     * Read on every bind for intLanguage, so a language change shows on the next redraw.
     */
    private MainActivity activity;



    public OrderSummaryAdapter(Context context, Collection<OrderItem> orderItems, Company company, MainActivity activity) {
        this.context = context;
        this.orderItems = orderItems;
        this.company = company;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return orderItems == null ? 0 : orderItems.size();
    }

    @Override
    public OrderItem getItem(int position) {
        // Copies the collection to an array on each call; position follows the collection's
        // iteration order.
        return (OrderItem) orderItems.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        ViewHolder holder = null;

        if (v == null) {

            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.item_basket, parent, false);

            holder.tvQuantity = v.findViewById(R.id.tv_quantity);
            holder.tvName = v.findViewById(R.id.tv_name_option_group);
            holder.tvPrice = v.findViewById(R.id.tv_price);
            holder.lnContainer = v.findViewById(R.id.ln_container);
            holder.tvInstruction = v.findViewById(R.id.tv_instruction);
            holder.lnInstruction = v.findViewById(R.id.ln_instruction);


            v.setTag(holder);

        } else
            holder = (ViewHolder) v.getTag();

        // Instructions must not be null; an empty string hides the instruction line, which also
        // resets a recycled row that showed one.
        if(getItem(position).getInstructions().length()>0){
            holder.lnInstruction.setVisibility(View.VISIBLE);
            holder.tvInstruction.setText(""+getItem(position).getInstructions());
        }else
            holder.lnInstruction.setVisibility(View.GONE);

        // A quantity of 2 reads 2x.
        holder.tvQuantity.setText(getItem(position).getQuantity()+"x");


        if (activity.intLanguage == 2) {
            holder.tvName.setText("" + getItem(position).getProduct().getName2());

        } else if (activity.intLanguage == 3) {

            holder.tvName.setText("" + getItem(position).getProduct().getName3());

        }else
            holder.tvName.setText("" + getItem(position).getProduct().getName1());


        // Shows the item's purchase subtotal, formatted by Util together with the company.
        holder.tvPrice.setText(Util.convertStringCurrencyFomatter(context, company, getItem(position).getPurchaseSubTotal()));

        // One set of params, 10 left and 5 top margin, is shared by the option layouts.
        LinearLayout.LayoutParams viewparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewparams.setMargins(10, 5, 0, 0);

        LinearLayout vertLayout = new LinearLayout(context);
        vertLayout.setOrientation(LinearLayout.VERTICAL);
        vertLayout.setLayoutParams(viewparams);

        LinearLayout sublayout = new LinearLayout(context);
        sublayout.setOrientation(LinearLayout.VERTICAL);
        sublayout.setLayoutParams(viewparams);

        // Clearing first stops a recycled row from keeping the options of the item it showed
        // before.
        holder.lnContainer.removeAllViews();

        // Options without a parent become top-level lines; after each option, the inner loop scans
        // the whole collection again and adds every option whose parent id equals this option's
        // id. For options A with no parent and B with parent A, the lines read - A and then an
        // indented + B. The work grows with the square of the option count, and each access copies
        // the collection to an array.
        for (int ii = 0; ii < getItem(position).getOrderItemOptions().size(); ii++) {

            OrderItemOption orderItemOption = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[ii];

            // Entries without an option are skipped in both loops.
            if (orderItemOption.getOption() != null) {

                if (orderItemOption.getParentOption() == null) {

                    LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    TextView cod = new TextView(context);
                    cod.setLayoutParams(rprms);

                    if (activity.intLanguage == 2)
                        cod.setText(" - " + orderItemOption.getOption().getName2().toString());
                    else if (activity.intLanguage == 3)
                        cod.setText(" - " + orderItemOption.getOption().getName3().toString());
                    else
                        cod.setText(" - " + orderItemOption.getOption().getName1().toString());

                    cod.setTextSize(14);
                    cod.setTextColor(context.getResources().getColor(R.color.black));
                    vertLayout.addView(cod);
                }

                for (int p = 0; p < getItem(position).getOrderItemOptions().size(); p++) {

                    OrderItemOption orderItemOptionChild = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[p];

                    if (orderItemOptionChild.getOption() != null) {

                        if (orderItemOptionChild.getParentOption() != null) {

                            // Parent and option ids are compared by their string forms.
                            if (orderItemOptionChild.getParentOption().getId().toString().equals(orderItemOption.getOption().getId().toString())) {


                                LinearLayout.LayoutParams rpprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                TextView code = new TextView(context);
                                code.setLayoutParams(rpprms);

                                if (activity.intLanguage == 2)
                                    code.setText("     + " + orderItemOptionChild.getOption().getName2().toString());
                                else if (activity.intLanguage == 3)
                                    code.setText("     + " + orderItemOptionChild.getOption().getName3().toString());
                                else
                                    code.setText("     + " + orderItemOptionChild.getOption().getName1().toString());

                                code.setTextSize(14);
                                code.setTextColor(context.getResources().getColor(R.color.black));
                                vertLayout.addView(code);
                            }


                        }
                    }


                }
            }
        }

        // The column holding all option lines is the only child added to the container.
        holder.lnContainer.addView(vertLayout);

        return v;


    }

    /**
     * Keeps the row's views, stored in the row's tag.
     */
    class ViewHolder {

        TextView tvName;
        TextView tvPrice;
        TextView tvQuantity;
        LinearLayout lnContainer;
        TextView tvInstruction;
        LinearLayout lnInstruction;

    }

}
