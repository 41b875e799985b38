package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.activity.MainActivity;

/**
 * Single shared relay that logs every live MainActivity out after the account was deleted.
 */
public class DeleteAccountListener {
    private static DeleteAccountListener instance;

    private DeleteAccountListener() {
        this.instance = this;
    }

    /**
     * Creates the instance lazily on first call.
     */
    public static DeleteAccountListener getIntance() {
        if (instance == null)
            instance = new DeleteAccountListener();

        return instance;
    }

    /**
     * Logs out each MainActivity that getInstances currently lists. If none is listed, nothing
     * happens.
     */
    public void deleteAcount() {
        for (MainActivity mainActivity : MainActivity.getInstances()) {
            mainActivity.logout();
        }
    }
}
