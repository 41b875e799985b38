package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.dialog.CheckOutDialog;
import evnelia.com.evnelia.dialog.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;

/**
 * Single shared relay that hands a chosen or newly saved address (its index in
 * activity.customer's addresses) to every open checkout, and refreshes open address lists.
 */
public class ChooseAddressListener {
    private static ChooseAddressListener instance;

    private ChooseAddressListener() {
        this.instance = this;
    }

    /**
     * Creates the instance lazily on first call.
     */
    public static ChooseAddressListener getIntance() {
        if (instance == null)
            instance = new ChooseAddressListener();

        return instance;
    }

    /**
     * position indexes the customer's addresses. Both checkout kinds receive it, but open address
     * lists only reload through addAddress, which takes no position. A kind with no open dialogs
     * is skipped.
     */
    public void chooseAddress(int position) {
        for (NewCheckOutDialog dialog : NewCheckOutDialog.getInstances()) {
            dialog.setAddress(position);
        }

        for (CheckOutDialog dialog : CheckOutDialog.getInstances()) {
            dialog.setAddress(position);
        }

        for (DeliveryAddressDialog dialog : DeliveryAddressDialog.getInstances()) {
            dialog.addAddress();
        }
    }
}
