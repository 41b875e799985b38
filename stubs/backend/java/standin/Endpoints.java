// Stand-in for the app's backend REST API: the endpoints the app calls, for tests and runs.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selnenix.core.model.Branch;
import com.selnenix.core.service.OpeningTimeService;
import com.selnenix.core.util.PostCodeSplitterUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static standin.Backend.*;

/** Endpoints by group; paths alone identify them (the same path on several hosts is one endpoint). */
final class Endpoints {

    static final Map<String, String> ORDER_TYPES = Map.of("delivery", "DELIVERY", "collection", "COLLECTION",
            "curbside", "CURB-SIDE", "catering", "CATERING");
    /** How long a successful payment blocks paying again (idempotency keys). */
    static final long RECENT_MS = 10 * 60 * 1000;
    static int seq;

    static void register() {
        // Company, business categories, cities, areas
        on("GET /api/v1/companies/(\\d+)", r -> db.path("company").path("id").asInt() == r.gi(1) ? db.get("company") : null);
        on("GET /api/v1/businesscategories", r -> list(all("businessCategories")
                .filter(c -> s(c, "name").toLowerCase().contains(r.q("name").toLowerCase()))));
        on("GET /api/v1/cities", r -> arr("cities"));
        on("GET /api/v1/areas", r -> list(all("areas").filter(a -> s(a, "_cityId").equals(r.q("cityID")))));

        // Branches: search, by id, legacy lists
        on("GET /api/v1/branches", Endpoints::branches);
        on("GET /api/v1/branches/(\\d+)", r -> branchOut(byId("branches", r.gi(1))));
        on("GET /rest/branch/company/\\d+", r -> list(all("branches").map(Endpoints::branchOut)));
        on("GET /rest/branch/find-first-branch/\\d+", r -> branchOut(all("branches").findFirst().orElse(null)));

        // Services, opening, pre-ordering, transaction ids
        on("GET /api/v1/services", r -> {
            ObjectNode b = branchOut(byId("branches", r.qi("branchID", -1)));
            return b == null ? null : page(items(b, "services").filter(v -> is(v, "orderType", r.q("orderType"))), r);
        });
        on("POST /rest/openingtime/isbranchopen", r -> {
            JsonNode d = r.body();
            return new OpeningTimeService().isBranchOpenLocal(M.convertValue(d.get("branch"), Branch.class),
                    d.path("interval").asInt(), s(d, "orderType"));
        });
        on("GET /api/v1/preorderings/(delivery|collection|curbside|catering)",
                r -> preOrderSessions(byId("branches", r.qi("branchID", -1)), ORDER_TYPES.get(r.g(1))));
        on("POST /api/v1/preorderings/(book|confirm)preordertimeslot", Endpoints::bookSlot);
        on("POST /rest/transid/new/old", r -> "ST" + System.currentTimeMillis() + (++seq));

        // Delivery zones, payment methods, surcharge, discounts
        on("GET /api/v1/deliveryzones", r -> {
            ObjectNode b = byId("branches", r.qi("branchID", -1));
            return b == null ? null : page(items(b, "deliveryZones").filter(z -> zoneServes(z, b, r)), r);
        });
        on("GET /api/v1/paymentmethods", r -> {
            ObjectNode b = byId("branches", r.qi("branchID", -1));
            return b == null ? null : list(items(b, "paymentMethods").filter(p -> is(p, "orderType", r.q("orderType"))
                    && is(p, "paymentType", r.q("paymentType")) && is(p, "channel", r.q("channel"))));
        });
        on("POST /rest/paymentmethod-rule/get-paymentmethods-by-ordertype", r -> {
            JsonNode d = r.body();
            return list(items(d, "paymentMethods").filter(p -> s(p, "orderType").equals(s(d, "orderType"))));
        });
        on("POST /rest/paymentmethod-rule/charge-surcharge", Endpoints::surcharge);
        on("POST /rest/orderdiscount-rule/calculate-discounts", r -> discounted(r.body(), false));
        on("POST /rest/promocodediscount-rule/calculate-promocode-discount", r -> discounted(r.body(), true));

        // Menus, products, options
        on("GET /api/v1/menus", r -> list(all("menus").filter(m -> s(m, "branchId").equals(r.q("branchID")))
                .map(m -> withoutGroups(m, "categoryId"))));
        on("POST /rest/menu/find-menu-by-branchid", r -> {
            int branchId = r.body().path("branchId").asInt();
            return all("menus").filter(m -> m.path("branchId").asInt() == branchId).findFirst().orElse(null);
        });
        on("GET /api/v1/products/(\\d+)", r -> products(r).filter(p -> p.path("id").asInt() == r.gi(1)).findFirst()
                .map(p -> withoutGroups(p, "hasOptionGroups")).orElse(null));
        on("GET /api/v1/products", r -> page(products(r).filter(p -> s(p, "name1").toLowerCase().startsWith(r.q("startsWith").toLowerCase()))
                .map(p -> withoutGroups(p, "categoryId")), r));
        // Pictures the menus name (stubs/backend/images: plain placeholders)
        on("GET /images/([a-z-]+\\.png)", r -> Files.readAllBytes(seed.resolveSibling("images").resolve(r.g(1))));
        on("GET /api/v1/options/(\\d+)", r -> arr("menus").findParents("hasOptionGroups").stream()
                .filter(o -> o.path("id").asInt() == r.gi(1)).findFirst().orElse(null));

        // Customers, password reset, push credentials
        on("POST /api/v1/customers/authenticate", r -> {
            JsonNode d = r.body();
            ObjectNode c = customerByEmail(s(d, "userName").replaceAll("\\s+", ""));
            boolean ok = c != null && s(c, "_password").equals(s(d, "password"))
                    && (!d.hasNonNull("companyId") || s(c, "companyId").equals(s(d, "companyId")));
            return ok ? customerOut(c) : (Object) 401;
        });
        on("GET /api/v1/customers", r -> page(all("customers").filter(c -> (r.q("email").isEmpty() || s(c, "email").equalsIgnoreCase(r.q("email")))
                && is(c, "customerType", r.q("customerType")) && is(c, "companyId", r.q("companyID")))
                .map(Endpoints::customerOut), r));
        on("GET /api/v1/customers/(\\d+)", r -> customerOut(byId("customers", r.gi(1))));
        on("POST /api/v1/customers", r -> {
            ObjectNode c = (ObjectNode) r.body().get("customer");
            if (customerByEmail(s(c, "email")) != null) {
                return 409;
            }
            c.put("_password", s(c, "password"));
            // The sign-up form has no push switch: a new account starts with push off.
            c.put("receivePushNotification", c.path("receivePushNotification").asBoolean());
            c.remove(List.of("password", "addresses", "oneSignalCredentials"));
            return customerOut(add("customers", c));
        });
        on("PUT /api/v1/customers", r -> updateCustomer(r.body().path("customer")));
        on("POST /rest/customer/update", r -> updateCustomer(r.body()));
        on("PATCH /api/v1/customers", r -> {
            JsonNode d = r.body();
            ObjectNode c = byId("customers", d.path("customerId").asInt());
            if (c == null || !s(c, "_password").equals(s(d, "oldPassword"))) {
                return 422;
            }
            c.put("_password", s(d, "newPassword"));
            return 204;
        });
        on("DELETE /api/v1/customers", r -> {
            JsonNode d = r.body();
            int id = d.path("customerId").asInt();
            ObjectNode c = byId("customers", id);
            if (c == null || !s(c, "_password").equals(s(d, "password"))) {
                return 422;
            }
            removeWhere("customers", x -> x.path("id").asInt() == id);
            removeWhere("addresses", x -> x.path("customerId").asInt() == id);
            return 204;
        });
        on("POST /api/v1/customerpasswordresettokens", r -> {
            ObjectNode c = byId("customers", r.body().path("customerId").asInt());
            if (c == null) {
                return null;
            }
            String token = UUID.randomUUID().toString();
            ObjectNode t = add("resetTokens", obj("_token", token).put("_customerId", c.path("id").asInt()));
            mail(s(c, "email"), "Reset your password", "https://online.shop.example/resetpassword?token=" + token);
            return t;
        });
        on("POST /api/v1/onesignalcredentials", r -> add("oneSignalCredentials", r.body().path("oneSignalCredentials")));

        // Addresses, postcode check
        on("GET /api/v1/addresses", r -> page(all("addresses").filter(a -> s(a, "customerId").equals(r.q("customerID"))), r));
        on("POST /api/v1/addresses", r -> add("addresses", r.body().path("address")));
        on("PUT /api/v1/addresses", r -> {
            JsonNode a = r.body().path("address");
            ObjectNode stored = byId("addresses", a.path("id").asInt());
            return stored == null ? null : merge(stored, a);
        });
        on("DELETE /api/v1/addresses/(\\d+)", r -> removeWhere("addresses", a -> a.path("id").asInt() == r.gi(1)) ? 204 : 404);
        on("POST /rest/postcodeanywhere/is-full-postcode", r -> {
            JsonNode d = r.body();
            String pc = s(d, "postCode").trim();
            return s(d, "companyLocale").endsWith("GB") ? pc.matches("(?i)[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}") : !pc.isEmpty();
        });

        // Customer orders, sending an order, history
        on("GET /rest/customer-order/transid-exists/(.+)", r -> order(r.g(1)) != null);
        on("GET /rest/customer-order/has-placed-order/(\\d+)", r -> all("orders").anyMatch(o -> o.path("customerId").asInt() == r.gi(1)
                && s(o, "orderStatus").equals("PROCESSED")));
        on("GET /rest/customer-order/transid/(.+)", r -> order(r.g(1)));
        on("POST /rest/customer-order", r -> add("orders", r.body()));
        on("POST /rest/customer-order/update-orderdate-status", r -> {
            ObjectNode in = (ObjectNode) r.body();
            ObjectNode o = in.hasNonNull("id") ? byId("orders", in.get("id").asInt()) : order(s(in, "transId"));
            if (o == null) {
                return in;
            }
            for (String f : List.of("orderStatus", "orderDate", "orderConfirmationStatus")) {
                if (in.hasNonNull(f)) {
                    o.set(f, in.get(f));
                }
            }
            return o;
        });
        on("GET /rest/customer-order/get-last-orderdate/customer/(\\d+)/branch/(\\d+)", r -> all("orders")
                .filter(o -> o.path("customerId").asInt() == r.gi(1) && o.path("branchId").asInt() == r.gi(2))
                .reduce((a, b) -> b).map(o -> s(o, "orderDate")).orElse(""));
        on("PUT /rest/customer-order/send-order", r -> {
            JsonNode d = r.body(), o = d.path("customerOrder");
            String text = s(o, "orderType") + " " + s(o, "paymentType") + ", total " + s(o, "subTotal") + ", " + s(o, "orderTime");
            mail(s(d.path("customer"), "email"), "Your order " + s(o, "transId"), text);
            mail(s(d.path("branch"), "name"), "New order " + s(o, "transId"), text);
            return 200;
        });
        on("GET /api/v1/customerorders", r -> page(all("orders").filter(o -> is(o, "customerId", r.q("customerID"))
                && is(o, "branchId", r.q("branchID")) && is(o, "orderStatus", r.q("orderStatus")) && is(o, "transId", r.q("transID")))
                .sorted(Comparator.comparingInt((ObjectNode o) -> o.path("id").asInt()).reversed())
                .map(o -> withoutItems(o, r)), r));
        on("GET /api/v1/customerorders/(\\d+)", r -> {
            ObjectNode o = byId("orders", r.gi(1));
            // With the order's review, if it has one
            return o == null ? null : ((ObjectNode) withoutItems(o, r).deepCopy()).set("review",
                    all("reviews").filter(v -> v.path("customerOrderId").asInt() == r.gi(1)).findFirst().orElse(null));
        });

        // Reviews, idempotency keys, mail
        on("GET /api/v1/reviews", r -> page(all("reviews").filter(v -> is(v, "branchId", r.q("branchID")))
                .sorted(Comparator.comparingInt((ObjectNode v) -> v.path("id").asInt()).reversed()), r));
        on("POST /api/v1/reviews", r -> add("reviews", r.body().path("review")));
        on("GET /api/v1/idempotencykeys", r -> list(all("idempotencyKeys").filter(k -> s(k, "_customerId").equals(r.q("customerID"))
                && k.path("_created").asLong() > System.currentTimeMillis() - RECENT_MS)));
        on("PUT /rest/email-sender/([a-z-]+)", r -> {
            JsonNode c = r.body().path("customer");
            mail(s(c, "email"), r.g(1), "Dear " + s(c, "firstName"));
            return 200;
        });

        // The backend's PayPal and Stripe endpoints: they hand on to the Braintree and Stripe stand-ins
        on("GET /api/v1/paypal/(\\d+)/client-token/(\\d+)", r -> items(byId("branches", r.gi(1)), "paymentMethods")
                .anyMatch(p -> p.path("id").asInt() == r.gi(2) && s(p, "paymentType").equals("PAYPAL"))
                ? Braintree.clientToken("branch" + r.g(1)) : null);
        on("POST /api/v1/paypal/checkout", r -> {
            JsonNode c = r.body().path("payPalChargeRequest");
            ObjectNode sale = Braintree.sale(s(c, "paymentMethodNonce"));
            if (sale.path("success").asBoolean()) {
                paidBy(c.path("customerID").asInt(), s(c, "timeZone"));
            }
            return sale;
        });
        on("GET /api/v1/stripeuser/(\\d+)", r -> all("stripeUsers").filter(u -> u.path("customerId").asInt() == r.gi(1)).findFirst().orElse(null));
        on("POST /api/v1/stripeuser", r -> {
            JsonNode u = r.body().path("stripeUser");
            arr("stripeUsers").add(u);
            return u;
        });
        on("POST /api/v1/stripe/customers", r -> Stripe.createCustomer(s(r.body().path("stripeCustomerRequest"), "email")));
        on("GET /api/v1/stripe/customers/([^/]+)", r -> Stripe.customer(r.g(1)));
        on("GET /api/v1/stripe/customers/([^/]+)/paymentmethods", r -> Stripe.customer(r.g(1)) == null ? null
                : list(Stripe.customerPaymentMethods(r.g(1))));
        on("POST /api/v1/stripe/customers/([^/]+)/paymentmethods", r -> Stripe.attach(
                s(r.body().path("stripeCustomerPaymentMethodRequest"), "stripePaymentMethodID"), r.g(1)));
        on("GET /api/v1/stripe/paymentmethods/([^/]+)", r -> Stripe.paymentMethod(r.g(1)));
        on("DELETE /api/v1/stripe/paymentmethods/([^/]+)", r -> Stripe.detach(r.g(1)) == null ? 404 : 204);
        on("POST /api/v1/stripe/paymentintents", r -> {
            JsonNode p = r.body().path("stripePaymentIntentRequest");
            String currency = Currency.getInstance(new Locale("", s(db.path("company").path("companyLocale"), "country")))
                    .getCurrencyCode().toLowerCase(Locale.ROOT);
            ObjectNode metadata = obj("customerOrderID", s(p, "customerOrderID")).put("customerID", s(p, "customerID"));
            ObjectNode i = Stripe.createPaymentIntent(p.path("amount").asLong(), currency, s(p, "stripeCustomerID"),
                    s(p, "stripePaymentMethod"), metadata);
            return i.has("code") ? obj("errorCode", s(i, "code")).put("message", s(i, "message")) : obj("clientSecret", s(i, "client_secret"));
        });
        on("POST /api/v1/stripe/setupintents", r -> obj("client_secret", s(Stripe.createSetupIntent(), "client_secret")));
    }

