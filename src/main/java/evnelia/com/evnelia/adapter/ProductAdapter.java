/*
 * Shows menu products as rows with an optional photo, a name, a price and an optional description.
 * The language is chosen by comparing the activity's languageCountry with the menu's second and
 * third languages; with no match the first name and the plain description are used. Every bind
 * sets each view's visibility explicitly, so a recycled row keeps no state from an earlier
 * product.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Product;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class ProductAdapter extends BaseAdapter {

	private Context context;
	private Collection<Product> products;
	 private MainActivity activity;
	 private Menu menu;
	
	public ProductAdapter(Context context, Collection<Product> products, MainActivity activity, Menu menu) {
		this.context = context;
		this.products = products;
		this.activity=activity;
		this.menu = menu;
	}

	@Override
	public int getCount() {
		return products == null ? 0 : products.size();
	}

	@Override
	public Product getItem(int position) {
		// Copies the collection to an array on each call; position follows iteration order.
		return (Product) products.toArray()[position];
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
			v = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false);

			holder.imgProduct = v.findViewById(R.id.img_product);
			holder.itemName = v.findViewById(R.id.tv_name);
			holder.itemPrice = v.findViewById(R.id.tv_price);
			holder.itemDescription = v.findViewById(R.id.tv_description);

			v.setTag(holder);

		} else
			holder = (ViewHolder) v.getTag();

		// set image picture
		String strImageUrl = getItem(position).getProductPhotoUrl();
		// A null or empty photo URL hides the image. A valid URL sets it visible again, so a
		// recycled row that was hidden shows the new image.
		if (strImageUrl != null) {
			if (!strImageUrl.isEmpty() && strImageUrl.length() > 0) {
				holder.imgProduct.setVisibility(View.VISIBLE);
				Picasso.with(context).load(strImageUrl).placeholder(R.drawable.no_image).error(R.drawable.no_image)
						.into(holder.imgProduct);
			} else {
				holder.imgProduct.setVisibility(View.GONE);
			}
		} else {
			holder.imgProduct.setVisibility(View.GONE);
		}

		// languageCountry must not be null, since equals is called on it; if it matches both
		// languages, the second one wins.
		if (activity.languageCountry.equals(menu.getLanguage2()))
			holder.itemName.setText(getItem(position).getName2());
		else if (activity.languageCountry.equals(menu.getLanguage3()))
			holder.itemName.setText(getItem(position).getName3());
		else
			holder.itemName.setText(getItem(position).getName1());
		// Only a price whose text is exactly 0.00 is hidden; a zero written as 0 or 0.0 still
		// shows as a formatted price.
		if (String.valueOf(getItem(position).getPrice()).equals("0.00")) {
			holder.itemPrice.setVisibility(View.GONE);
		} else {
			holder.itemPrice.setVisibility(View.VISIBLE);
			// Formatting uses the activity and its company, not the adapter's context and menu.
			holder.itemPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, getItem(position).getPrice()));
		}
		// Same language choice as for the name; a null or empty description in that language hides
		// the field and does not fall back to another language.
		if (activity.languageCountry.equals(menu.getLanguage2())) {
			if (getItem(position).getDescription2() != null) {
				if (!getItem(position).getDescription2().equals("")) {
					holder.itemDescription.setVisibility(View.VISIBLE);
					holder.itemDescription.setText(getItem(position).getDescription2());
				} else {
					holder.itemDescription.setVisibility(View.GONE);
				}
			} else {
				holder.itemDescription.setVisibility(View.GONE);
			}
		} else if (activity.languageCountry.equals(menu.getLanguage3())) {
			if (getItem(position).getDescription3() != null) {
				if (!getItem(position).getDescription3().equals("")) {
					holder.itemDescription.setVisibility(View.VISIBLE);
					holder.itemDescription.setText(getItem(position).getDescription3());
				} else {
					holder.itemDescription.setVisibility(View.GONE);
				}
			} else {
				holder.itemDescription.setVisibility(View.GONE);
			}
		} else {
			if (getItem(position).getDescription() != null) {
				if (!getItem(position).getDescription().equals("")) {
					holder.itemDescription.setVisibility(View.VISIBLE);
					holder.itemDescription.setText(getItem(position).getDescription());
				} else {
					holder.itemDescription.setVisibility(View.GONE);
				}
			} else {
				holder.itemDescription.setVisibility(View.GONE);
			}
		}

		return v;
	}

	/**
	 * Keeps the row's views, stored in the row's tag.
	 */
	class ViewHolder {

		TextView itemName;
		TextView itemPrice;
		TextView itemDescription;
		ImageView imgProduct;

	}

}
