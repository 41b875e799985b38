/*
 * Relays one collection of branches to updateBranches on every dialog listed by the static
 * getInstances of six store-dialog classes, using the single instance that getIntance creates on
 * first call.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.Branch;

import java.util.Collection;

import evnelia.com.evnelia.dialog.NewSelectStoreBusinessDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.SelectStoreDialog;
import evnelia.com.evnelia.dialog.SelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.SelectStoreMoreBranchDialog;
import evnelia.com.evnelia.dialog.SelectStoreWithLocationDialog;

/**
 * Single shared relay that pushes the cuisine-filtered branches to every open store list.
 */
public class FiltersCuisinesListener {
    private static FiltersCuisinesListener instance;

    /**
     * Private constructor, so getIntance is the only way to obtain the relay.
     */
    private FiltersCuisinesListener() {
        this.instance = this;
    }

    public static FiltersCuisinesListener getIntance() {
        if (instance == null)
            instance = new FiltersCuisinesListener();

        return instance;
    }

    /**
     * Every dialog receives the same Collection object, not a copy, so a dialog that changes it
     * changes what the dialogs after it receive; SelectStoreDialog comes first and
     * NewSelectStoreDialog last.
     */
    public void updateBranches(Collection<Branch> branches) {
        for (SelectStoreDialog dialog : SelectStoreDialog.getInstances()) {
            dialog.updateBranches(branches);
        }

        for (SelectStoreMoreBranchDialog dialog : SelectStoreMoreBranchDialog.getInstances()) {
            dialog.updateBranches(branches);
        }

        for (SelectStoreGeoLocationDialog dialog : SelectStoreGeoLocationDialog.getInstances()) {
            dialog.updateBranches(branches);
        }

        for (SelectStoreWithLocationDialog dialog : SelectStoreWithLocationDialog.getInstances()) {
            dialog.updateBranches(branches);
        }

        for (NewSelectStoreBusinessDialog dialog : NewSelectStoreBusinessDialog.getInstances()) {
            dialog.updateBranches(branches);
        }

        // A further store-list dialog class receives the filtered branches only once a loop for it
        // is added here.
        for (NewSelectStoreDialog dialog : NewSelectStoreDialog.getInstances()) {
            dialog.updateBranches(branches);
        }
    }
}
