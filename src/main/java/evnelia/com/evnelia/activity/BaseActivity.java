/*
 * Base for activities that wraps each new context with the locale from MainApplication's static
 * LocaleManager, so subclasses load resources in the chosen language; the application must have
 * set that manager first.
 */
package evnelia.com.evnelia.activity;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import evnelia.com.evnelia.MainApplication;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = MainApplication.localeManager.setLocale(newBase);
        super.attachBaseContext(context);
        Log.d(TAG, "attachBaseContext");

    }


}
