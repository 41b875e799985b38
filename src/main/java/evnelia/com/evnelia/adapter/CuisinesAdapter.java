/*
 * Backs a checkable list of cuisine types, and each row shows a translated label and a checkbox.
 * Selection is kept in two places: the selected flag on each CuisineType, and the activity's
 * listPosition collection of row positions. getView resets the flag from listPosition every time a
 * row is bound, and the click handlers update both. The caller's select-all checkbox, ckAll, is
 * unchecked whenever any single row is toggled. Rows are looked up by copying the collection to an
 * array, so a row's position follows the collection's iteration order.
 */
package evnelia.com.evnelia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnenix.core.model.CuisineType;
import com.ordertiger.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;

public class CuisinesAdapter extends BaseAdapter {
    /**
     * Provides the inflater context and the resources for labels, and owns listPosition, the
     * record of selection that outlives row recycling.
     */
    private MainActivity activity;
    /**
     * May be null, in which case getCount reports 0 rows and getView and getItem are never reached
     * through the list.
     */
    private Collection<CuisineType> cuisineTypes;
    /**
     * Select-all box owned by the caller; this adapter only ever unchecks it.
     */
    private CheckBox ckAll;

    public CuisinesAdapter(MainActivity context, Collection<CuisineType> cuisineTypes, CheckBox checkBox) {
        this.activity = context;
        this.cuisineTypes = cuisineTypes;
        this.ckAll = checkBox;
    }

    @Override
    public int getCount() {
        // A null collection is treated as empty rather than failing.
        return cuisineTypes == null ? 0 : cuisineTypes.size();
    }

