/*
 * Shows a full-screen dialog listing the areas of one city, with a text box that narrows the list
 * as the user types. The areas are fetched from a remote service on a background task.
 * onCreateView first seeds the list from the areas cached on MainActivity, then starts the fetch
 * only if the mobile connection check passes; setListArea stores a successful result both here and
 * back on the activity. The inner adapter keeps two collections: filteredData is the full source
 * that every search scans, and areas is what the list shows, replaced by each filter result.
 * Tapping a row hands the chosen area to ChooseCityAreaListener or to the activity, depending on
 * isNewAddress, and then closes the dialog.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Area;
import com.selnenix.core.service.api.v1.AreaService;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseCityAreaListener;
import evnelia.com.evnelia.util.CheckConnectInternet;
import com.selnenix.evnelia.util.Constants;

public class SelectAreaDialog  extends DialogFragment implements View.OnClickListener {
    private ListView listView  ;
    private FrameLayout frTitle;
    private SelectAreaAdapter adapter;
    private MainActivity activity;
    /**
     * What the list shows. It starts as the activity's cached list and is swapped for each filter
     * result, so it may hold only part of filteredData.
     */
    private Collection<Area> areas = new LinkedList<>();
    /**
     * Unfiltered source scanned by every search. Only onCreateView and setListArea replace it, so
     * filtering never shrinks it.
     */
    private Collection<Area> filteredData = new LinkedList<>();
    private EditText edtSearch;
    private ImageView imgBack;
    private TextView tvTitle;
    private RelativeLayout layoutLoading;
    private int positionSelect;
    private int cityId;
    private CheckConnectInternet checkConnectInternet;
    /**
     * When true, a tap reports the area through ChooseCityAreaListener; when false, it goes to
     * MainActivity.setArea.
     */
    private boolean isNewAddress;
    public SelectAreaDialog() {
    }

    /**
     * Values set here live only in fields, not in fragment arguments, so an instance rebuilt
     * through the no-argument constructor has cityId 0 and isNewAddress false. A null cityId
     * throws NullPointerException when it is unboxed.
     */
    @SuppressLint("ValidFragment")
    public SelectAreaDialog(Integer cityId, boolean  isNewAddress ) {
        this.cityId = cityId;
        this.isNewAddress = isNewAddress;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window setup runs first because requestWindowFeature must be called before the dialog's
        // content is set, and that happens after this method returns.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        // The cast throws ClassCastException if the host is not MainActivity. The dialog reads its
        // cached areas, language code and callbacks from that activity.
        activity = (MainActivity) getActivity();
        // areas may be null here, and getCount then reports 0. filteredData keeps its empty list
        // unless the cache exists, so the filter loop never meets null.
        areas  =activity.areas;
        if (activity.areas != null) {
            filteredData = activity.areas;
        }
        final View view = inflater.inflate(R.layout.dialog_select_city_area, container, false);
        frTitle = (FrameLayout) view.findViewById(com.onesignal.R.id.title);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(activity.getResources().getString(R.string.select_area) );
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
        listView =   view.findViewById(R.id.list_view);
        adapter  = new SelectAreaAdapter();
        listView.setAdapter(adapter);
        edtSearch = (EditText) view.findViewById(R.id.edt_search);
        checkConnectInternet = new CheckConnectInternet(activity);
        // Without a connection no request is made and the list shows only the cached areas.
        // listView stays visible in that case, because only getArea hides it.
        if (checkConnectInternet.checkMobileInternetConnect()) {
            getArea();
        }  else {
            Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
            layoutLoading.setVisibility(View.GONE);
        }

        // The search listener is attached even when nothing was loaded; filtering then works over
        // filteredData, the cached list until setListArea runs.
        evenSearch();
        imgBack.setOnClickListener(this);
        return view;
    }
    private void evenSearch() {
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // getFilter builds a new Filter on each keystroke. Android runs its
                // performFiltering off the UI thread and its publishResults back on the UI thread.
                adapter.getFilter().filter(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }
    @Override
    public void onClick(View view) {
        if (view == imgBack){
            dismiss();
        } }
    private void getArea (){
        // The list stays hidden until setListArea shows it. On an empty or failed response it
        // remains hidden, and only the loading view is removed.
        listView.setVisibility(View.INVISIBLE);
        final AreaService areaService = new AreaService();
        areaService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Area>>() {
            @Override
            protected Collection<Area> doInBackground(Void... voids) {
                try {
                    // This runs on the AsyncTask worker thread. Any exception, such as a network
                    // failure, is printed and turned into null, which onPostExecute treats the
                    // same way as an empty list.
                    return areaService.getAreasFromCompanyAndCity(Constants.COMPANY_ID,cityId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Area> response) {
                // This runs on the UI thread. A null or empty result shows a toast and removes the
                // loading view; only a non-empty result replaces the list.
                if(response != null ) {
                    if (response.size() > 0) {
                        setListArea(response);
                        layoutLoading.setVisibility(View.GONE);

                    } else {
                        Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                        layoutLoading.setVisibility(View.GONE);
                    }
                }else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                    layoutLoading.setVisibility(View.GONE);
                }
            }
        }.execute();

    }
    /**
     * The fetched list goes into filteredData, areas and the activity's cache, so a later dialog
     * opens with it already present and each search starts from the full list.
     */
    private void setListArea (Collection<Area> areaList){
        filteredData = areaList ;
        areas  = areaList;
        activity.areas  = areaList;
        adapter.notifyDataSetChanged();
        listView.setVisibility(ListView.VISIBLE);
    }

    private class SelectAreaAdapter extends BaseAdapter implements Filterable {
        private int mSelectedPosition = -1;
        private RadioButton mSelectedRB;

        public SelectAreaAdapter(){
        }
        @Override
        public int getCount() {
            return areas == null ? 0 : areas.size();
        }

        @Override
        public Area getItem(int position) {
            // Each call copies areas into a new array, so a lookup costs time in proportion to the
            // list size. position indexes the current filtered list, not filteredData.
            return (Area) areas.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            class ViewHolder {
                TextView tvAreaName ;
                LinearLayout lnContainer;
            }

            final ViewHolder holder ;

            // The click listener uses this position when the row is tapped and indexes whatever
            // areas holds at that moment.
            final int position_ = position;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(activity);
                convertView = inflater.inflate(R.layout.item_city_area,parent,false);
                holder.lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
                holder.tvAreaName = (TextView) convertView.findViewById(R.id.tv_city_area_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (areas.size() > 0) {
                Area item = getItem(position);
                // Language codes 2 and 3 select getName2 and getName3. Any other value, 0 or 1 for
                // example, shows getName1.
                if (activity.intLanguage == 2){
                    holder.tvAreaName.setText(item.getName2());
                } else if (activity.intLanguage == 3){
                    holder.tvAreaName.setText(item.getName3());
                } else
                    holder.tvAreaName.setText(item.getName1());
            }
            holder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (position_ != mSelectedPosition && mSelectedRB != null) {
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position_;
                    Area location = (Area) areas.toArray()[position_];
                    // Both routes end in dismiss, so each opening of the dialog yields at most one
                    // chosen area.
                    if (isNewAddress ){
                        ChooseCityAreaListener.getIntance().chooseAddress(location);
                    } else
                        activity.setArea(location);
                    dismiss();
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // areas is replaced with the new list rather than edited, which leaves
                    // filteredData intact, so deleting characters widens the results again.
                    areas = (Collection<Area>) results.values;
                    notifyDataSetChanged();
                }
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    Collection<Area> FilteredArrList = new LinkedList<>();
                    // The pattern and the names are both lowercased and have whitespace removed,
                    // so "new york" and "newyork" match alike. An empty query matches every item.
                    final String filterPattern = constraint.toString().replaceAll("\\s+", "").toLowerCase();
                    // The loop scans the full filteredData and calls toArray on every pass. For
                    // example, with language 1 the query "New Y" becomes "newy": "New York"
                    // becomes "newyork" and is kept, while "Newark" becomes "newark" and is
                    // dropped.
                    for ( int i  = 0 ; i < filteredData.size() ; i ++ ){
                        Area area = (Area)filteredData.toArray()[i];
                        area.getArea();
                        String text ;
                        if (activity.intLanguage == 2){
                            text  = area.getName2().replaceAll("\\s+", "").toLowerCase();
                        } else if (activity.intLanguage == 3  ){
                            text  = area.getName3().replaceAll("\\s+", "").toLowerCase();
                        }
                        else {
                            text  = area.getName1().replaceAll("\\s+", "").toLowerCase();
                        }
                        if (text.contains(filterPattern.toString())) {
                            FilteredArrList.add(area);
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                    return results;
                }
            };

        }

    }
}
