/*
 * Passes a picked City or Area to every dialog returned by AddNewAddressDialog.getInstances and
 * EditAddressDialog.getInstances, through the one instance getIntance creates on first use.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;

import evnelia.com.evnelia.dialog.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.EditAddressDialog;

/**
 * Single shared relay that hands the city or area picked for an address to every open address
 * form.
 */
public class ChooseCityAreaListener {
    private static ChooseCityAreaListener instance;

    /**
     * Private, so instances come only from getIntance.
     */
    private ChooseCityAreaListener() {
        this.instance = this;
    }

    public static ChooseCityAreaListener getIntance() {
        if (instance == null)
            instance = new ChooseCityAreaListener();

        return instance;
    }

    /**
     * Overloaded by argument type: a City reaches each dialog's setCity, new-address dialogs
     * first, then edit dialogs.
     */
    public void chooseAddress(City city) {
        for (AddNewAddressDialog dialog : AddNewAddressDialog.getInstances()) {
            dialog.setCity(city);
        }

        for (EditAddressDialog dialog : EditAddressDialog.getInstances()) {
            dialog.setCity(city);
        }
    }

    /**
     * An Area follows the same path through setArea.
     */
    public void chooseAddress(Area area) {
        for (AddNewAddressDialog dialog : AddNewAddressDialog.getInstances()) {
            dialog.setArea(area);
        }

        for (EditAddressDialog dialog : EditAddressDialog.getInstances()) {
            dialog.setArea(area);
        }
    }
}
