/*
 * Asks the system ConnectivityManager, through the stored Context, whether the active network is
 * connected.
 */
package evnelia.com.evnelia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnectInternet {
    private final Context context;

    public CheckConnectInternet(Context context) {
        this.context = context;
    }

    /**
     * True when any network (mobile or Wi-Fi) is connected.
     */
    public boolean checkMobileInternetConnect() {
        // Looked up on each call rather than cached.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and so false.
        return info != null && info.isConnected();
    }
}
