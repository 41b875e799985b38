/*
 * Uses one lazily created instance from getIntance() to make every DeliveryAddressDialog from
 * DeliveryAddressDialog.getInstances() reload its address list through findAddressList after an
 * address edit.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.dialog.DeliveryAddressDialog;

public class EditAddressListener {
    private static EditAddressListener instance;

    private EditAddressListener() {
        this.instance = this;
    }

    public static EditAddressListener getIntance() {
        if (instance == null)
            instance = new EditAddressListener();

        return instance;
    }

    public void editAddress() {
        for (DeliveryAddressDialog dialog : DeliveryAddressDialog.getInstances()) {
            dialog.findAddressList();
        }
    }
}
