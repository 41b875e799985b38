/*
 * Acts as its own LocationListener: the constructor fills location from cached fixes, and
 * onLocationChanged later replaces it with any fresh fix delivered on the main looper.
 * canGetLocation guards the coordinate getters, which read location directly, and
 * showSettingsAlert offers the system location settings.
 */
package evnelia.com.evnelia.fcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.ordertiger.R;

/**
 * Reads the last known location of the GPS or network provider (GPS first) and asks each enabled
 * provider for one fresh fix, so a later tracker finds a location even when none was cached.
 */
public class GPSTracker implements LocationListener {
    private final Context context;
    /**
     * Null until a cached or fresh fix is found; each onLocationChanged call replaces it.
     */
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first, so its cached fix wins when both have one; the network fix only
        // fills a gap.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Callbacks go to the main looper, so onLocationChanged runs on the main
                    // thread; one update is asked for per enabled provider.
                    locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(provider);
                    }
                }
            } catch (SecurityException e) {
                // No location permission: no location.
            }
        }
    }

    /**
     * May be null.
     */
    public Location getLocation() {
        return location;
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // Throws NullPointerException when there is no fix; check canGetLocation first.
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /**
     * Offers to open the location settings.
     */
    public void showSettingsAlert() {
        // The context must be able to host a dialog window, such as an activity.
        new AlertDialog.Builder(context)
                .setMessage("Your location is not available. Turn on location in settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_cancel), null)
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
