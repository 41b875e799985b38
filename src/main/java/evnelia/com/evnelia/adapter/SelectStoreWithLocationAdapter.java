/*
 * Fills a list of stores (branches) found for a location search, one row per branch, and opens the
 * chosen store's menu when a row is tapped. Each row shows the logo, name, an open, pre-order or
 * closed badge and the distance. Portal companies also get a cuisine list, and other companies get
 * a minimum order. The delivery fee is looked up from the branch's delivery zones using the
 * company's zone type: split postcode, city and area, or whole zip code. A tap checks the
 * activity's branchId, branchIdMenu and shoppingCart, and may ask to clear the basket first. It
 * then fetches the full branch on an AsyncTask behind a blocking progress dialog, stores it in
 * activity.branch and shows a MenuDialog.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.service.api.v1.BranchService;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.util.Util;

/**
 * Rows are built from the collection's iteration order, so the branches, distances and row
 * positions must stay in the same order.
 */
public class SelectStoreWithLocationAdapter extends BaseAdapter {
	private Collection<Branch> branches;
	private Context context;
	private MainActivity activity;
	private Company company;
	private ListView listView;
	private ProgressDialog mProgressBar;
	private String locationWebLogoUrl;
	/**
	 * Indexed by row position in step with the branches' iteration order; when null, every row
	 * shows placeholder text instead of a distance.
	 */
	private float[] distances;
	/**
	 * The search inputs only drive the fee lookup: postCodeSearch for the ZIPCODE and ZIPCODE2
	 * zone types, strCity and strArea for CITYAREA.
	 */
	private String postCodeSearch = "";
	private String strCity = "";
	private String strArea = "";
	/**
	 * Built once and shared by every row's Picasso request: 10dp rounded corners, a zero-width
	 * border, not oval.
	 */
	private Transformation transformation = new RoundedTransformationBuilder().borderColor(Color.BLACK).borderWidthDp(0)
			.cornerRadiusDp(10).oval(false).build();

	public SelectStoreWithLocationAdapter(Context context, Collection<Branch> branches, Company company,
			String postCodeSearch, String strCity, String strArea, MainActivity activity, ListView listView,
			float[] distances) {
		this.context = context;
		this.branches = branches;
		this.company = company;
		this.postCodeSearch = postCodeSearch;
		this.strCity = strCity;
		this.strArea = strArea;
		this.activity = activity;
		this.listView = listView;
		this.distances = distances;
	}

	@Override
	public int getCount() {
		// A null collection gives an empty list rather than failing.
		return branches == null ? 0 : branches.size();
	}

	@Override
	public Branch getItem(int position) {
		// Copies the collection to an array on every call, so position indexes the iteration
		// order; a position at or past size() throws ArrayIndexOutOfBoundsException.
		return (Branch) branches.toArray()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// Views are recycled, so every visibility and text set below must be set on each call or a
		// recycled row keeps another branch's values.
		ViewHolder viewHolder = null;
		if (convertView == null) 
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_store_with_location,
					parent, false);
	
			
			viewHolder.imgLogo = (ImageView) convertView.findViewById(R.id.img_picture);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			viewHolder.tvDeliveryFee = (TextView) convertView.findViewById(R.id.tv_delivery_fee);
			viewHolder.tvMinOrder = (TextView) convertView.findViewById(R.id.tv_min_order);
			viewHolder.tvPostCode = (TextView) convertView.findViewById(R.id.tv_post_code);
			viewHolder.tvIsOpen = (TextView) convertView.findViewById(R.id.tv_is_open);
			viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
			
			viewHolder.lnDeliveryFee = (LinearLayout) convertView.findViewById(R.id.ln_delivery_fee);
			viewHolder.lnMinOrder = (LinearLayout) convertView.findViewById(R.id.ln_min_order);
			viewHolder.lnDistance = (LinearLayout) convertView.findViewById(R.id.ln_distance);
			convertView.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Only active services count: any service serving now makes the store open. One with
		// pre-ordering that either has pre-order settings or is serving now allows pre-order, and
		// the open badge takes priority over pre-order.
		boolean isOpen = false;
		boolean isPre = false;
		Collection<Service> services = this.getItem(position).getServices();
        for (Service service : services) {
        	if(service.isActive()){
        		if(service.isServingNow()){
        			isOpen = true;
        		}
                if(service.getHasPreOrdering() && (service.getHasPreOrderSettings() || service.isServingNow())){
					isPre = true;
				}
        	}
        }
		
