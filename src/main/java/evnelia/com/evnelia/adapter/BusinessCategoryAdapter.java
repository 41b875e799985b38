/*
 * RecyclerView adapter that lists business categories. Each row shows the category name and an
 * icon chosen by matching the lower-cased name. A row click goes from the holder to the
 * RecyclerViewClickListener given to the constructor, carrying the category at the holder's
 * current adapter position. Positions index the collection's iteration order through toArray, so
 * the order must stay the same between binding and clicking.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.BusinessCategory;
import com.ordertiger.R;

import java.util.Collection;

public class BusinessCategoryAdapter extends RecyclerView.Adapter<BusinessCategoryAdapter.MyViewHolder>{

	private Collection<BusinessCategory> businessCategories;
	private Context context;
	private RecyclerViewClickListener mListener;

	public BusinessCategoryAdapter(Context context, Collection<BusinessCategory> businessCategories,RecyclerViewClickListener listener) {

		this.context = context;
		this.businessCategories=businessCategories;
		mListener=listener;
	}

	public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		public TextView itemName;
		public ImageView imgCategory;
		/**
		 * The adapter's listener, handed over by onCreateViewHolder for each holder.
		 */
		private RecyclerViewClickListener mListener;


		public MyViewHolder(View view,RecyclerViewClickListener listener) {
			super(view);
			mListener=listener;
			itemName = view.findViewById(R.id.tv_name);
			imgCategory = view.findViewById(R.id.img_category);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Looks up the category by the holder's current adapter position at click time rather
			// than by the position it was bound with.
			BusinessCategory businessCategory=(BusinessCategory) businessCategories.toArray()[getAdapterPosition()];
			 mListener.onItemClick(businessCategory);
		}
	}


	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_business_category, parent, false);

		return new MyViewHolder(itemView,mListener);
	}

	public interface RecyclerViewClickListener{
		public void onItemClick(BusinessCategory businessCategory);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {
		final BusinessCategory businessCategory=(BusinessCategory) businessCategories.toArray()[position];


		
		holder.itemName.setText(businessCategory.getName());

		// "Bakery" lower-cased to "bakery" gets the bakery icon, and both "main street" and
		// "shopping" get main_street. A name that matches no case sets no image, so the view keeps
		// whatever it showed before.
		if(businessCategory.getName().toLowerCase().equals("bakery"))
		{
			holder.imgCategory.setImageResource(R.drawable.bakery);
		}else if(businessCategory.getName().toLowerCase().equals("drinks") )
		{
			holder.imgCategory.setImageResource(R.drawable.drinks);
		}else if(businessCategory.getName().toLowerCase().equals("main street") || businessCategory.getName().toLowerCase().equals("shopping"))
		{
			holder.imgCategory.setImageResource(R.drawable.main_street);
		}
		else if(businessCategory.getName().toLowerCase().equals("markets") )
	{
		holder.imgCategory.setImageResource(R.drawable.markets);
	}else if(businessCategory.getName().toLowerCase().equals("pharmacy") )
		{
			holder.imgCategory.setImageResource(R.drawable.pharmacy);
		}else if(businessCategory.getName().toLowerCase().equals("takeaway") )
			{
				holder.imgCategory.setImageResource(R.drawable.takeaway);
		}

	}

	@Override
	public int getItemCount() {
		// A null collection gives an empty list.
		return businessCategories==null?0:businessCategories.size();
	}
}
