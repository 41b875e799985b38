package evnelia.com.evnelia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the chosen language in CommonPrefs "Language" and applies it to a context's configuration.
 */
public class LocaleManager {
    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = context.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns a context configured with the stored language; no stored language leaves it as is.
     */
    public Context setLocale(Context context) {
        return updateResources(context, prefs.getString("Language", ""));
    }

    public Context setNewLocale(Context context, String language) {
        // apply() writes the preference asynchronously. The returned context already uses the new
        // language.
        prefs.edit().putString("Language", language).apply();
        return updateResources(context, language);
    }

    private Context updateResources(Context context, String language) {
        // The stored default is "", which means no language was chosen. The context is returned
        // unchanged and the default Locale is left untouched.
        if (language.isEmpty()) return context;

        // language is used as a bare language code, with no country part.
        Locale locale = new Locale(language);
        // Also changes the process-wide default Locale, which affects any formatting done without
        // an explicit locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // Also updates the given context's own resources, as some callers ignore the result.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
