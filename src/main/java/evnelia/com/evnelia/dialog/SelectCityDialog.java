/*
 * Shows a full-screen, searchable list of the cities for the configured country and company,
 * loaded from a remote service on a background task. The list starts from the cities cached on
 * MainActivity, and a successful fetch replaces the dialog's lists and that cache. Search text
 * drives a filter over filteredData, the unfiltered source, and each result replaces cities, the
 * collection the adapter shows. A tapped city goes to ChooseCityAreaListener when isNewAddress is
 * set, and otherwise to MainActivity.setCity; then the dialog closes itself.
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

import com.selnenix.core.model.City;
import com.selnenix.core.service.api.v1.CityService;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseCityAreaListener;
import evnelia.com.evnelia.util.CheckConnectInternet;
import com.selnenix.evnelia.util.Constants;

public class SelectCityDialog  extends DialogFragment implements View.OnClickListener {
    private ListView listView  ;
    private FrameLayout frTitle;
    private SelectCityAdapter adapter;
    private MainActivity activity;
    /**
     * The collection the adapter displays. It is replaced by every filter result and may be null
     * when the activity has no cache.
     */
    private Collection<City> cities = new LinkedList<>();
    /**
     * The full city list that each search runs against. Filtering never changes it; only
     * onCreateView and setListCity assign it.
     */
    private Collection<City> filteredData = new LinkedList<>();
    private EditText edtSearch;
    private ImageView imgBack;
    private RelativeLayout layoutLoading;
    private int positionSelect;
    private CheckConnectInternet checkConnectInternet;

    /**
     * Chooses where a tapped city is sent; false sends it to MainActivity.setCity.
     */
    boolean isNewAddress = false ;

    public SelectCityDialog() {

    }

    /**
     * isNewAddress is held only in a field, so a fragment recreated through the no-argument
     * constructor falls back to false.
     */
    @SuppressLint("ValidFragment")
    public SelectCityDialog(boolean  isNewAddress ) {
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
        // These window calls precede the view being returned, since requestWindowFeature has to
        // run before the dialog's content is set.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        // The host must be MainActivity, or the cast throws. Its cities field is read here and
        // written back in setListCity.
        activity = (MainActivity) getActivity();
        // A null cache leaves cities null, which getCount reports as 0. filteredData is only
        // reassigned when the cache exists, so searching never iterates over null.
        cities  = activity.cities;
        if (activity.cities != null) {
            filteredData = activity.cities;
        }
        final View view = inflater.inflate(R.layout.dialog_select_city_area, container, false);
        frTitle = (FrameLayout) view.findViewById(com.onesignal.R.id.title);
        listView =   view.findViewById(R.id.list_view);
        adapter  = new SelectCityAdapter();
        listView.setAdapter(adapter);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
        edtSearch = (EditText) view.findViewById(R.id.edt_search);
        checkConnectInternet = new CheckConnectInternet(activity);
        // When the check fails, the cached cities, if any, remain visible and unrefreshed, because
        // the list is only hidden inside getCity.
        if (checkConnectInternet.checkMobileInternetConnect()) {
            getCity();
        }  else {
            Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
            layoutLoading.setVisibility(View.GONE);
        }
        evenSearch();
        imgBack.setOnClickListener(this);
        return view;
    }

    private void evenSearch() {

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A new Filter is built per text change. Android runs its performFiltering on a
                // worker thread and its publishResults on the UI thread.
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
    private void getCity (){
        // The list is made visible again only in setListCity, so it stays hidden after an empty or
        // failed fetch.
        listView.setVisibility(View.INVISIBLE);
        final CityService cityService = new CityService();
        cityService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<City>>() {
            @Override
            protected Collection<City> doInBackground(Void... voids) {
                try {
                    // Runs on the background thread. Any thrown exception is printed and becomes
                    // null, and onPostExecute reports that with the same toast as an empty result.
                    return cityService.getCitiesFromCountryAndCompany(Constants.COUNTRY_ID, Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<City> response) {
                // On the UI thread, the list is replaced only when at least one city came back.
                // Both failure cases just show the toast and clear the loading view.
                if(response != null ) {
                    if (response.size() > 0) {
                        layoutLoading.setVisibility(View.GONE);
                        setListCity(response);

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
     * Stores the list in three places: the search source, the displayed collection and
     * MainActivity's cache, which later dialogs start from.
     */
    private void setListCity (Collection<City> cityList){
        filteredData = cityList ;
        cities  = cityList;
        activity.cities  = cityList;
        adapter.notifyDataSetChanged();
        listView.setVisibility(ListView.VISIBLE);
    }

    private class SelectCityAdapter extends BaseAdapter implements Filterable {
        private int mSelectedPosition = -1;
        private RadioButton mSelectedRB;

        public SelectCityAdapter(){
        }
        @Override
        public int getCount() {
            return cities == null ? 0 : cities.size();
        }

        @Override
        public City getItem(int position) {
            // Builds a fresh array from cities on each call. position refers to the currently
            // filtered list.
            return (City) cities.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            class ViewHolder {
                TextView tvCityName ;
                LinearLayout lnContainer;
            }

            final ViewHolder holder ;

            // The click handler indexes cities with this captured position at tap time, not at
            // bind time.
            final int position_ = position;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(activity);
                convertView = inflater.inflate(R.layout.item_city_area,parent,false);
                holder.lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
                holder.tvCityName = (TextView) convertView.findViewById(R.id.tv_city_area_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (cities.size() > 0) {
                City item = getItem(position);
                // Code 2 shows getName2, code 3 shows getName3, and every other value falls back
                // to getName1.
                if (activity.intLanguage == 2){
                    holder.tvCityName.setText(item.getName2());
                } else if (activity.intLanguage == 3){
                    holder.tvCityName.setText(item.getName3());
                } else
                    holder.tvCityName.setText(item.getName1());
            }
            holder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (position_ != mSelectedPosition && mSelectedRB != null) {
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position_;
                    City location = (City) cities.toArray()[position_];
                    // Either branch is followed by dismiss, so one tap ends the dialog.
                    if (isNewAddress){
                        ChooseCityAreaListener.getIntance().chooseAddress(location);
                    }else
                        activity.setCity(location);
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
                    // Assigning a new list instead of editing cities keeps filteredData whole, so
                    // a shorter query brings back cities that were filtered out before.
                    cities = (Collection<City>) results.values;
                    notifyDataSetChanged();
                }
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    Collection<City> FilteredArrList = new LinkedList<>();
                    // Names and the query both have all whitespace stripped. An empty query keeps
                    // every city.
                    final String filterPattern = constraint.toString().replaceAll("\\s+", "").toLowerCase();
                    // Each pass converts filteredData to an array again. With language 1 the query
                    // "San J" becomes "sanj": "San Jose" becomes "sanjose" and passes, while
                    // "Santa Ana" becomes "santaana" and is excluded.
                    for ( int i  = 0 ; i < filteredData.size() ; i ++ ){
                        City city = (City)filteredData.toArray()[i];
                        city.getCity();
                        String text ;
                        if (activity.intLanguage == 2){
                            text  = city.getName2().replaceAll("\\s+", "").toLowerCase();
                        } else if (activity.intLanguage == 3  ){
                            text  = city.getName3().replaceAll("\\s+", "").toLowerCase();
                        }
                        else {
                            text  = city.getName1().replaceAll("\\s+", "").toLowerCase();
                        }
                        if (text.contains(filterPattern.toString())) {
                            FilteredArrList.add(city);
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