    @Override
    public CuisineType getItem(int position) {
        // Copies the collection into a new array on each call and indexes it, so a position
        // outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        return cuisineTypes.toArray(new CuisineType[cuisineTypes.size()])[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the collection is reordered;
        // BaseAdapter reports ids as not stable by default.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Kept final so the checkbox listener below acts on the same CuisineType object that this
        // bind displayed.
        final CuisineType cuisineType = cuisineTypes.toArray(new CuisineType[cuisineTypes.size()])[position];
        RowViewHolder viewHolder;
        // A view is inflated only when the list has no recycled row to offer; reused rows get
        // their holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the view, because the list adds it itself.
            convertView = inflater.inflate(R.layout.item_cuisines, parent, false);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewHolder = new RowViewHolder();
            viewHolder.nameView = nameTextView;
            viewHolder.checkBox = checkBox;
            // The tag stores the holder, so later binds of this recycled view skip the
            // findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RowViewHolder) convertView.getTag();
        }
        if (viewHolder != null) {
            // Names are matched exactly and case-sensitively against upper-case keys, and each one
            // maps to a string resource, so the label follows the device's locale. Each test calls
            // getItem again, and so copies the collection again.
            if (getItem(position).getName().equals("CHINESE")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.CHINESE));
            } else if (getItem(position).getName().equals("PIZZA")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.PIZZA));
            } else if (getItem(position).getName().equals("THAI")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.THAI));
            } else if (getItem(position).getName().equals("INDIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.INDIAN));
            } else if (getItem(position).getName().equals("BURGERS")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.BURGERS));
            } else if (getItem(position).getName().equals("MALAYSIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.MALAYSIAN));
            } else if (getItem(position).getName().equals("JAPANESE")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.JAPANESE));
            } else if (getItem(position).getName().equals("LEBANESE")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.LEBANESE));
            } else if (getItem(position).getName().equals("SUSHI")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.SUSHI));
            } else if (getItem(position).getName().equals("PAKISTANI")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.PAKISTANI));
            } else if (getItem(position).getName().equals("AMERICAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.AMERICAN));
            } else if (getItem(position).getName().equals("ITALIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.ITALIAN));
            } else if (getItem(position).getName().equals("MEXICAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.MEXICAN));
            } else if (getItem(position).getName().equals("BAKERY")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.BAKERY));
            } else if (getItem(position).getName().equals("HALAL")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.HALAL));
            } else if (getItem(position).getName().equals("BANGLADESHI")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.BANGLADESHI));
            } else if (getItem(position).getName().equals("FISH&CHIPS")) {
                // A resource name must be a valid identifier, so the key FISH&CHIPS maps to the
                // resource FISH_CHIPS.
                viewHolder.nameView.setText(activity.getResources().getString(R.string.FISH_CHIPS));
            } else if (getItem(position).getName().equals("KEBAB")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.KEBAB));
            } else if (getItem(position).getName().equals("CANTONESE")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.CANTONESE));
            } else if (getItem(position).getName().equals("VEGETERIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.VEGETERIAN));
            } else if (getItem(position).getName().equals("HEALTHY")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.HEALTHY));
            } else if (getItem(position).getName().equals("SANDWICHES")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.SANDWICHES));
            } else if (getItem(position).getName().equals("CHICKEN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.CHICKEN));
            } else if (getItem(position).getName().equals("CURRY")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.CURRY));
            } else if (getItem(position).getName().equals("BREAKFAST")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.BREAKFAST));
            } else if (getItem(position).getName().equals("FROZEN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.FROZEN));
            } else if (getItem(position).getName().equals("LUNCH")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.LUNCH));
            } else if (getItem(position).getName().equals("SALADS")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.SALADS));
            } else if (getItem(position).getName().equals("DOUGHNUTS")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.DOUGHNUTS));
            } else if (getItem(position).getName().equals("BRITISHMEALS")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.BRITISHMEALS));
            } else if (getItem(position).getName().equals("GROCERY")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.GROCERY));
            } else if (getItem(position).getName().equals("COFFEE")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.COFFEE));
            } else if (getItem(position).getName().equals("SWEETS")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.SWEETS));
            } else if (getItem(position).getName().equals("AFRO-CARIBBEAN")) {
                // The hyphen in the key becomes an underscore in the resource name.
                viewHolder.nameView.setText(activity.getResources().getString(R.string.AFRO_CARIBBEAN));
            } else if (getItem(position).getName().equals("MEDITERRANEAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.MEDITERRANEAN));
            } else if (getItem(position).getName().equals("GOURMET")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.GOURMET));
            } else if (getItem(position).getName().equals("BBQ")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.BBQ));
            } else if (getItem(position).getName().equals("FASTFOOD")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.FASTFOOD));
            } else if (getItem(position).getName().equals("STEAKS")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.STEAKS));
            } else if (getItem(position).getName().equals("CONVENIENCE")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.CONVENIENCE));
            } else if (getItem(position).getName().equals("GROCERIES")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.GROCERIES));
            } else if (getItem(position).getName().equals("BUTCHERS")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.BUTCHERS));
            } else if (getItem(position).getName().equals("CAKES")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.CAKES));
            } else if (getItem(position).getName().equals("NEWSAGENTS")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.NEWSAGENTS));
            } else if (getItem(position).getName().equals("VEGAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.VEGAN));
            } else if (getItem(position).getName().equals("INTERNATIONAL")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.INTERNATIONAL));
            } else if (getItem(position).getName().equals("EGYPTIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.EGYPTIAN));
            } else if (getItem(position).getName().equals("AFGHANI")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.AFGHANI));
            } else if (getItem(position).getName().equals("ARABIC")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.ARABIC));
            } else if (getItem(position).getName().equals("ALGERIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.ALGERIAN));
            } else if (getItem(position).getName().equals("ETHIOPIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.ETHIOPIAN));
            }
            else if (getItem(position).getName().equals("BOSNIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.BOSNIAN));
            }
            else if (getItem(position).getName().equals("INDONESIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.INDONESIAN));
            }
            else if (getItem(position).getName().equals("IRAQI")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.IRAQI));
            }
            else if (getItem(position).getName().equals("YEMENI")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.YEMENI));
            }
            else if (getItem(position).getName().equals("LEVANTINE")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.LEVANTINE));
            }
            else if (getItem(position).getName().equals("MOROCCAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.MOROCCAN));
            }
            else if (getItem(position).getName().equals("NIGERIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.NIGERIAN));
            }
            else if (getItem(position).getName().equals("PERSIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.PERSIAN));
            }
            else if (getItem(position).getName().equals("SUDANESE")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.SUDANESE));
            }
            else if (getItem(position).getName().equals("SYRIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.SYRIAN));
            }
            else if (getItem(position).getName().equals("TURKISH")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.TURKISH));
            }
            else if (getItem(position).getName().equals("TUNISIAN")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.TUNISIAN));
            }
            else if (getItem(position).getName().equals("UZBEKI")) {
                viewHolder.nameView.setText(activity.getResources().getString(R.string.UZBEKI));
            }
            else{
                // Any name without a matching key is shown exactly as stored, untranslated.
                viewHolder.nameView.setText(""+getItem(position).getName());
            }

            // Recycled rows would otherwise show the previous row's state, so the model flag is
            // rebuilt from listPosition on every bind. The int position is boxed, and contains
            // compares it by value. For example, if listPosition holds 3, the row at position 3 is
            // checked and every other row is cleared.
            if (activity.listPosition.contains(position)) {
                cuisineType.setSelected(true);
            } else {
                cuisineType.setSelected(false);
            }

            // setChecked does not fire an OnClickListener, so restoring the box here does not run
            // the toggle logic.
            viewHolder.checkBox.setChecked(cuisineType.getSelected());
            // A new listener replaces the old one on each bind, so it always closes over this
            // row's position and cuisineType.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any single toggle, on or off, clears the select-all box. This runs before
                    // the toggle logic below.
                    ckAll.setChecked(false);
                    // v is the checkbox itself, and findViewById on a view returns that view when
                    // its own id matches.
                    CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);

                    // Touch and keyboard or directional-pad clicks both update the model flag
                    // and listPosition.
                    if (cb != null) {
                        // By this point the click has already flipped the checkbox's own state.
                        // The flag is flipped separately, and the two stay in step because the box
                        // was set from the flag at bind time.
                        cuisineType.setSelected(!cuisineType.getSelected());
                        if (cuisineType.getSelected()) {
                            // The guard keeps each position at most once, so the single remove
                            // below is enough to clear it.
                            if (!activity.listPosition.contains(position)){
                                activity.listPosition.add(position);
                            }
                        } else {
                            // remove the stored position value, not the element at that index
                            activity.listPosition.remove(Integer.valueOf(position));
                        }
                    }
                }
            });
        }
        // Copied into a final local so the anonymous listener can capture it.
        final RowViewHolder finalViewHolder = viewHolder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row is forwarded to the checkbox: performClick toggles
                // the box and runs its listener, so row taps and box taps update state the same
                // way.
                finalViewHolder.checkBox.performClick();
                ckAll.setChecked(false);
            }
        });
        return convertView;
    }

    /**
     * Caches the two child views of a row for reuse across binds.
     */
    static class RowViewHolder {
        public TextView nameView;
        public CheckBox checkBox;
    }
}
