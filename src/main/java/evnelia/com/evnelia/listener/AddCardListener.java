/*
 * Forwards a newly added Stripe payment method to every CardBookDialog listed by
 * CardBookDialog.getInstances(), through one lazily created instance obtained from getIntance().
 */
package evnelia.com.evnelia.listener;

import com.stripe.android.model.PaymentMethod;

import evnelia.com.evnelia.dialog.CardBookDialog;

public class AddCardListener {
    private static AddCardListener instance;

    private AddCardListener() {
        this.instance = this;
    }

    public static AddCardListener getIntance() {
        if (instance == null)
            instance = new AddCardListener();

        return instance;
    }

    public void addedCard(PaymentMethod paymentMethod) {
        for (CardBookDialog dialog : CardBookDialog.getInstances()) {
            dialog.addedCard(paymentMethod);
        }
    }
}