    static boolean is(JsonNode n, String field, String wanted) {
        return wanted.isEmpty() || s(n, field).equals(wanted);
    }

    // Branches with what the server computes: services[].servingNow and locationMetaDatas

    static Object branches(Req r) {
        String name = r.q("name").toLowerCase();
        List<String> cuisines = List.of(r.q("cuisinetype").toLowerCase().split(","));
        boolean located = !(r.q("zipcode") + r.q("zipcode2") + r.q("city") + r.q("area") + r.q("latitude")).isEmpty();
        return page(all("branches")
                .filter(b -> s(b, "name").toLowerCase().contains(name) && is(b, "_businessCategoryId", r.q("businessCategoryID")))
                .filter(b -> r.q("cuisinetype").isEmpty() || items(b, "cuisineTypes").anyMatch(c -> cuisines.contains(s(c, "name").toLowerCase())))
                .filter(b -> !located || items(b, "deliveryZones").anyMatch(z -> zoneServes(z, b, r)))
                .map(Endpoints::branchOut), r);
    }

    static ObjectNode branchOut(ObjectNode stored) {
        if (stored == null) {
            return null;
        }
        ObjectNode b = (ObjectNode) clean(stored);
        Branch branch = M.convertValue(b, Branch.class);
        OpeningTimeService openingTimes = new OpeningTimeService();
        for (JsonNode v : b.withArray("services")) {
            ((ObjectNode) v).put("servingNow", v.path("active").asBoolean()
                    && openingTimes.isBranchOpenLocal(branch, v.path("minsBeforeClose").asInt(), s(v, "orderType")));
        }
        List<ObjectNode> reviews = all("reviews").filter(v -> v.path("branchId").asInt() == b.path("id").asInt()
                && s(v, "status").equals("ENABLED")).collect(Collectors.toList());
        double score = reviews.stream().mapToDouble(v -> dec(v, "valueForMoney").add(dec(v, "deliveryService"))
                .add(dec(v, "foodQuality")).doubleValue() / 3).average().orElse(0);
        BigDecimal minDelivery = items(b, "deliveryZones").map(z -> dec(z, "minimumDelivery")).min(Comparator.naturalOrder()).orElse(BigDecimal.ZERO);
        ArrayNode meta = b.putArray("locationMetaDatas");
        meta.addObject().put("paramName", "reviewCount").put("paramValue", String.valueOf(reviews.size()));
        meta.addObject().put("paramName", "averageReviewScore").put("paramValue", String.format(Locale.ROOT, "%.2f", score));
        meta.addObject().put("paramName", "minDeliveryAmount").put("paramValue", minDelivery.toPlainString());
        return b;
    }

