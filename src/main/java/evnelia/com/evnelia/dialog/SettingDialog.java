/*
 * Lets the user choose the app language from a list of locales with radio buttons. On opening, it
 * reads the saved language from the "CommonPrefs" preferences and preselects the matching locale,
 * otherwise the position passed in. Confirming finds the checked visible row, stores its language
 * and country on the activity and, if the language differs from the saved one, applies the new
 * locale, restarts the activity with its own intent and saves the choice; an unchanged language
 * just closes the dialog. The inner adapter keeps one radio button checked by tracking the last
 * one checked.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.LanguageLocale;
import com.ordertiger.R;

import java.util.Collection;
import java.util.Locale;

import evnelia.com.evnelia.MainApplication;
import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class SettingDialog extends DialogFragment implements View.OnClickListener {

    private TextView tvYes, tvNo;
    /**
     * Iteration order defines row positions; each lookup indexes toArray() by position.
     */
    private Collection<LanguageLocale> languageLocales;
    /**
     * Row checked when the list first shows; onCreateView replaces it when a saved language
     * matches.
     */
    private int positionSelect;
    private ListView listView;
    private ProgressDialog mProgressBar;

    private MainActivity activity;

    /**
     * The language saved when the dialog opened, compared in onClick to decide whether to restart.
     */
    String language = "";

    public SettingDialog() {

    }

    public SettingDialog(Collection<LanguageLocale> languageLocales, int positionSelect) {
        this.languageLocales = languageLocales;
        this.positionSelect = positionSelect;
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

    public String loadLanguage() {
        SharedPreferences prefs = activity.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        // Falls back to the R.string.language resource when no language has been saved.
        String language = prefs.getString("Language", getString(R.string.language));
        return language;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window settings are applied before the layout is inflated, with no title and a
        // transparent full-screen background.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        activity = (MainActivity) getActivity();

        language = loadLanguage();

        // Case-insensitive match, so a saved "EN" selects the locale "en"; with no match the
        // constructor's position stays.
        for (int i = 0; i < languageLocales.size(); i++) {
            if (((LanguageLocale) languageLocales.toArray()[i]).getLanguage().toLowerCase().equals(language.toLowerCase())) {
                positionSelect = i;
                break;
            }
        }

        View view = inflater.inflate(R.layout.dialog_setting, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);
        SettingAdapter adapter = new SettingAdapter();
        listView.setAdapter(adapter);

        tvYes = (TextView) view.findViewById(R.id.tv_yes);
        tvNo = (TextView) view.findViewById(R.id.tv_no);

        tvYes.setOnClickListener(this);
        tvNo.setOnClickListener(this);

        Util.setListViewHeightBasedOnItems(listView);


        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == tvNo) {
            dismiss();
        } else if (v == tvYes) {
            RadioButton rb = (RadioButton) listView.findViewById(R.id.radio);
            // The child index i is used as the position into languageLocales.
            for (int i = 0; i < listView.getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) listView.getChildAt(i).findViewById(R.id.radio);
                if (radioButton.isChecked()) {
                    LanguageLocale languageLocale = ((LanguageLocale) languageLocales.toArray()[i]);

                    // Language and country join with an underscore, such as "fr" and "FR" giving
                    // "fr_FR".
                    activity.languageCountry = languageLocale.getLanguage() + "_" + languageLocale.getCountry();

                    String language = languageLocale.getLanguage();
                    // Only a change of language restarts the activity; choosing the current one
                    // just closes the dialog.
                    if (!this.language.toLowerCase().equals(language.toLowerCase())) {

                        updateLanguage(activity, languageLocale.getLanguage());
                    } else {
                        dismiss();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets the locale through the application's locale manager, finishes the activity and starts
     * it again with the same intent, then saves the choice.
     */
    public void updateLanguage(Context ctx, String lang) {
        MainApplication.localeManager.setNewLocale(activity, lang);

        Intent refresh = activity.getIntent();
        getActivity().finish();

        startActivity(refresh);

        saveLocale(lang);

    }

    /**
     * Writes the choice to "CommonPrefs" and also writes languageCountry to the default
     * preferences.
     */
    public void saveLocale(String lang) {
        SharedPreferences preferences = activity.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("Language", lang);
        editor.putString("languageCountry", activity.languageCountry);
        editor.apply();

        SharedPreferences preferences1 = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor1 = preferences1.edit();
        editor1.putString("languageCountry", activity.languageCountry);

        editor1.apply();
    }

    /**
     * Builds one row per locale and keeps a single radio button checked across rows.
     */
    public class SettingAdapter extends BaseAdapter {

        class ViewHolder {

            TextView tvName;

            LinearLayout lnContainer;

            RadioButton radio;
        }

        /**
         * mSelectedRB is the button checked last; mSelectedPosition is -1 until a row is tapped.
         */
        private RadioButton mSelectedRB;
        private int mSelectedPosition = -1;


        @Override
        public int getCount() {
            return languageLocales == null ? 0 : languageLocales.size();
        }

        @Override
        public LanguageLocale getItem(int position) {
            return (LanguageLocale) languageLocales.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view = convertView;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.item_setting, parent, false);

                viewHolder.tvName = (TextView) view.findViewById(R.id.tv_name);

                viewHolder.lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
                viewHolder.radio = (RadioButton) view.findViewById(R.id.radio);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The preselected row is checked and becomes the button the next tap will uncheck.
            if (position == positionSelect) {
                viewHolder.radio.setChecked(true);
                mSelectedRB = viewHolder.radio;
            }

            // Shows each language in its own tongue, so Locale("de") shows "Deutsch".
            Locale locale = new Locale(getItem(position).getLanguage());

            viewHolder.tvName.setText(locale.getDisplayLanguage(locale));

            viewHolder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a different row unchecks the earlier button before this one is
                    // recorded.
                    if (position != mSelectedPosition && mSelectedRB != null) {
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position;
                    mSelectedRB = (RadioButton) v;
                }
            });

            viewHolder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row acts as a tap on its radio button.
                    viewHolder.radio.performClick();
                }
            });

            // Recycled views are reset: a row is checked only if it was tapped last or is the
            // preselected row.
            if (mSelectedPosition != position && position != positionSelect) {
                viewHolder.radio.setChecked(false);
            } else {
                viewHolder.radio.setChecked(true);
                if (mSelectedRB != null && viewHolder.radio != mSelectedRB) {
                    mSelectedRB = viewHolder.radio;
                }
            }
            return view;
        }
    }
}
