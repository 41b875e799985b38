/*
 * Fills a two-level expandable list whose groups are names from categoryNames and whose children
 * are the categories mapped to each name in categoryMap. Each group has one extra leading child.
 * Position 0 shows the description of the menu at the same position in menus, and positions 1
 * onward show categories with an image, name, description and a disclosure arrow. Language is
 * chosen by comparing the activity's languageCountry with the second and third languages of the
 * menu field, falling back to the first. showMoreDescription toggles the line limit of the header
 * built most recently.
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
import android.widget.TextView;

import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;

public class ExpandableListStoresAdapter extends BaseExpandableListAdapter {


	private List<String> categoryNames;
    private Activity context;
    private Map<String, Collection<Category>> categoryMap;
    /**
     * Read in step with categoryNames: group N's header shows the Nth menu this collection yields.
     */
    private Collection<Menu> menus;
    private Collection<OrderItem> orderItems;
    private MainActivity activity;
    /**
     * Supplies the language codes for every comparison; the menu shown in a header comes from
     * menus instead.
     */
    private Menu menu;
    private Company company;
    /**
     * The last header description view built; null until a header with text exists.
     */
    private TextView tvDescription;

    public ExpandableListStoresAdapter(Activity context, List<String> categoryNames, Map<String, Collection<Category>> categoryMap, Company company, Collection<OrderItem> orderItems, Collection<Menu> menus, Menu menu, MainActivity activity) {
    	this.context = context;
        this.categoryMap = categoryMap;
        this.categoryNames = categoryNames;
        this.company = company;
        this.orderItems =orderItems;
        this.menus = menus;
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the group's whole category collection for every childPosition.
        return categoryMap.get(categoryNames.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getLayoutInflater();
        View convertViews = null;
        // Position 0 is the menu header; category k is at childPosition k + 1.
        if( childPosition != 0) {
        	convertViews = layoutInflater.inflate(R.layout.item_product, null);
            ImageView  imgProduct = (ImageView) convertViews.findViewById(R.id.img_product);
            ImageView  imgDisclosure = (ImageView) convertViews.findViewById(R.id.img_disclosure);
            TextView tvName = (TextView) convertViews.findViewById(R.id.tv_name);
            TextView tvPrice = (TextView) convertViews.findViewById(R.id.tv_price);
            TextView tvProductDescription = (TextView) convertViews.findViewById(R.id.tv_description);
            TextView tvQuantity = (TextView) convertViews.findViewById(R.id.tv_quantity);

            // Reuses the product row layout and also turns on the disclosure arrow for each
            // category row.
            imgDisclosure.setVisibility(View.VISIBLE);
            // E.g. with two categories the children are the header, 1 and 2; childPosition 2 reads
            // array index 1.
            Category category = (Category) categoryMap.get(categoryNames.get(groupPosition)).toArray()[childPosition -1];

            	if( category.getCategoryUrl() != null  ) {
                	String categoryUrl = category.getCategoryUrl();
                	// Empty URLs, like null ones, hide the image instead of showing the
                	// placeholder.
                	if( !categoryUrl.isEmpty()  && categoryUrl.length() > 0) {
		            	Picasso.with(context)
		            		.load(categoryUrl)
		            		.placeholder(R.drawable.no_image)
		            		.error(R.drawable.no_image)
		            		.into(imgProduct);
                	} else {
                		imgProduct.setVisibility(View.GONE);
                	}
                } else {
                	imgProduct.setVisibility(View.GONE);
                }

                // The second language is checked before the third; any other code uses the first
                // name.
                if( activity.languageCountry.equals(this.menu.getLanguage2()) ) {
    				tvName.setText(category.getName2());
    			}else if( activity.languageCountry.equals(this.menu.getLanguage3()) ) {
    				tvName.setText(category.getName3());
    			}else {
    				tvName.setText(category.getName1());
    			}

                // The chosen description is hidden when null or empty.
                if( activity.languageCountry.equals(this.menu.getLanguage2()) ) {
                	if( category.getDescription2() != null) {
                		if( !category.getDescription2().equals("")) {
                			tvProductDescription.setVisibility(View.VISIBLE);
                			tvProductDescription.setText(category.getDescription2());
                		} else {
                			tvProductDescription.setVisibility(View.GONE);
                		}
                	}else {
            			//HIDE description
            			tvProductDescription.setVisibility(View.GONE);
            		}

    			}else if( activity.languageCountry.equals(this.menu.getLanguage3())) {
    				if( category.getDescription3() != null) {
                		if( !category.getDescription3().equals("")) {
                			tvProductDescription.setVisibility(View.VISIBLE);
                			tvProductDescription.setText(category.getDescription3());
                		} else {
                			tvProductDescription.setVisibility(View.GONE);
                		}
                	}else {
            			//HIDE description
            			tvProductDescription.setVisibility(View.GONE);
            		}
    			}else {
    				// The default language reads getDescription, not a numbered getter.
    				if( category.getDescription() != null) {
                		if( !category.getDescription().equals("")) {
                			tvProductDescription.setVisibility(View.VISIBLE);
                			tvProductDescription.setText(category.getDescription());
                		} else {
                			tvProductDescription.setVisibility(View.GONE);
                		}
                	}else {
            			//HIDE description
            			tvProductDescription.setVisibility(View.GONE);
            		}
    			}
        } else {

        	// This local shadows the menu field, so the language checks below must go through
        	// this.menu.
        	Menu menu = (Menu) menus.toArray()[groupPosition];
        	if( activity.languageCountry.equals(this.menu.getLanguage2()) ) {
        		if( menu.getDescription2() != null && menu.getDescription2().length() > 0) {
	        		convertViews = layoutInflater.inflate(R.layout.item_description_cagetory, null);
		        	// Kept so showMoreDescription can expand or collapse it.
		        	tvDescription = (TextView) convertViews.findViewById(R.id.tv_description);
		        	tvDescription.setText(menu.getDescription2());
	        	} else {
	        		// The empty layout keeps a view at position 0 when the menu has no description
	        		// text.
	        		convertViews = layoutInflater.inflate(R.layout.item_null, null);
	        	}
        	} else if( activity.languageCountry.equals(this.menu.getLanguage3()) ) {
        		if( menu.getDescription3() != null && menu.getDescription3().length() > 0) {
	        		convertViews = layoutInflater.inflate(R.layout.item_description_cagetory, null);
		        	tvDescription = (TextView) convertViews.findViewById(R.id.tv_description);
		        	tvDescription.setText(menu.getDescription3());
	        	} else {
	        		convertViews = layoutInflater.inflate(R.layout.item_null, null);
	        	}
        	} else {
        		if( menu.getDescription() != null && menu.getDescription().length() > 0) {
	        		convertViews = layoutInflater.inflate(R.layout.item_description_cagetory, null);
		        	tvDescription = (TextView) convertViews.findViewById(R.id.tv_description);
		        	tvDescription.setText(menu.getDescription());
	        	} else {
	        		convertViews = layoutInflater.inflate(R.layout.item_null, null);
	        	}
        	}

        }
        return convertViews;
    }


    public void showMoreDescription (){
    	if( tvDescription == null) {
    		return;
    	}

    	// Switches between four lines and no limit; any other current count becomes four.
    	if( tvDescription.getMaxLines() == 4) {
    		tvDescription.setMaxLines(Integer.MAX_VALUE);
    	} else {
    		tvDescription.setMaxLines(4);
    	}


    }

 // GROUP ---------------------------------------- //
    @Override
    public int getChildrenCount(int groupPosition) {
    	// One more than the group's categories, for the header; a group with no categories still
    	// has its header.
    	int size = categoryMap.get(categoryNames.get(groupPosition)).size();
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
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group title is the name from categoryNames as given, with no language lookup.
        String categoryName = (String) getGroup(groupPosition);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call; convertView is replaced rather than reused.
        convertView = layoutInflater.inflate(R.layout.item_menu, null);

        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        tvName.setTypeface(null,Typeface.BOLD);
        tvName.setText(categoryName);

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        LinearLayout lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
        // While expanded the arrow points up and the container takes a different background.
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
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }
}
