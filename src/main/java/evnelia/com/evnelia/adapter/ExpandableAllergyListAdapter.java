/*
 * Shows allergies in an expandable list. Each group is a category name from categoryNames, and its
 * children are the Allergy entries stored in allergyMap under that name. A child row shows an icon
 * loaded with Picasso, a name and an optional description. The text comes from one of three
 * language slots, chosen by comparing the activity's languageCountry with the menu's second and
 * third languages, with slot 1 as the fallback. A group row shows its name in bold, with an up or
 * down arrow and a background tint that match its expanded state. Both row types are inflated anew
 * on every call rather than reusing convertView.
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

import com.selnenix.core.model.Allergy;
import com.selnenix.core.model.Menu;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;

public class ExpandableAllergyListAdapter extends BaseExpandableListAdapter {
    private Activity context;
    private Map<String, Collection<Allergy>> allergyMap;
    /**
     * Sets the group order. Every name must have an entry in allergyMap, or getChildrenCount and
     * getChildView dereference null.
     */
    private List<String> categoryNames;
    /**
     * Supplies the second and third language codes used to pick which name and description to
     * show.
     */
    private Menu menu;
    private MainActivity activity;

    public ExpandableAllergyListAdapter(Activity context, List<String> names, Map<String, Collection<Allergy>> menuMap, Menu menus, MainActivity activity) {
        this.context = context;
        this.allergyMap = menuMap;
        this.categoryNames = names;
        this.menu = menus;
        this.activity = activity;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return allergyMap.get(categoryNames.get(groupPosition));
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
       convertView = inflater.inflate(R.layout.item_allergy,
               null);

        ImageView iconView = (ImageView) convertView.findViewById(R.id.img_icon);
        TextView titleView = (TextView) convertView.findViewById(R.id.tv_name);
        TextView descriptionView = (TextView) convertView.findViewById(R.id.tv_description);
        // The child is picked by index from the map's collection in its iteration order, copied to
        // an array; childPosition must be below that collection's size.
        Allergy allergies = allergyMap.get(categoryNames.get(groupPosition)).toArray(new Allergy[allergyMap.get(categoryNames.get(groupPosition)).size()])[childPosition];

        // The icon is hidden when the URL is null or empty. Otherwise Picasso shows no_image while
        // the image loads and if the load fails.
        if(allergies.getFoodAllergyIconPhotoUrl()!=null){
            if(!allergies.getFoodAllergyIconPhotoUrl().isEmpty() && allergies.getFoodAllergyIconPhotoUrl().length()>0){
                Picasso.with(context).load(allergies.getFoodAllergyIconPhotoUrl()).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(iconView);
            }else {
                iconView.setVisibility(View.GONE);
            }
        }else {
            iconView.setVisibility(View.GONE);
        }

        // Language 2 is tested before language 3, so if languageCountry equals both, slot 2 wins.
        // If it equals neither, slot 1 is used.
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            titleView.setText(allergies.getName2());
        } else if(activity.languageCountry.equals(menu.getLanguage3())){
            titleView.setText(allergies.getName3());
        }
        else {
            titleView.setText(allergies.getName1());
        }
        // The description follows the same language choice as the title, and is hidden when that
        // slot's text is null or empty.
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            if(allergies.getDescription2()!=null){
                if(!allergies.getDescription2().equals("")){
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(allergies.getDescription2());
                }else {
                    descriptionView.setVisibility(View.GONE);
                }
            }
            else {
                descriptionView.setVisibility(View.GONE);
            }
        }   else if(activity.languageCountry.equals(menu.getLanguage3())){
            if(allergies.getDescription3()!=null){
                if(!allergies.getDescription3().equals("")){
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(allergies.getDescription3());
                }else{
                    descriptionView.setVisibility(View.GONE);
                }
            }
            else {
                descriptionView.setVisibility(View.GONE);
            }
        }
        else {
            if(allergies.getDescription1()!=null){
                if(!allergies.getDescription1().equals("")){
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(allergies.getDescription1());
                }else {
                    descriptionView.setVisibility(View.GONE);
                }
            }
            else {
                descriptionView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the collection mapped to this group's category name.
        return allergyMap.get(categoryNames.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return categoryNames.get(groupPosition);
    }

    public int getGroupCount() {
        return categoryNames.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressWarnings("static-access")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // The suppression covers reading the static LAYOUT_INFLATER_SERVICE constant through the
        // context instance.
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.item_menu, null);

        TextView header = (TextView) convertView.findViewById(R.id.tv_name);
        header.setTypeface(null, Typeface.BOLD);
        header.setText(headerTitle);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.img_icon);
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ln_container);
        // Expanded and collapsed groups differ in both the arrow drawable and the container's
        // background tint.
        if (isExpanded) {
            iconView.setImageResource(R.drawable.icon_up);
            linearLayout.setBackgroundColor(Color.parseColor("#dbe1e2"));
        } else {
            iconView.setImageResource(R.drawable.icon_down);
            linearLayout.setBackgroundColor(Color.parseColor("#e3eaec"));
        }
        return convertView;
    }

    public boolean hasStableIds() {
        // Group ids are group positions and child ids are child positions, so a child id is unique
        // only within its group.
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