        if(isOpen){
        	viewHolder.tvIsOpen.setText(context.getResources().getString(R.string.store_open));
        	viewHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.green));
        }
        else{
        	if(isPre){
        		viewHolder.tvIsOpen.setText(context.getResources().getString(R.string.pre_order));
            	viewHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.pre_order_retaurant));
        	}
			else
			{
				viewHolder.tvIsOpen.setText(context.getResources().getString(R.string.store_close));
	        	viewHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.red));	
			}
        }
        
        // The raw float is printed, so a distance of 1.5 shows as "1.5mi".
        if(distances != null){
        	viewHolder.tvDistance.setText(distances[position] + "mi");
        }else{
        	viewHolder.tvDistance.setText("unknow");
        }
        

		if (this.getItem(position).getServices() != null) 
		{
			Collection<Service> serviceList = this.getItem(position).getServices();
			// Starts true, so a branch with an empty service list is treated as collection-only
			// too.
			boolean isCollection = true;
			for (Service service : serviceList) 
			{
				if (!service.getOrderType().equals("COLLECTION")) 
				{
					isCollection = false;
					break;
				}
			} 
			if (isCollection) 
			{
				// INVISIBLE keeps the fee row's space in the layout while GONE removes the
				// minimum-order row entirely.
				viewHolder.lnDeliveryFee.setVisibility(View.INVISIBLE);
				viewHolder.lnMinOrder.setVisibility(View.GONE);
			} 
			else
				viewHolder.lnDeliveryFee.setVisibility(View.VISIBLE);
		}
		Collection<PaymentMethod> collection = this.getItem(position).getPaymentMethods();
		ArrayList<String> arrOrderType = new ArrayList<String>();
		ArrayList<String> arrPaymentType = new ArrayList<String>();
		if (collection != null) 
		{
			for (int i = 0; i < collection.size(); i++) 
			{
				PaymentMethod paymentMethod = (PaymentMethod) collection.toArray()[i];
				String orderType = paymentMethod.getOrderType();
				String paymentType = paymentMethod.getPaymentType();
				if (!arrOrderType.contains(orderType))
					arrOrderType.add(orderType);
				if (!arrPaymentType.contains(paymentType))
					arrPaymentType.add(paymentType);
			}
		}
		// Becomes the text under the name: for PORTAL companies the cuisine names joined with ", "
		// (for example "Thai, Indian"), otherwise empty.
		StringBuffer strBuffer = new StringBuffer();
		if (company.getCompanyType().equals("PORTAL")) 
		{

			Collection<CuisineType> cuisineType = this.getItem(position).getCuisineTypes();

			for (int i = 0; i < cuisineType.size(); i++) 
			{
				CuisineType cuisineTypeChild = (CuisineType) cuisineType.toArray()[i];
				strBuffer.append(cuisineTypeChild.getName());

				if (i != cuisineType.size() - 1)
					strBuffer.append(", ");
			}
		}
		// A null or empty logo URL hides the image view but keeps its space.
		if (this.getItem(position).getLocationWebLogoUrl() != null) 
		{
			// The field is overwritten on each row, so it only ever holds the logo URL of the row
			// bound most recently.
			locationWebLogoUrl = this.getItem(position).getLocationWebLogoUrl();
			if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) 
			{
				viewHolder.imgLogo.setVisibility(View.VISIBLE);
				// The same no_image drawable serves as placeholder while loading and as the image
				// when loading fails.
				Picasso.with(context).load(locationWebLogoUrl).transform(transformation)
						.placeholder(R.drawable.no_image).error(R.drawable.no_image).into(viewHolder.imgLogo);
			} 
			else
				viewHolder.imgLogo.setVisibility(View.INVISIBLE);

		}
		else
			viewHolder.imgLogo.setVisibility(View.INVISIBLE);
		viewHolder.tvName.setText(String.valueOf(this.getItem(position).getName()));
		viewHolder.tvAddress.setText(strBuffer);
		// Stays null unless a "minDeliveryAmount" entry exists; if several exist the last one
		// wins, and a non-numeric value throws NumberFormatException.
		Double miniSpend = null;
		
		Collection<LocationMetaData> locationMetaDatas = this.getItem(position).getLocationMetaDatas();
		for (LocationMetaData data : locationMetaDatas) {
			if(data.getParamName().equals("minDeliveryAmount")){
				miniSpend = Double.valueOf(data.getParamValue());
			}
		}
		
		// Portal companies never show a minimum order, even when the branch has one.
		if (miniSpend != null && !company.getCompanyType().equals("PORTAL")) 
		{
			String minDelivery = Util.convertStringCurrencyFomatter(context, company,
					BigDecimal.valueOf(miniSpend));
			viewHolder.tvMinOrder.setText(minDelivery);
			viewHolder.lnMinOrder.setVisibility(View.VISIBLE);
		} 
		else
			viewHolder.lnMinOrder.setVisibility(View.GONE);
		// Cleared first so that the empty-text check further down can tell when no fee was found;
		// otherwise a recycled row would keep the old fee.
		viewHolder.tvDeliveryFee.setText("");
		// The row shows the branch's outward code, while the fee uses the searched postcode split
		// in two, so "SW1A 1AA" gives outward code "SW1A" and second part "1".
		if (company.getDeliveryZoneType().equals("ZIPCODE2")) 
		{
			String postCode = this.getItem(position).getPostCode();
			
			String strZipCode = getOutCodeFromPostCode(postCode);
			viewHolder.tvPostCode.setText(strZipCode);
			
			String strOutCode = getOutCodeFromPostCode(postCodeSearch);
			
			String strSecondPartCode = getSecondPartCodeFromPostCode(postCodeSearch);
			
			String delivery = getDeliveryCharge(strOutCode, strSecondPartCode, this.getItem(position).getDeliveryZones());
			viewHolder.tvDeliveryFee.setText(delivery);
		} 
		else if (company.getDeliveryZoneType().equals("CITYAREA")) 
		{
			// The post-code view is hidden but still gets the area text; with no matching zone the
			// fee stays empty and the row is hidden below.
			viewHolder.tvPostCode.setVisibility(View.GONE);
			DeliveryZone deliveryZone = getDeliveryZone(this.getItem(position), strCity, strArea);
			if (deliveryZone != null) 
			{
				viewHolder.tvPostCode.setText(deliveryZone.getArea());
				BigDecimal deliveryPrice = BigDecimal.ZERO;
				BigDecimal fee = deliveryZone.getDeliveryFee();
				String strDeliveryCharge;
				// BigDecimal.equals compares scale as well as value, so only a fee equal to ZERO
				// with scale 0 shows "FREE"; a fee of 0.00 goes to the currency formatter.
				if (!fee.equals(deliveryPrice))
					strDeliveryCharge = Util.convertStringCurrencyFomatter(context, company, fee);
				else
					strDeliveryCharge = "FREE";
				viewHolder.tvDeliveryFee.setText(strDeliveryCharge);
			}
		} 
		else if (company.getDeliveryZoneType().equals("ZIPCODE")) 
		{
			String postCode = this.getItem(position).getPostCode();
			viewHolder.tvPostCode.setText(postCode);
			// Matches the whole searched zip code against each zone, ignoring case; no match
			// leaves the fee empty.
			DeliveryZone deliveryZone = getDeliveryZone(this.getItem(position), postCodeSearch);
			if (deliveryZone != null) {
				BigDecimal deliveryPrice = BigDecimal.ZERO;
				BigDecimal fee = deliveryZone.getDeliveryFee();
				String strDeliveryCharge;
				if (!fee.equals(deliveryPrice))
				{
					strDeliveryCharge = Util.convertStringCurrencyFomatter(context, company, fee);
				}
				else
					strDeliveryCharge = "FREE";
				viewHolder.tvDeliveryFee.setText(strDeliveryCharge);
			}
		}
		// A delivery row with no fee found for the searched place is hidden.
		if (viewHolder.lnDeliveryFee.getVisibility() == View.VISIBLE && viewHolder.tvDeliveryFee.length() == 0)
			viewHolder.lnDeliveryFee.setVisibility(View.GONE);

		// A final copy is needed so the click listener can disable and re-enable this same row.
		final View finalview = convertView;
		convertView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View v) 
			{
				// Switching to another store with items in the basket needs confirmation
				if(activity.branchId != -1 && activity.branchIdMenu != -1 && (getItem(position).getId().intValue() != activity.branchIdMenu) && activity.shoppingCart.getItemCount() != 0)
				{
					showDialogChangeStore(v, getItem(position));
				}
				else
				{
					findBranchByID(getItem(position));
					// The row is disabled for 2500 ms so repeated taps cannot start a second fetch
					// and progress dialog while the first is running.
					finalview.setEnabled(false);
					finalview.postDelayed(new Runnable() {
						@Override
						public void run() 
						{
							finalview.setEnabled(true);
						}
					}, 2500);
				}
			}
		});

		return convertView;
	}

	/**
	 * Non-cancelable confirmation shown before switching store. OK clears the basket, loads the
	 * branch and disables the tapped row for 2500 ms, and Cancel leaves everything as it was.
	 */
	private void showDialogChangeStore(final View v, final Branch branch) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(context.getResources().getString(R.string.change_store))
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The basket is cleared before the fetch starts, so it stays empty even if
						// the fetch then fails.
						activity.clearAllBasket();
						findBranchByID(branch);
						
						v.setEnabled(false);
						v.postDelayed(new Runnable() {
							@Override
							public void run() 
							{
								v.setEnabled(true);
							}
						}, 2500);
					}
				}).setNegativeButton(context.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Each call builds a new progress dialog into the shared mProgressBar field and a
	 * BranchService with its own RestTemplate. The request runs in doInBackground, and
	 * onPostExecute runs on the UI thread to update the activity.
	 */
	private void findBranchByID(final Branch branch) 
	{
		mProgressBar = new ProgressDialog(activity);
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
		mProgressBar.show();
        final BranchService newBranchService = new BranchService();
        newBranchService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, Branch>() {
			@Override
			protected Branch doInBackground(Void... paramVarArgs) 
			{
				
				try 
				{
					// Any exception is printed and turned into null, which onPostExecute reports
					// as a toast and nothing else.
					return newBranchService.findBranchByID(false, branch.getId());
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Branch branchNew) 
			{
				if (branchNew != null)
				{
					mProgressBar.cancel();
					// The fetched branch is stored on the activity before the menu dialog opens.
					activity.branch = branchNew;

					if (branchNew.getHasReviews()) 
					{
						// Either value stays null when its metadata entry is missing and is passed
						// to MenuDialog as null; a non-numeric value throws NumberFormatException.
						Integer mReviewCount = null;
						Double itemTotalReviews = null;
						Collection<LocationMetaData> locationMetaDatas = branchNew.getLocationMetaDatas();
						for (LocationMetaData data : locationMetaDatas)
						{
							if(data.getParamName().equals("reviewCount")){
								mReviewCount = Integer.valueOf(data.getParamValue());
							}
							
							if(data.getParamName().equals("averageReviewScore")){
								itemTotalReviews = Double.valueOf(data.getParamValue());
							}
						}
						MenuDialog mMenuDialog = new MenuDialog(branchNew, mReviewCount, itemTotalReviews);
						mMenuDialog.show(activity.getSupportFragmentManager(), "store_dialog");
					}
					else
					{
						MenuDialog mMenuDialog = new MenuDialog(branchNew);
						mMenuDialog.show(activity.getSupportFragmentManager(), "store_dialog");	
					}
				}
				else{
					Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
					mProgressBar.cancel();
				}
			}
		}
		.execute(new Void[0]);
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder 
	{
		ImageView imgLogo;
		TextView tvName, tvMinOrder, tvDeliveryFee,tvDistance;
		TextView tvAddress, tvPostCode,tvIsOpen;
		LinearLayout lnDeliveryFee, lnMinOrder, lnDistance;
	}

	/**
	 * Compares each zone's zip code with the searched text, ignoring case. The loop does not
	 * break, so when several zones match the last one wins, and null means no zone matched.
	 */
	private DeliveryZone getDeliveryZone(Branch item, String placeSearch) 
	{

		DeliveryZone model = null;
		Collection<DeliveryZone> listDeliveryZont = item.getDeliveryZones();
		for (DeliveryZone deliveryZone : listDeliveryZont) 
		{
			if (deliveryZone.getZipCode().toLowerCase().equals(placeSearch.toLowerCase())) 
			{
				model = deliveryZone;
			}
		}
		return model;
	}

	/**
	 * Both the area and the city must match, ignoring case, and the last matching zone wins; the
	 * third argument receives the searched area.
	 */
	private DeliveryZone getDeliveryZone(Branch item, String strCity, String strCounty) 
	{
		DeliveryZone model = null;
		Collection<DeliveryZone> listDeliveryZont = item.getDeliveryZones();
		for (DeliveryZone deliveryZone : listDeliveryZont) 
		{
			if (deliveryZone.getArea().toLowerCase().equals(strCounty.toLowerCase())
					&& deliveryZone.getCity().toLowerCase().equals(strCity.toLowerCase())) 
			{
				model = deliveryZone;
			}
		}
		return model;
	}

	/**
	 * A zone matching both the outward code and the second part wins first. Failing that, the
	 * first zone matching the outward code alone is used. For a search of "SW1A 1AA", zones (SW1A,
	 * 2) at 3.00 and (SW1A, 1) at 2.00 give 2.00, and with only (SW1A, 2) the fallback gives 3.00.
	 * If no zone matches, the charge stays ZERO and "FREE" is returned.
	 */
	private String getDeliveryCharge(String strOutCode, String strSecond, Collection<DeliveryZone> listDeliveryZonte) 
	{

		BigDecimal deliveryCharge = BigDecimal.ZERO;
		boolean isFound = false;

		for (DeliveryZone deliveryZone : listDeliveryZonte) 
		{
			String firstPartZipCode = deliveryZone.getFirstPartZipCode();
			String secondPartZipCode = deliveryZone.getSecondPartZipCode();

			if (firstPartZipCode.toLowerCase().equals(strOutCode.toLowerCase())
					&& secondPartZipCode.toLowerCase().equals(strSecond.toLowerCase())) 
			{
				deliveryCharge = deliveryZone.getDeliveryFee();
				isFound = true;
				break;
			}

		}
		// Fall back to a zone matching only the outward code
		if (!isFound) 
		{
			for (DeliveryZone deliveryZone : listDeliveryZonte) 
			{
				if (deliveryZone.getFirstPartZipCode().toLowerCase().equals(strOutCode.toLowerCase())) 
				{
					deliveryCharge = deliveryZone.getDeliveryFee();
					break;
				}
			}
		}

		if (deliveryCharge.equals(BigDecimal.ZERO))
			return "FREE";
		else 
		{
			return Util.convertStringCurrencyFomatter(context, company, deliveryCharge);
		}
	}

	/**
	 * Drops the last three characters and then every space, so "M1 1AE" becomes "M1 " and then
	 * "M1", and "SW1A1AA" gives "SW1A". Null or empty input gives "", and non-empty input shorter
	 * than three characters throws StringIndexOutOfBoundsException.
	 */
	private String getOutCodeFromPostCode(String code) 
	{
		if (code == null || code.equals("")) 
		{
			return "";
		} 
		else 
		{
			String result = code.substring(0, code.length() - 3);
			result = result.replace(" ", "");
			return result;
		}
	}

	/**
	 * Removes spaces and returns the first of the last three characters. For example, "SW1A 1AA"
	 * becomes "SW1A1AA", giving "1", and "M1 1AE" becomes "M11AE", giving "1". Non-empty input with
	 * fewer than three non-space characters throws StringIndexOutOfBoundsException.
	 */
	private String getSecondPartCodeFromPostCode(String code) 
	{
		if (code == null || code.equals("")) {
			return "";
		} else {
			String result = code.replace(" ", "");
			result = result.substring(result.length() - 3, result.length() - 2);
			result = result.replace(" ", "");
			return result;
		}
	}
}
