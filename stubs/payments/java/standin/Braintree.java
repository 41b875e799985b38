// Stand-in for Braintree's gateway and PayPal's checkout page, the billing services behind PayPal payments:
// the client API braintree 3.15.0 calls from the device (plain http: the SDK pins Braintree's own
// certificates), the page the browser shows, and the server calls the backend's /paypal endpoints make
// (methods below). Every sale is declined unless a test has set Backend.paid.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.Backend.*;

final class Braintree {

    static final String GATEWAY = "http://api.braintreegateway.com/merchants/";

    static void register() {
        // Client API (authorised by the client token's fingerprint)
        on("GET /merchants/([^/]+)/client_api/v1/configuration", r -> {
            ObjectNode c = M.createObjectNode().put("clientApiUrl", GATEWAY + r.g(1) + "/client_api")
                    .put("environment", "production").put("merchantId", r.g(1)).put("paypalEnabled", true);
            c.putObject("paypal").put("displayName", r.g(1)).put("clientId", r.g(1)).put("environment", "custom");
            return c;
        });
        on("POST /merchants/([^/]+)/client_api/v1/paypal_hermes/create_payment_resource", r -> {
            JsonNode d = r.body();
            ObjectNode p = arr("paypalPayments").addObject().put("token", "EC-" + UUID.randomUUID().toString().substring(0, 8))
                    .put("merchant", r.g(1)).put("amount", s(d, "amount")).put("currency", s(d, "currency_iso_code"))
                    .put("returnUrl", s(d, "return_url"));
            ObjectNode out = M.createObjectNode();
            out.putObject("paymentResource").put("redirectUrl", "https://www.paypal.com/checkoutnow?token=" + s(p, "token"));
            return out;
        });
        on("POST /merchants/[^/]+/client_api/v1/payment_methods/paypal_accounts", r -> {
            String url = s(r.body().path("paypalAccount").path("response"), "webURL");
            ObjectNode p = payment(url.replaceAll(".*[?&]token=([^&]*).*", "$1"));
            if (p == null) {
                return new Reply(422, M.createObjectNode().set("error", obj("message", "PayPal payment not found")), null);
            }
            p.put("nonce", UUID.randomUUID().toString());
            ObjectNode account = M.createObjectNode().put("type", "PayPalAccount").put("nonce", s(p, "nonce"))
                    .put("description", "PayPal").put("default", false);
            account.putObject("details").putObject("payerInfo").put("payerId", s(p, "payerId"));
            ObjectNode out = M.createObjectNode();
            out.putArray("paypalAccounts").add(account);
            return out;
        });

        // PayPal's checkout page, and the buyer's approval, which returns to the app
        on("GET /checkoutnow", r -> {
            ObjectNode p = payment(r.q("token"));
            return p == null ? null : "<!DOCTYPE html><p>Pay " + s(p, "amount") + " " + s(p, "currency") + " to " + s(p, "merchant")
                    + "</p><a href=\"/checkoutnow/approve?token=" + s(p, "token") + "\">Pay Now</a>";
        });
        on("GET /checkoutnow/approve", r -> {
            ObjectNode p = payment(r.q("token"));
            if (p == null) {
                return null;
            }
            p.put("payerId", UUID.randomUUID().toString().substring(0, 8).toUpperCase());
            return new Reply(302, null, s(p, "returnUrl") + "?token=" + s(p, "token") + "&PayerID=" + s(p, "payerId"));
        });
    }

    static ObjectNode payment(String token) {
        return all("paypalPayments").filter(p -> s(p, "token").equals(token)).findFirst().orElse(null);
    }

    // Server calls of the backend (Braintree's server SDK)

    static String clientToken(String merchant) {
        String json = obj("authorizationFingerprint", UUID.randomUUID().toString())
                .put("configUrl", GATEWAY + merchant + "/client_api/v1/configuration").toString();
        return Base64.getEncoder().encodeToString(json.getBytes(UTF_8));
    }

    /** transaction.sale with a nonce: the result's success and message. */
    static ObjectNode sale(String nonce) {
        // A nonce stays usable for any number of sales here, unlike Braintree, where a payment
        // method nonce can be used only once.
        boolean known = all("paypalPayments").anyMatch(p -> s(p, "nonce").equals(nonce));
        return M.createObjectNode().put("success", known && paid)
                .put("message", !known ? "Unknown or expired payment_method_nonce." : paid ? "" : "Processor Declined");
    }
}
