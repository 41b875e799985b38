// Stand-in for Stripe's API (https://api.stripe.com/v1), the billing service behind card payments: the
// calls stripe-android 12.2.0 makes from the device (routes below) and the server calls the backend's
// /stripe endpoints make (methods below). Every card is declined unless a test has set Backend.paid.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.Backend.*;

final class Stripe {

    static int seq;

    /** Publishable-key calls of the SDK: create a card payment method, confirm and read intents. */
    static void register() {
        on("POST /v1/payment_methods", r -> paymentMethod(form(r), "card"));
        on("POST /v1/(payment|setup)_intents/([^/]+)/confirm", Stripe::confirm);
        on("GET /v1/(payment|setup)_intents/([^/]+)", r -> intent(r.g(2), r.q("client_secret")));
    }

    static Object confirm(Req r) {
        Map<String, String> f = form(r);
        ObjectNode i = intent(r.g(2), f.get("client_secret"));
        if (i == null) {
            return null;
        }
        String pm = f.containsKey("payment_method") ? f.get("payment_method")
                : s(paymentMethod(f, "payment_method_data[card]"), "id");
        i.put("payment_method", pm);
        if (!paid) {
            ObjectNode error = obj("type", "card_error").put("code", "card_declined").put("decline_code", "generic_decline")
                    .put("message", "Your card was declined.");
            i.put("status", "requires_payment_method").set("last_payment_error", error);
            return new Reply(402, M.createObjectNode().set("error", error.deepCopy().set(s(i, "object"), clean(i))), null);
        }
        i.put("status", "succeeded");
        if (s(i, "object").equals("payment_intent")) {
            // Stripe sends this event by webhook, apart from the confirm reply; here the backend
            // gets it before the device does.
            Endpoints.paymentSucceeded(i.path("metadata")); // the payment_intent.succeeded event to the backend
        }
        return clean(i);
    }

    static ObjectNode intent(String id, String clientSecret) {
        return all("stripeIntents").filter(i -> s(i, "id").equals(id) && s(i, "client_secret").equals(clientSecret))
                .findFirst().orElse(null);
    }

    /** A card payment method from the form fields under prefix (card[number], card[exp_month], ...). */
    static ObjectNode paymentMethod(Map<String, String> f, String prefix) {
        // Any number is accepted, with no Luhn or length check, unlike Stripe, which rejects an
        // invalid card number.
        String number = f.getOrDefault(prefix + "[number]", "");
        ObjectNode pm = arr("stripePaymentMethods").addObject().put("id", "pm_" + (++seq)).put("object", "payment_method")
                .put("type", "card").put("livemode", false).putNull("customer");
        pm.putObject("card").put("brand", number.startsWith("4") ? "visa" : number.matches("5[1-5].*") ? "mastercard"
                        : number.matches("3[47].*") ? "amex" : "unknown")
                .put("last4", number.substring(Math.max(0, number.length() - 4)))
                .put("exp_month", Integer.parseInt(f.getOrDefault(prefix + "[exp_month]", "0")))
                .put("exp_year", Integer.parseInt(f.getOrDefault(prefix + "[exp_year]", "0")));
        return pm;
    }

    static Map<String, String> form(Req r) {
        Map<String, String> f = new HashMap<>();
        for (String kv : r.raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return f;
    }

    // Secret-key calls of the backend

    static ObjectNode newIntent(String prefix, String object) {
        String id = prefix + (++seq);
        return arr("stripeIntents").addObject().put("id", id).put("object", object)
                .put("client_secret", id + "_secret_" + UUID.randomUUID().toString().replace("-", ""))
                .put("status", "requires_payment_method").put("livemode", false);
    }

    /** A payment intent; with a customer, the payment method must be one of the customer's (else an error). */
    static ObjectNode createPaymentIntent(long amount, String currency, String customer, String paymentMethod, JsonNode metadata) {
        if (!customer.isEmpty() && customerPaymentMethods(customer).noneMatch(pm -> s(pm, "id").equals(paymentMethod))) {
            return obj("code", "resource_missing").put("message", "No such PaymentMethod: '" + paymentMethod + "'");
        }
        ObjectNode i = newIntent("pi_", "payment_intent").put("amount", amount).put("currency", currency);
        i.set("metadata", metadata);
        return customer.isEmpty() ? i : i.put("customer", customer).put("payment_method", paymentMethod);
    }

    static ObjectNode createSetupIntent() {
        return newIntent("seti_", "setup_intent").put("usage", "off_session");
    }

    static ObjectNode createCustomer(String email) {
        return arr("stripeCustomers").addObject().put("id", "cus_" + (++seq)).put("object", "customer").put("email", email);
    }

    static ObjectNode customer(String id) {
        return all("stripeCustomers").filter(c -> s(c, "id").equals(id)).findFirst().orElse(null);
    }

    static ObjectNode paymentMethod(String id) {
        return all("stripePaymentMethods").filter(pm -> s(pm, "id").equals(id)).findFirst().orElse(null);
    }

    static Stream<ObjectNode> customerPaymentMethods(String customer) {
        return all("stripePaymentMethods").filter(pm -> s(pm, "customer").equals(customer));
    }

    static ObjectNode attach(String paymentMethod, String customer) {
        ObjectNode pm = paymentMethod(paymentMethod);
        // A payment method already attached to another customer is moved here; Stripe refuses that
        // with an error.
        return pm == null || customer(customer) == null ? null : pm.put("customer", customer);
    }

    static ObjectNode detach(String paymentMethod) {
        ObjectNode pm = paymentMethod(paymentMethod);
        return pm == null ? null : pm.putNull("customer");
    }
}
