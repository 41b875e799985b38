/*
 * Builds the rows of a two-level expandable list in which each group is a category name and its
 * children are that category's products, looked up in productMap by the name at the group's
 * position. Every group gets one extra leading child. Position 0 shows the matching category's
 * description, or an empty layout, and positions 1 onward show products. Product rows pick their
 * name and description by the activity's intLanguage, load the photo and allergy icons through
 * Picasso, and show the quantity already in orderItems. The last description header built is kept
 * so showMoreDescription can expand or collapse it later.
 */
package evnelia.com.evnelia.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selnenix.core.model.Allergy;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class ExpandableListAdapter extends BaseExpandableListAdapter {


	/**
	 * Group order comes from this list; getGroup, getChildrenCount and the product lookup all
	 * index it by groupPosition.
	 */
	private List<String> categoryNames;
    private Activity context;
    private Map<String, Collection<Product>> productMap;
    /**
     * Read in step with categoryNames: the header for group N is the Nth element this collection
     * yields.
     */
    private Collection<Category> categories;
    private Collection<OrderItem> orderItems;
    private MainActivity activity;
    private Menu menu;
    private Company company;
    /**
     * Points at the description view of the most recently built header row, so it changes as
     * groups are expanded or scrolled; null until a header with text has been built.
     */
    private TextView tvDescription;

    public ExpandableListAdapter(Activity context, List<String> categoryNames, Map<String, Collection<Product>> productMap,
    		Company company, Collection<OrderItem> orderItems, Collection<Category> categories, Menu menu, MainActivity activity) {
    	this.context = context;
        this.productMap = productMap;
        this.categoryNames = categoryNames;
        this.company = company;
        this.orderItems =orderItems;
        this.categories = categories;
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the product collection of the whole group, the same object for every
        // childPosition.
        return productMap.get(categoryNames.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within the group, so the same id appears in every group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        // Each call inflates a new view and never reuses convertView, so nothing set on an earlier
        // row carries over.
        LayoutInflater layoutInflater = (LayoutInflater) context.getLayoutInflater();
        View convertViews = null;
        // Position 0 is the category header; product k sits at childPosition k + 1.
        if( childPosition != 0) {
        	convertViews = layoutInflater.inflate(R.layout.item_product, null);
            ImageView  imgProduct = (ImageView) convertViews.findViewById(R.id.img_product);
            TextView tvName = (TextView) convertViews.findViewById(R.id.tv_name);
            TextView tvPrice = (TextView) convertViews.findViewById(R.id.tv_price);
            TextView tvProductDescription = (TextView) convertViews.findViewById(R.id.tv_description);
            TextView tvQuantity = (TextView) convertViews.findViewById(R.id.tv_quantity);
            LinearLayout lnAllergies = (LinearLayout) convertViews.findViewById(R.id.ln_allergies);
            // Subtracts one for the header row; e.g. with three products, childPosition 3 reads
            // index 2 of the array, the last product.
            Product product = (Product) productMap.get(categoryNames.get(groupPosition)).toArray()[childPosition -1];

            	if( product.getProductPhotoUrl() != null  ) {
                	String productPhotoUrl = product.getProductPhotoUrl();
                	// An empty URL takes the same path as a null one and hides the image rather
                	// than showing the placeholder.
                	if( !productPhotoUrl.isEmpty()  && productPhotoUrl.length() > 0) {
		            	Picasso.with(context)
		            		.load(productPhotoUrl)
		            		.placeholder(R.drawable.no_image)
		            		.error(R.drawable.no_image)
		            		.into(imgProduct);
                	} else {
                		imgProduct.setVisibility(View.GONE);
                	}
                } else {
                	imgProduct.setVisibility(View.GONE);
                }

                // Cleared first so that the container holds only the icons added below.
                lnAllergies.removeAllViews();
                // A non-null list keeps the strip visible even when every icon URL is empty,
                // leaving it with no icons.
                if( product.getAllergies() != null) {
                	lnAllergies.setVisibility(View.VISIBLE);
                	for(Allergy allergy: product.getAllergies()) {
	                	String foodAllergyIconPhotoUrl = allergy.getFoodAllergyIconPhotoUrl();
	                	if( foodAllergyIconPhotoUrl!= null && !foodAllergyIconPhotoUrl.isEmpty() && foodAllergyIconPhotoUrl.length() > 0) {

		                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( TableLayout.LayoutParams.WRAP_CONTENT,  TableLayout.LayoutParams.WRAP_CONTENT);
		                	// Width and height are set directly in pixels, so the icons keep this
		                	// size on every screen density.
		                	params.width = 35;
		                	params.height = 35;

		                	ImageView imgAllergies = new ImageView(activity);
		                	imgAllergies.setLayoutParams(params);
		                	imgAllergies.setPadding(2, 0, 2, 0);
		                	Picasso.with(context)
			            		.load(foodAllergyIconPhotoUrl)
			            		.placeholder(R.drawable.no_image)
			            		.error(R.drawable.no_image)
			            		.into(imgAllergies);

		                	lnAllergies.addView(imgAllergies);
	                	}


                	}
                } else {
                	lnAllergies.setVisibility(View.GONE);
                }

                // Values 2 and 3 select the second and third names; any other value, 1 included,
                // falls back to the first.
                if( activity.intLanguage == 2 ) {
    				tvName.setText(product.getName2());
    			}else if( activity.intLanguage == 3 ) {
    				tvName.setText(product.getName3());
    			}else {
    				tvName.setText(product.getName1());
    			}

                // In each language branch the description is hidden when its text is null or empty
                // and shown otherwise.
                if( activity.intLanguage == 2 ) {
                	if( product.getDescription2() != null) {
                		if( !product.getDescription2().equals("")) {
                			tvProductDescription.setVisibility(View.VISIBLE);
                			tvProductDescription.setText(product.getDescription2());
                		} else {
                			tvProductDescription.setVisibility(View.GONE);
                		}
                	}else {
            			//HIDE description
            			tvProductDescription.setVisibility(View.GONE);
            		}

    			}else if( activity.intLanguage == 3 ) {
    				if( product.getDescription3() != null) {
                		if( !product.getDescription3().equals("")) {
                			tvProductDescription.setVisibility(View.VISIBLE);
                			tvProductDescription.setText(product.getDescription3());
                		} else {
                			tvProductDescription.setVisibility(View.GONE);
                		}
                	}else {
            			//HIDE description
            			tvProductDescription.setVisibility(View.GONE);
            		}
    			}else {
    				if( product.getDescription1() != null) {
                		if( !product.getDescription1().equals("")) {
                			tvProductDescription.setVisibility(View.VISIBLE);
                			tvProductDescription.setText(product.getDescription1());
                		} else {
                			tvProductDescription.setVisibility(View.GONE);
                		}
                	}else {
            			//HIDE description
            			tvProductDescription.setVisibility(View.GONE);
            		}
    			}

                // Compares the price's string form, so only a value that prints exactly as "0.00"
                // hides the price; any other value is shown through the currency formatter.
                if( String.valueOf(product.getPrice()).equals("0.00")) {
            		tvPrice.setVisibility(View.GONE);
            	}else {
            		tvPrice.setVisibility(View.VISIBLE);
            		tvPrice.setText(Util.convertStringCurrencyFomatter(context, company, product.getPrice()));
            	}

                // Quantity applies only to products with a non-null, empty option group list; with
                // options or with no list it is INVISIBLE, which keeps its space in the row.
                if( product.getOptionGroups() != null) {
                	if( product.getOptionGroups().size() == 0) {
		                // Every order line with the same product name and category id overwrites
		                // the text, so when two lines match, the later one's quantity shows, e.g.
		                // "2x".
		                for(OrderItem item: orderItems) {
		                	if( item.getProduct().getName().equals(product.getName()) &&  item.getProduct().getCategoryId() == product.getCategoryId()) {
			                	tvQuantity.setText(item.getQuantity() + "x");
			                	tvQuantity.setVisibility(View.VISIBLE);
		                	}
		                }
                	} else {
                		tvQuantity.setVisibility(View.INVISIBLE);
                	}
                } else {
                	tvQuantity.setVisibility(View.INVISIBLE);
                }
        } else {

        	Category category = (Category) categories.toArray()[groupPosition];
        	// The header matches the activity's languageCountry against the menu's second and
        	// third languages, not intLanguage as product rows do.
        	if( activity.languageCountry.equals(menu.getLanguage2()) ) {
        		if( category.getDescription2() != null && category.getDescription2().length() > 0) {
	        		convertViews = layoutInflater.inflate(R.layout.item_description_cagetory, null);
		        	// Stored in the field so showMoreDescription can change its line limit.
		        	tvDescription = (TextView) convertViews.findViewById(R.id.tv_description);
		        	tvDescription.setText(category.getDescription2());
	        	} else {
	        		// An empty layout stands in when there is no description, so position 0 still
	        		// returns a view.
	        		convertViews = layoutInflater.inflate(R.layout.item_null, null);
	        	}
        	} else if( activity.languageCountry.equals(menu.getLanguage3()) ) {
        		if( category.getDescription3() != null && category.getDescription3().length() > 0) {
	        		convertViews = layoutInflater.inflate(R.layout.item_description_cagetory, null);
		        	tvDescription = (TextView) convertViews.findViewById(R.id.tv_description);
		        	tvDescription.setText(category.getDescription3());
	        	} else {
	        		convertViews = layoutInflater.inflate(R.layout.item_null, null);
	        	}
        	} else {
        		if( category.getDescription() != null && category.getDescription().length() > 0) {
	        		convertViews = layoutInflater.inflate(R.layout.item_description_cagetory, null);
		        	tvDescription = (TextView) convertViews.findViewById(R.id.tv_description);
		        	tvDescription.setText(category.getDescription());
	        	} else {
	        		convertViews = layoutInflater.inflate(R.layout.item_null, null);
	        	}
        	}

        }
        return convertViews;
    }


    public void showMoreDescription (){
    	// Nothing to toggle before a header with text has been built.
    	if( tvDescription == null) {
    		return;
    	}

    	// Toggles between four lines and no limit; any count other than four, such as the layout's
    	// starting value, goes to four first.
    	if( tvDescription.getMaxLines() == 4) {
    		tvDescription.setMaxLines(Integer.MAX_VALUE);
    	} else {
    		tvDescription.setMaxLines(4);
    	}


    }

 // GROUP ---------------------------------------- //
    @Override
    public int getChildrenCount(int groupPosition) {
    	// Adds one for the header child, so a category with no products still reports one child.
    	int size = productMap.get(categoryNames.get(groupPosition)).size();
        return size + 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categoryNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
    	int size = categoryNames.size();
        return size;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group position doubles as its id.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String categoryName = (String) getGroup(groupPosition);
        // Gets the inflater as a system service, unlike getChildView, and again inflates a new
        // view on every call.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        convertView = layoutInflater.inflate(R.layout.item_menu, null);

        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        tvName.setTypeface(null,Typeface.BOLD);
        tvName.setText(categoryName);

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        LinearLayout lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
        // The arrow and background follow the expansion state; the list asks for this view again
        // when a group is toggled.
        if (isExpanded) {
        	imgIcon.setImageResource(R.drawable.icon_up);
        	lnContainer.setBackgroundColor(Color.parseColor("#dbe1e2"));
        }else {
        	imgIcon.setImageResource(R.drawable.icon_down);
        	lnContainer.setBackgroundColor(Color.parseColor("#e3eaec"));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Declares ids stable; the ids returned are plain positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Every child, the header included, reports itself as selectable.
        return true;
    }
}