    /** Does the zone serve the postcode / city+area / point of the query (no location given: yes)? */
    static boolean zoneServes(JsonNode z, JsonNode b, Req r) {
        String type = r.q("type").isEmpty() ? s(db.get("company"), "deliveryZoneType") : r.q("type");
        if (!r.q("zipcode").isEmpty()) {
            return s(z, "zipCode").replace(" ", "").equalsIgnoreCase(r.q("zipcode").replace(" ", ""));
        }
        if (!r.q("zipcode2").isEmpty()) {
            PostCodeSplitterUtil code = new PostCodeSplitterUtil(r.q("zipcode2").trim());
            return s(z, "firstPartZipCode").equalsIgnoreCase(code.getOutCode())
                    && code.getInCode().toUpperCase().startsWith(s(z, "secondPartZipCode").toUpperCase());
        }
        if (!(r.q("city") + r.q("area")).isEmpty()) {
            return s(z, "city").equalsIgnoreCase(r.q("city")) && s(z, "area").equalsIgnoreCase(r.q("area"));
        }
        if (type.startsWith("RADIUS") && !r.q("latitude").isEmpty() && !s(b, "latitude").isEmpty()) {
            double la1 = Math.toRadians(Double.parseDouble(s(b, "latitude"))), la2 = Math.toRadians(Double.parseDouble(r.q("latitude")));
            double dLo = Math.toRadians(Double.parseDouble(r.q("longitude")) - Double.parseDouble(s(b, "longitude")));
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
            double km = 12742 * Math.asin(Math.sqrt(h));
            return km / (type.endsWith("MILES") ? 1.609344 : 1) <= dec(z, "radius").doubleValue();
        }
        return true; // POLYGON types: zones carry no geometry in the model
    }

