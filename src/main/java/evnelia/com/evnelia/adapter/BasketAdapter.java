/*
 * List adapter for basket order items. Each row shows the quantity, the product name in the
 * language chosen by MainActivity.intLanguage, a formatted subtotal, optional instructions, and a
 * nested list of the chosen options and their sub-options. Row views are recycled through a
 * ViewHolder kept as the view's tag. The delete control is shown only when isDelete is set; it
 * removes the item from the shared collection, passes that collection to the AddItemListener
 * singleton and then calls its setBasket.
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
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

public class BasketAdapter extends BaseAdapter {

	/**
	 * The same collection the caller passed in, so a removal made by the delete click also changes
	 * the caller's collection.
	 */
	private Collection<OrderItem> orderItems;
	private Context context;
	private Company company;
	private boolean isDelete;
	private MainActivity activity;

	public BasketAdapter(Context context, Collection<OrderItem> orderItems,Company company,boolean isDelete,MainActivity activity) {
		this.context = context;
		this.orderItems = orderItems;
		this.company = company;
		this.isDelete=isDelete;
		this.activity=activity;
	}

	@Override
	public int getCount() {
		return orderItems==null?0:orderItems.size();
	}

	@Override
	public OrderItem getItem(int position) {
		// Copies the collection to an array on every call, so positions follow the collection's
		// iteration order.
		return (OrderItem) orderItems.toArray()[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it does not stay with an item after a deletion shifts
		// the rows.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		final ViewHolder holder;
		// Inflates and looks up the child views only for a new row; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			v= inflater.inflate(R.layout.item_basket, parent, false);
			holder.lnInstruction=(LinearLayout)v.findViewById(R.id.ln_instruction);
			holder.lnContainer=(LinearLayout)v.findViewById(R.id.ln_container);
			holder.lnDelete=(LinearLayout)v.findViewById(R.id.ln_delete);
			holder.tvName = (TextView) v.findViewById(R.id.tv_name_option_group);
			holder.tvPrice = (TextView) v.findViewById(R.id.tv_price);
			holder.tvQuantity = (TextView) v.findViewById(R.id.tv_quantity);
			holder.tvInstruction=(TextView)v.findViewById(R.id.tv_instruction);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			v=convertView;
		}

		// Both branches set visibility because a recycled row may still show the previous item's
		// instructions.
		if(getItem(position).getInstructions().length()>0)
		{	
			holder.lnInstruction.setVisibility(View.VISIBLE);
			holder.tvInstruction.setText(""+getItem(position).getInstructions());
		}else{
			holder.lnInstruction.setVisibility(View.GONE);

		}
		
		// A quantity of 2 shows as "2x".
		holder.tvQuantity.setText(getItem(position).getQuantity()+"x");
		// intLanguage 2 selects name2, 3 selects name3, and any other value selects name1. The
		// option lines below use the same mapping.
		if(activity.intLanguage==2)
		{
			holder.tvName.setText(""+getItem(position).getProduct().getName2());
		}else if(activity.intLanguage==3)
		{
			holder.tvName.setText(""+getItem(position).getProduct().getName3());
		}else
		{
			holder.tvName.setText(""+getItem(position).getProduct().getName1());
		}
		// The subtotal is passed to Util.convertStringCurrencyFomatter together with the company.
		holder.tvPrice.setText(Util.convertStringCurrencyFomatter(context,company,getItem(position).getPurchaseSubTotal()));
		
		// Both inner layouts share these params: full width, wrap height, 10 px left margin and 5
		// px top margin.
		LinearLayout.LayoutParams mParam = 
				   new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);    
				 mParam.setMargins(10,5,0, 0);
		
		LinearLayout ln_layout=new LinearLayout(context);//layout type
		ln_layout.setOrientation(LinearLayout.VERTICAL);// orientation
		ln_layout.setLayoutParams(mParam);//setting params
		
		LinearLayout ln_layout2=new LinearLayout(context);//layout type
		ln_layout2.setOrientation(LinearLayout.VERTICAL);// orientation	
		ln_layout2.setLayoutParams(mParam);//setting params
		
		// A recycled row still holds the option views of the item it showed before, so they are
		// cleared before the rebuild.
		holder.lnContainer.removeAllViews();
	
		// For options A (no parent) and B (parent A), this adds " - A" and then "     + B". When
		// the loop reaches B, B has a parent, so it gets no dash line of its own.
		for(int i=0; i<getItem(position).getOrderItemOptions().size();i++)
		{
			OrderItemOption orderItemOption =(OrderItemOption) getItem(position).getOrderItemOptions().toArray()[i];
			
			// Entries without an option are skipped, both as parents and in the sub-option scan.
			if(orderItemOption.getOption()!=null)
			{
				if(orderItemOption.getParentOption()==null)
				{
					LinearLayout.LayoutParams mParam2 = 
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							TextView tvItem = new TextView(context);//create text view item
							tvItem.setLayoutParams(mParam2);//add layout parameter to text view
							if(activity.intLanguage==2)
							{
								tvItem.setText(" - " + orderItemOption.getOption().getName2().toString());
							}else if(activity.intLanguage==3)
							{
								tvItem.setText(" - " + orderItemOption.getOption().getName3().toString());
							}else
							{
								tvItem.setText(" - " + orderItemOption.getOption().getName1().toString());
							}
							
							
							tvItem.setTextSize(14);
							tvItem.setTextColor(context.getResources().getColor(R.color.black));
							ln_layout.addView(tvItem);
				}
				
				// sub-options whose parent is this option
				for(int j=0; j<getItem(position).getOrderItemOptions().size();j++)
				{
					OrderItemOption orderItemOptionSub =(OrderItemOption) getItem(position).getOrderItemOptions().toArray()[j];

					if(orderItemOptionSub.getOption()!=null && orderItemOptionSub.getParentOption()!=null)
					{
						// Parent and option ids are compared as strings.
						if(orderItemOptionSub.getParentOption().getId().toString().equals(orderItemOption.getOption().getId().toString()))
						{
							LinearLayout.LayoutParams mParam3 = 
									new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									TextView tvItem2 = new TextView(context);//create text view item
									tvItem2.setLayoutParams(mParam3);//add layout parameter to text view
									if(activity.intLanguage==2)
									{
										tvItem2.setText( "     + " + orderItemOptionSub.getOption().getName2().toString());
									}else if(activity.intLanguage==3)
									{
										tvItem2.setText("     + " + orderItemOptionSub.getOption().getName3().toString());
									}
									else{
										tvItem2.setText("     + " + orderItemOptionSub.getOption().getName1().toString());
									}
									
									tvItem2.setTextSize(14);
									tvItem2.setTextColor(context.getResources().getColor(R.color.black));
									
									ln_layout.addView(tvItem2);
						}
					}
				}
			}
		}
		
		holder.lnContainer.addView(ln_layout);
		holder.lnContainer.addView(ln_layout2);
		
		// Set in both branches so that a recycled row reflects this adapter's isDelete flag.
		if(isDelete){
			holder.lnDelete.setVisibility(View.VISIBLE);
		}
		else{
			holder.lnDelete.setVisibility(View.GONE);

		}
		
		// A new listener is set on every bind, so it captures the position this row shows now.
		holder.lnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The item is removed from the collection the adapter reads. The collection is
				// then passed to the AddItemListener singleton, and setBasket is called on it.
				orderItems.remove(getItem(position));
				
				AddItemListener.getIntance().deleteItem(orderItems);
				
				AddItemListener.getIntance().setBasket();
			}
		});
		return v;
	}

	/**
	 * Caches the row's child views so that binding does not repeat the findViewById calls.
	 */
	class ViewHolder {
		TextView tvName,tvPrice,tvQuantity,tvInstruction;
		LinearLayout lnContainer,lnDelete,lnInstruction;
	}

}
