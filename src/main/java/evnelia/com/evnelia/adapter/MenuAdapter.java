/*
 * Binds a collection of products to a RecyclerView as grid cells showing a photo, a localized name
 * and a formatted price, and passes the tapped cell's product to the supplied listener. Positions
 * map to products by the collection's iteration order, both when binding and on click.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Product;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MyViewHolder> {

	private Collection<Product> products;
	private Company company;
	private Context context;
	private Menu menu;
	private MainActivity activity;
	/**
	 * Set by onCreateViewHolder; a holder is created before it is bound, so every bind skips the
	 * description block.
	 */
	private boolean isGridViewMenu = false;
	private RecyclerViewClickListener mListener;

	public MenuAdapter(Context context, Collection<Product> products, Company company, Menu menu, MainActivity activity, RecyclerViewClickListener mListener) {
		this.context = context;
		this.products = products;
		this.company = company;
		this.menu = menu;
		this.activity = activity;
		this.mListener = mListener;
	}

	/**
	 * An inner class, so onClick can read the adapter's products.
	 */
	public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView itemName;
		public TextView itemPrice;
		public TextView itemDescription;
		public ImageView  imgProduct;
		private RecyclerViewClickListener mListener;

		public MyViewHolder(View itemView, RecyclerViewClickListener mListener) {
			super(itemView);
			this.mListener = mListener;
			itemName = (TextView) itemView.findViewById(R.id.tv_name);
			itemPrice = (TextView) itemView.findViewById(R.id.tv_price);
			imgProduct = (ImageView) itemView.findViewById(R.id.img_product);
			itemDescription = (TextView) itemView.findViewById(R.id.tv_description);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the cell's current position, which indexes the array in
			// iteration order.
			Product product = (Product) products.toArray()[getAdapterPosition()];
			mListener.onProductClick(product);
		}
	}

	public interface RecyclerViewClickListener {
		void onProductClick(Product product);
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Turns on grid mode for every later bind.
		isGridViewMenu = true;
		// False because the RecyclerView attaches the view to parent itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_menu, parent, false);
		return new MyViewHolder(itemView, mListener);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		// The array is rebuilt on every bind; position k is the kth element the collection yields.
		Product product = (Product) products.toArray()[position];
		// A null or empty photo URL hides the image view.
		if( product.getProductPhotoUrl() != null  ) {
			String productPhotoUrl = product.getProductPhotoUrl();
			if( !productPhotoUrl.isEmpty() && productPhotoUrl.length() > 0) {
				// A recycled holder may have had its image hidden
				holder.imgProduct.setVisibility(View.VISIBLE);
				Picasso.with(context)
						.load(productPhotoUrl)
						.fit()
						.placeholder(R.drawable.no_image)
						.error(R.drawable.no_image)
						.into(holder.imgProduct);
			} else {
				holder.imgProduct.setVisibility(View.GONE);
			}
		} else {
			holder.imgProduct.setVisibility(View.GONE);
		}

		// Values 2 and 3 pick the second and third names; any other value falls back to the first.
		if( activity.intLanguage == 2 ) {
			holder.itemName.setText(product.getName2());
		}else if( activity.intLanguage == 3 ) {
			holder.itemName.setText(product.getName3());
		}else {
			holder.itemName.setText(product.getName1());
		}

		// Skipped while isGridViewMenu is true, leaving the description as the layout defines it.
		if( !isGridViewMenu ) {
			if( activity.intLanguage == 2 ) {
				if( product.getDescription2() != null) {
					if( !product.getDescription2().equals("")) {
						holder.itemDescription.setVisibility(View.VISIBLE);
						holder.itemDescription.setText(product.getDescription2());
					} else {
						holder.itemDescription.setVisibility(View.GONE);
					}
				}else {
					//HIDE description
					holder.itemDescription.setVisibility(View.GONE);
				}

			}else if( activity.intLanguage == 3 ) {
				if( product.getDescription3() != null) {
					if( !product.getDescription3().equals("")) {
						holder.itemDescription.setVisibility(View.VISIBLE);
						holder.itemDescription.setText(product.getDescription3());
					} else {
						holder.itemDescription.setVisibility(View.GONE);
					}
				}else {
					//HIDE description
					holder.itemDescription.setVisibility(View.GONE);
				}
			}else {
				if( product.getDescription1() != null) {
					if( !product.getDescription1().equals("")) {
						holder.itemDescription.setVisibility(View.VISIBLE);
						holder.itemDescription.setText(product.getDescription1());
					} else {
						holder.itemDescription.setVisibility(View.GONE);
					}
				}else {
					//HIDE description
					holder.itemDescription.setVisibility(View.GONE);
				}
			}
		}


		// Hidden only when the price's string form is exactly "0.00"; otherwise shown through the
		// currency formatter.
		if( String.valueOf(product.getPrice()).equals("0.00")) {
			holder.itemPrice.setVisibility(View.GONE);
		}else {
			holder.itemPrice.setVisibility(View.VISIBLE);
			holder.itemPrice.setText(Util.convertStringCurrencyFomatter(context, company, product.getPrice()));
		}
	}

	@Override
	public int getItemCount() {
		// A null collection counts as empty.
		return products == null ? 0 : products.size();
	}
}