    // Pre-ordering: 30-minute slots inside the weekly opening times, today and the next two days

    static Object preOrderSessions(ObjectNode b, String type) {
        if (b == null) {
            return null;
        }
        ArrayNode out = M.createArrayNode();
        JsonNode svc = items(b, "services").filter(v -> s(v, "orderType").equals(type)).findFirst().orElse(M.nullNode());
        if (!svc.path("active").asBoolean() || !svc.path("hasPreOrdering").asBoolean()) {
            return out;
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(s(b, "timeZone")));
        int earliest = now.getHour() * 60 + now.getMinute() + svc.path("orderTime").asInt();
        for (int d = 0; d < 3; d++) {
            LocalDate date = now.toLocalDate().plusDays(d);
            int day = date.getDayOfWeek().getValue() % 7 + 1; // Calendar.DAY_OF_WEEK, 1 = Sunday
            ArrayNode slots = M.createArrayNode();
            for (JsonNode open : items(b, "dayOpeningTimes").filter(o -> s(o, "orderType").equals(type) && o.path("day").asInt() == day)
                    .collect(Collectors.toList())) {
                for (JsonNode t : open.path("dayTimeSlots")) {
                    int close = t.path("closingHour").asInt() * 60 + t.path("closingMinute").asInt();
                    for (int m = t.path("startHour").asInt() * 60 + t.path("startMinute").asInt(); m + 30 <= close; m += 30) {
                        int id = ((int) (date.toEpochDay() - 19000) * 1440 + m) * 100 + svc.path("id").asInt();
                        if (d * 1440 + m >= earliest && all("slotBookings").noneMatch(k -> k.path("slotId").asInt() == id && k.path("confirmed").asBoolean())) {
                            slots.addObject().put("id", id).put("timeSlot", String.format(Locale.ROOT, "%02d:%02d - %02d:%02d", m / 60, m % 60, (m + 30) / 60 % 24, (m + 30) % 60));
                        }
                    }
                }
            }
            if (slots.size() > 0) {
                ObjectNode session = out.addObject().put("date", date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                        .put("day", date.getDayOfWeek().name());
                session.set("preOrderTimeSlots", slots);
            }
        }
        return out;
    }

    /** One customer per slot: book holds it, confirm makes it final; another customer's hold or booking refuses. */
    static Object bookSlot(Req r) throws IOException {
        JsonNode d = r.body(), slot = d.path("preOrderTimeSlot");
        int customerId = d.path("customerId").asInt();
        if (!slot.hasNonNull("id")) {
            return true;
        }
        int id = slot.path("id").asInt();
        if (all("slotBookings").anyMatch(k -> k.path("slotId").asInt() == id && k.path("customerId").asInt() != customerId)) {
            return false;
        }
        arr("slotBookings").addObject().put("slotId", id).put("customerId", customerId).put("confirmed", r.g(1).equals("confirm"));
        return true;
    }

    // Surcharge and discounts: the order comes back whole with the computed field set

    static Object surcharge(Req r) throws IOException {
        JsonNode d = r.body(), pm = d.path("paymentMethod");
        ObjectNode o = (ObjectNode) d.get("customerOrder");
        BigDecimal subTotal = dec(o, "subTotal"), charge = BigDecimal.ZERO;
        boolean free = subTotal.compareTo(dec(pm, "freeAmount")) < 0 && dec(pm, "freeAmount").compareTo(dec(pm, "minimumAmount")) >= 0;
        if (pm.isObject() && !free) {
            int mode = pm.path("chargeMode").asInt();
            charge = mode == 1 ? dec(pm, "charge") : mode == 2 ? dec(o, "amount").multiply(dec(pm, "charge")) : BigDecimal.ZERO;
        }
        o.put("surCharge", money(charge));
        o.put("subTotal", subTotal.add(money(charge)));
        return o;
    }

    /**
     * The best rule (highest threshold) that is active, not archived, not expired, of the order's type and
     * payment type, reached by the order amount, with the typed promo code, and not a use-once rule the
     * customer has used; chargeMode 1 = amount off, 2 = fraction of the amount.
     */
    static Object discounted(JsonNode d, boolean promo) {
        ObjectNode o = (ObjectNode) d.get("customerOrder");
        ObjectNode stored = byId("branches", o.path("branchId").asInt());
        JsonNode b = stored != null ? stored : d.path("branch");
        String today = LocalDate.now(ZoneId.of(s(b, "timeZone").isEmpty() ? "Europe/London" : s(b, "timeZone"))).toString();
        BigDecimal amount = dec(o, "amount");
        String code = s(o, "promoCode").trim(), p = promo ? "_" : "";
        BigDecimal value = items(b, promo ? "promoCodeDiscountRules" : "orderDiscountRules")
                .filter(x -> x.path("active").asBoolean() && !x.path("archive").asBoolean()
                        && s(x, "orderType").equals(s(o, "orderType")) && s(x, "paymentType").equals(s(o, "paymentType"))
                        && amount.compareTo(dec(x, "subTotal")) >= 0
                        && (s(x, "expiryDate").isEmpty() || s(x, "expiryDate").compareTo(today) >= 0)
                        && (!promo || s(x, "promoCode").equalsIgnoreCase(code))
                        && !(x.path("useOnceOnly").asBoolean() && usedBefore(o, promo ? code : null)))
                .max(Comparator.comparing(x -> dec(x, "subTotal")))
                .map(x -> x.path(p + "chargeMode").asInt() == 1 ? dec(x, p + "discount")
                        : x.path(p + "chargeMode").asInt() == 2 ? amount.multiply(dec(x, p + "discount")) : BigDecimal.ZERO)
                .orElse(BigDecimal.ZERO);
        o.put(promo ? "promoCodeDiscount" : "orderDiscount", money(value));
        return o;
    }

    /** Has the customer a processed order with an order discount (code null) or with this promo code? */
    static boolean usedBefore(JsonNode o, String code) {
        return all("orders").anyMatch(x -> x.path("customerId").asInt() == o.path("customerId").asInt() && s(x, "orderStatus").equals("PROCESSED")
                && (code == null ? dec(x, "orderDiscount").signum() > 0 : s(x, "promoCode").equalsIgnoreCase(code) && dec(x, "promoCodeDiscount").signum() > 0));
    }

    // Menus and products

    /** Products (nodes with a categoryId) of the menus matching branchID / menuID / categoryID. */
    static Stream<JsonNode> products(Req r) {
        return all("menus").filter(m -> is(m, "branchId", r.q("branchID")) && is(m, "id", r.q("menuID")))
                .flatMap(m -> m.findParents("categoryId").stream())
                .filter(p -> is(p, "categoryId", r.q("categoryID")));
    }

    /** A copy in which the nodes having the marker field lose their optionGroups. */
    static JsonNode withoutGroups(JsonNode n, String marker) {
        JsonNode c = n.deepCopy();
        c.findParents(marker).forEach(x -> ((ObjectNode) x).remove("optionGroups"));
        return c;
    }

    // Customers and orders

    static ObjectNode customerByEmail(String email) {
        return all("customers").filter(c -> s(c, "email").equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    /** The customer with its addresses and push credentials, without the password. */
    static ObjectNode customerOut(ObjectNode c) {
        if (c == null) {
            return null;
        }
        ObjectNode out = (ObjectNode) clean(c);
        int id = c.path("id").asInt();
        out.set("addresses", list(all("addresses").filter(a -> a.path("customerId").asInt() == id)));
        out.set("oneSignalCredentials", list(all("oneSignalCredentials").filter(a -> a.path("customerID").asInt() == id)));
        return out;
    }

    static Object updateCustomer(JsonNode in) {
        ObjectNode c = byId("customers", in.path("id").asInt());
        if (c == null) {
            return null;
        }
        ObjectNode changes = ((ObjectNode) in).deepCopy();
        changes.remove(List.of("id", "password", "addresses", "oneSignalCredentials"));
        return customerOut(merge(c, changes));
    }

    static ObjectNode order(String transId) {
        return all("orders").filter(o -> s(o, "transId").equals(transId)).findFirst().orElse(null);
    }

    static JsonNode withoutItems(ObjectNode o, Req r) {
        return o == null || !r.q("excludeFields").contains("orderitems") ? o : o.deepCopy().without("orderItems");
    }

    // Payments

    static void paidBy(int customerId, String timeZone) {
        ZoneId zone = ZoneId.of(timeZone.isEmpty() ? "Europe/London" : timeZone);
        add("idempotencyKeys", obj("customerDateCreated", ZonedDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .put("_customerId", customerId).put("_created", System.currentTimeMillis()));
    }

    /** Stripe's payment_intent.succeeded event (metadata of the intent): the order is paid. */
    static void paymentSucceeded(JsonNode metadata) {
        ObjectNode o = order(s(metadata, "customerOrderID"));
        if (o != null) {
            o.put("orderStatus", "PROCESSED");
        }
        paidBy(metadata.path("customerID").asInt(), "");
    }
}
