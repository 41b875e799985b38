/*
 * Sends a chosen map location to every live MainActivity from MainActivity.getInstances(), asking
 * each one to open order collection at that LatLng. The relay is one lazily created instance
 * obtained from getIntance().
 */
package evnelia.com.evnelia.listener;

import com.google.android.gms.maps.model.LatLng;

import evnelia.com.evnelia.activity.MainActivity;

public class OrderCollectionListener {
    private static OrderCollectionListener instance;

    private OrderCollectionListener() {
        this.instance = this;
    }

    public static OrderCollectionListener getIntance() {
        if (instance == null)
            instance = new OrderCollectionListener();

        return instance;
    }

    public void openSelectStore(LatLng latLng) {
        for (MainActivity mainActivity : MainActivity.getInstances()) {
            mainActivity.openOrderCollection(latLng);
        }
    }

}
