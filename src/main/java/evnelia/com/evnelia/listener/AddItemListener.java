/*
 * Sends a basket change to every live screen that shows the basket, reaching each screen through
 * its class's static getInstances() list. getIntance() lazily creates the one shared relay.
 * setBasket refreshes the store, select-store, product, menu and info dialogs, the main activity
 * and the menu fragment, and makes basket dialogs reload their cart, while deleteItem reaches only
 * basket dialogs.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.OrderItem;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.InfoDialog;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreBusinessDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.ProductDialog;
import evnelia.com.evnelia.dialog.SelectStoreDialog;
import evnelia.com.evnelia.dialog.SelectStoreMoreBranchDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.fragment.FragmentMenuStore;

public class AddItemListener {
    private static AddItemListener instance;

    private AddItemListener() {
        this.instance = this;
    }

    public static AddItemListener getIntance() {
        if (instance == null)
            instance = new AddItemListener();

        return instance;
    }

    /**
     * Classes are visited in a fixed order, and a class with no live instances adds nothing; each
     * target refreshes on its own.
     */
    public void setBasket() {
        for (StoreDialog dialog : StoreDialog.getInstances()) {
            dialog.setBasket();
        }

        for (SelectStoreDialog dialog : SelectStoreDialog.getInstances()) {
            dialog.setBasket();
        }

        for (NewSelectStoreDialog dialog : NewSelectStoreDialog.getInstances()) {
            dialog.setBasket();
        }

        for (NewSelectStoreBusinessDialog dialog : NewSelectStoreBusinessDialog.getInstances()) {
            dialog.setBasket();
        }

        for (SelectStoreMoreBranchDialog dialog : SelectStoreMoreBranchDialog.getInstances()) {
            dialog.setBasket();
        }

        for (BasketDialog dialog : BasketDialog.getInstances()) {
            dialog.updateCart();
        }

        for (MainActivity mainActivity : MainActivity.getInstances()) {
            mainActivity.setBasket();
        }

        for (FragmentMenuStore dialog : FragmentMenuStore.getInstances()) {
            dialog.updateAdapter();
        }

        for (ProductDialog dialog : ProductDialog.getInstances()) {
            dialog.setBasket();
        }

        for (MenuDialog dialog : MenuDialog.getInstances()) {
            dialog.setBasket();
        }

        for (InfoDialog dialog : InfoDialog.getInstances()) {
            dialog.setBasket();
        }
    }

    /**
     * Passes the removed items to each basket dialog only; it does not run the wider setBasket
     * refresh for the other screens.
     */
    public void deleteItem(Collection<OrderItem> orderItem) {
        for (BasketDialog dialog : BasketDialog.getInstances()) {
            dialog.deleteItem(orderItem);
        }
    }
}
