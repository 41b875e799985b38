// Stand-in for the app's backend REST API (every host in stubs/hosts), run for tests and runs.
package standin;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * HTTPS server, routing, the in-memory state (seeded from seed.json) and the JSON helpers the
 * endpoints share. Requests run one at a time on the server thread, so the state needs no locks.
 */
public class Backend {

    static final ObjectMapper M = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final Map<Pattern, Handler> ROUTES = new LinkedHashMap<>();

    static Path seed;
    static ObjectNode db;
    /** Billing answers: false = declined / not paid, until a test sets it. */
    static boolean paid;

    public static void main(String[] args) throws Exception {
        seed = Path.of(System.getProperty("standin.seed", "stubs/backend/seed.json"));
        reset();
        on("POST /standin/reset", r -> { reset(); return 204; });
        on("GET /standin/outbox", r -> arr("outbox"));
        on("POST /standin/company", r -> {
            for (String k : List.of("deliveryZoneType", "companyType")) {
                if (!r.q(k).isEmpty()) {
                    ((ObjectNode) db.get("company")).put(k, r.q(k));
                }
            }
            return db.get("company");
        });
        on("POST /standin/payments", r -> { paid = Boolean.parseBoolean(r.q("paid")); return 204; });
        on("POST /standin/branch", r -> {
            byId("branches", r.qi("id", -1)).withArray("services").forEach(v -> ((ObjectNode) v).put("active", Boolean.parseBoolean(r.q("active"))));
            return 204;
        });
        on("POST /standin/branch/copy", r -> add("branches", byId("branches", r.qi("id", -1)).deepCopy()
                .put("name", r.q("name")).put("latitude", r.q("latitude")).put("longitude", r.q("longitude"))));
        Endpoints.register();
        Stripe.register();
        Braintree.register();

        char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore")))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("standin.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Backend::serve);
        // Plain http on port 80 too, for Braintree's client API; one thread serves both
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plain.createContext("/", Backend::serve);
        Executor one = Executors.newSingleThreadExecutor();
        server.setExecutor(one);
        plain.setExecutor(one);
        server.start();
        plain.start();
        System.out.println("stand-in backend on https://127.0.0.1:" + port);
    }

    static void reset() throws IOException {
        db = (ObjectNode) M.readTree(seed.toFile());
        paid = false;
    }

    static void on(String route, Handler h) {
        ROUTES.put(Pattern.compile(route), h);
    }

    /** A handler's result with another status: a JSON body, or a redirect to location. */
    record Reply(int status, JsonNode json, String location) {
    }

    /**
     * A handler's result: JsonNode/Boolean = JSON, String = plain text (html if it starts with "<"),
     * byte[] = a PNG image, Integer = status only, Reply, null = 404.
     */
    static void serve(HttpExchange x) throws IOException {
        Object out;
        String key = x.getRequestMethod() + " " + x.getRequestURI().getPath();
        try {
            out = 404;
            Req r = new Req(x);
            for (Map.Entry<Pattern, Handler> e : ROUTES.entrySet()) {
                r.m = e.getKey().matcher(key);
                if (r.m.matches()) {
                    out = e.getValue().handle(r);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = 500;
        }
        if (out == null) {
            out = 404;
        }
        if (out.equals(404)) {
            System.err.println("stand-in: 404 for " + key);
        }
        int status = 200;
        if (out instanceof Reply) {
            Reply reply = (Reply) out;
            status = reply.status();
            if (reply.location() != null) {
                x.getResponseHeaders().set("Location", reply.location());
            }
            out = reply.json() == null ? (Object) status : reply.json();
        }
        byte[] body = new byte[0];
        if (out instanceof String) {
            body = ((String) out).getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", (((String) out).startsWith("<") ? "text/html" : "text/plain") + ";charset=UTF-8");
        } else if (out instanceof byte[]) {
            body = (byte[]) out;
            x.getResponseHeaders().set("Content-Type", "image/png");
        } else if (!(out instanceof Integer)) {
            body = M.writeValueAsBytes(out instanceof JsonNode ? clean((JsonNode) out) : out);
            x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        }
        x.sendResponseHeaders(out instanceof Integer ? (Integer) out : status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }

    static final class Req {
        final Map<String, String> query = new HashMap<>();
        final String raw;
        Matcher m;

        Req(HttpExchange x) throws IOException {
            raw = new String(x.getRequestBody().readAllBytes(), UTF_8);
            String qs = x.getRequestURI().getRawQuery();
            for (String kv : qs == null ? new String[0] : qs.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    query.putIfAbsent(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
                }
            }
        }

        String q(String k) {
            return query.getOrDefault(k, "");
        }

        int qi(String k, int def) {
            try {
                return Integer.parseInt(q(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String g(int i) {
            return m.group(i);
        }

        int gi(int i) {
            return Integer.parseInt(m.group(i));
        }

        JsonNode body() throws IOException {
            return raw.isBlank() ? M.nullNode() : M.readTree(raw);
        }
    }

    // JSON helpers over the state. Keys starting with "_" are server-only and never sent.

    static ArrayNode arr(String name) {
        return db.withArray(name);
    }

    static Stream<JsonNode> items(JsonNode parent, String field) {
        return StreamSupport.stream(parent.path(field).spliterator(), false);
    }

    static Stream<ObjectNode> all(String name) {
        return items(db, name).map(ObjectNode.class::cast);
    }

    static ObjectNode byId(String name, int id) {
        return all(name).filter(n -> n.path("id").asInt() == id).findFirst().orElse(null);
    }

    static ObjectNode add(String name, JsonNode n) {
        ObjectNode o = ((ObjectNode) n).deepCopy();
        o.put("id", all(name).mapToInt(e -> e.path("id").asInt()).max().orElse(0) + 1);
        arr(name).add(o);
        return o;
    }

    static boolean removeWhere(String name, Predicate<JsonNode> p) {
        boolean any = false;
        for (Iterator<JsonNode> i = arr(name).elements(); i.hasNext(); ) {
            if (p.test(i.next())) {
                i.remove();
                any = true;
            }
        }
        return any;
    }

    /** Copies the non-null fields of from into to. */
    static ObjectNode merge(ObjectNode to, JsonNode from) {
        from.fields().forEachRemaining(e -> {
            if (!e.getValue().isNull()) {
                to.set(e.getKey(), e.getValue());
            }
        });
        return to;
    }

    static ArrayNode list(Stream<? extends JsonNode> s) {
        ArrayNode a = M.createArrayNode();
        s.forEach(a::add);
        return a;
    }

    static ArrayNode page(Stream<? extends JsonNode> s, Req r) {
        return list(s.skip(r.qi("offset", 0)).limit(r.qi("limit", Integer.MAX_VALUE)));
    }

    static ObjectNode obj(String k, String v) {
        return M.createObjectNode().put(k, v);
    }

    static String s(JsonNode n, String f) {
        JsonNode v = n.get(f);
        return v == null || v.isNull() ? "" : v.asText();
    }

    static BigDecimal dec(JsonNode n, String f) {
        JsonNode v = n.get(f);
        return v == null || !v.isNumber() ? BigDecimal.ZERO : v.decimalValue();
    }

    static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    static JsonNode clean(JsonNode n) {
        if (n.isObject()) {
            ObjectNode o = M.createObjectNode();
            n.fields().forEachRemaining(e -> {
                if (!e.getKey().startsWith("_")) {
                    o.set(e.getKey(), clean(e.getValue()));
                }
            });
            return o;
        }
        if (n.isArray()) {
            ArrayNode a = M.createArrayNode();
            n.forEach(c -> a.add(clean(c)));
            return a;
        }
        return n;
    }

    /** Mail the backend would send: kept in the outbox, nothing leaves. */
    static void mail(String to, String subject, String text) {
        arr("outbox").addObject().put("to", to).put("subject", subject).put("body", text);
    }
}
