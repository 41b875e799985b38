/*
 * Applies a saved or default language to the whole app. attachBaseContext creates the shared
 * LocaleManager and wraps the base context with its locale. onCreate then reads the "Language"
 * entry from the "CommonPrefs" preferences and passes it to changeLang, and onConfigurationChanged
 * reapplies the locale. Activities read the static localeManager, so it has to be set here before
 * any of them attach.
 */
package evnelia.com.evnelia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.ordertiger.R;

import evnelia.com.evnelia.util.LocaleManager;

public class MainApplication extends Application {

    private final String TAG= "Application";
    public static LocaleManager localeManager;

    @Override
    protected void attachBaseContext(Context base) {
        // Created before super.attachBaseContext because the wrapped context it returns is what
        // gets attached.
        localeManager = new LocaleManager(base);
        super.attachBaseContext(localeManager.setLocale(base));
        Log.d(TAG, "attachBaseContext");

        // Runs after super.attachBaseContext, so the application already has a base context to
        // install from.
        MultiDex.install(this);
    }

    public void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
        // Falls back to the language string resource when no language has been saved yet.
        String language = prefs.getString("Language", getString(R.string.language));
        changeLang(language);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        loadLocale();

        Log.i("demo", "application oncreate");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        localeManager.setLocale(this);
        Log.d(TAG, "onConfigurationChanged: "+newConfig.locale.getLanguage());
    }

    public void loadLocaleLanguage(String languageDefault) {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
        // Same as loadLocale, except that the caller supplies the fallback instead of the resource
        // string.
        String language = prefs.getString("Language", languageDefault);
        changeLang(language);
    }

    public void changeLang(String lang) {
        // An empty language leaves the current locale as it is.
        if (lang.equalsIgnoreCase("")) return;

        localeManager.setNewLocale(this, lang);
    }

}
