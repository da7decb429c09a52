/*
 * STAND-IN for the payment backend: not the real service. A small HTTPS server on 127.0.0.1:443
 * (address and port from -Dstubs.address and -Dstubs.port) that the SDK reaches by its own URLs through stubs/hosts
 * (-Djdk.net.hosts.file) and trusts through stubs/stub-keystore.p12 (-Djavax.net.ssl.trustStore,
 * password "changeit"; the server takes its key from the same file). It keeps orders in memory,
 * computes every answer from the order and the request, and records each request it receives.
 * Start it in-process with BackendStub.start(), or from the command line (README).
 *
 * Request formats (designed here from the SDK's callers; any host in stubs/hosts, paths as below):
 *   Merchant side, as a merchant's own backend would call it:
 *     POST   /pg/orders             JSON or form body: order_amount, order_currency, order_note,
 *                                   customer_id, customer_name, customer_phone, customer_email
 *                                   (JSON may nest the customer_* fields in customer_details),
 *                                   payment_methods (comma list of upi,nb,card,wallet,paylater,
 *                                   emi,app; JSON may nest it in order_meta; default all)
 *                                   -> 200 the order (below), 400 on a missing or bad amount
 *     GET    /pg/orders/{order_id}  -> 200 the order; 404 an unknown order
 *     PUT    /pg/orders/{order_id}  JSON or form body: order_amount and/or order_note, while ACTIVE
 *                                   -> 200 the order; 409 when not ACTIVE
 *     DELETE /pg/orders/{order_id}  terminates an ACTIVE order -> 200 the order; 409 when not ACTIVE
 *   The order: {order_id, payment_session_id, order_amount, order_currency, order_note,
 *               order_status (ACTIVE, PAID, TERMINATED), customer_details{...}, payment_methods}
 *   Any other path -> 404 {"message", "code":"request_not_found", "type":"invalid_request_error"}.
 */
package com.cashfree.pg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {

    /** One request as the stand-in received it. */
    public static final class Received {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Received(String method, String host, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue().get(0);
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body's fields: a JSON object, or form fields; the query's fields where there is no body. */
        public JSONObject fields() {
            String text = body.length == 0 ? (query == null ? "" : query) : bodyText();
            try {
                if (text.trim().startsWith("{")) return new JSONObject(text);
                JSONObject fields = new JSONObject();
                for (String pair : text.split("&")) {
                    if (pair.isEmpty()) continue;
                    String[] kv = pair.split("=", 2);
                    fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                return fields;
            } catch (Exception e) {
                throw new IllegalArgumentException("body is neither JSON nor a form: " + text);
            }
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (query == null ? "" : "?" + query);
        }
    }

    /** What a route answers. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, JSONObject json) {
            return new Response(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response error(int status, String code, String message) {
            try {
                return json(status, new JSONObject().put("message", message).put("code", code)
                        .put("type", "invalid_request_error"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public interface Handler {
        Response handle(Received request, Matcher path) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** An order, as created by the merchant call. */
    public static final class Order {
        public final String orderId = "order_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public final String paymentSessionId = "session_" + UUID.randomUUID().toString().replace("-", "");
        public double amount;
        public String currency;
        public String note;
        public String status = "ACTIVE";
        public final JSONObject customer = new JSONObject();
        public List<String> paymentMethods;

        public synchronized JSONObject toJSON() throws Exception {
            return new JSONObject()
                    .put("order_id", orderId)
                    .put("payment_session_id", paymentSessionId)
                    .put("order_amount", amount)
                    .put("order_currency", currency)
                    .put("order_note", note)
                    .put("order_status", status)
                    .put("customer_details", customer)
                    .put("payment_methods", String.join(",", paymentMethods));
        }
    }

    public static final List<String> ALL_PAYMENT_METHODS = Collections.unmodifiableList(
            java.util.Arrays.asList("upi", "nb", "card", "wallet", "paylater", "emi", "app"));

    private static BackendStub instance;

    private final HttpsServer server;
    private final List<Route> routes = new ArrayList<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    /** Starts the stand-in once per JVM and returns it; later calls return the running one. */
    public static synchronized BackendStub start() throws Exception {
        if (instance == null) {
            instance = new BackendStub(Integer.getInteger("stubs.port", 443));
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = start();
        System.out.println("backend stand-in listening on https://" + stub.server.getAddress().getHostString() + ":" + stub.server.getAddress().getPort());
        if (args.length > 0 && args[0].equals("--create-order")) {
            Order order = stub.createOrder(new JSONObject().put("order_amount", args.length > 1 ? args[1] : "1.00"));
            System.out.println(order.toJSON().toString(2));
        }
    }

    private BackendStub(int port) throws Exception {
        String keystore = System.getProperty("javax.net.ssl.trustStore", "stubs/stub-keystore.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        addMerchantRoutes();
        PaymentRoutes.addTo(this, orders);
        AnalyticsAndImageRoutes.addTo(this);

        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Adds a route; path is a regular expression over the whole path, its groups go to the handler. */
    public synchronized void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    /** Every request received so far, oldest first. */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests received so far whose path matches the regular expression. */
    public List<Received> received(String pathRegex) {
        List<Received> matching = new ArrayList<>();
        for (Received request : received) {
            if (request.path.matches(pathRegex)) matching.add(request);
        }
        return matching;
    }

    public void clearReceived() {
        received.clear();
    }

    public Order order(String orderId) {
        return orders.get(orderId);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Map<String, List<String>> headers = new LinkedHashMap<>(exchange.getRequestHeaders());
            String host = exchange.getRequestHeaders().getFirst("Host");
            Received request = new Received(exchange.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""),
                    exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(), headers, body);
            received.add(request);
            response = dispatch(request);
        } catch (Exception e) {
            response = Response.error(500, "internal_error", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(Received request) throws Exception {
        List<Route> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(routes);
        }
        for (Route route : snapshot) {
            Matcher matcher = route.path.matcher(request.path);
            if (route.method.equals(request.method) && matcher.matches()) {
                try {
                    return route.handler.handle(request, matcher);
                } catch (IllegalArgumentException e) {
                    return Response.error(400, "request_invalid", e.getMessage());
                }
            }
        }
        return Response.error(404, "request_not_found", "no such resource: " + request.method + " " + request.path);
    }

    // ---- merchant side: orders ----

    public Order createOrder(JSONObject fields) throws Exception {
        Order order = new Order();
        updateOrder(order, fields);
        if (order.amount <= 0) throw new IllegalArgumentException("order_amount must be a positive number");
        order.currency = fields.optString("order_currency", "INR");
        JSONObject customer = fields.optJSONObject("customer_details");
        for (String key : new String[]{"customer_id", "customer_name", "customer_phone", "customer_email"}) {
            String value = customer != null ? customer.optString(key, null) : fields.optString(key, null);
            if (value != null) order.customer.put(key, value);
        }
        JSONObject meta = fields.optJSONObject("order_meta");
        String methods = meta != null ? meta.optString("payment_methods", "") : fields.optString("payment_methods", "");
        order.paymentMethods = methods.isEmpty() ? ALL_PAYMENT_METHODS : java.util.Arrays.asList(methods.split("\\s*,\\s*"));
        orders.put(order.orderId, order);
        return order;
    }

    private static void updateOrder(Order order, JSONObject fields) {
        synchronized (order) {
            if (fields.has("order_amount")) {
                try {
                    order.amount = Double.parseDouble(fields.optString("order_amount"));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("order_amount must be a number");
                }
            }
            if (fields.has("order_note")) order.note = fields.optString("order_note");
        }
    }

    private void addMerchantRoutes() {
        route("POST", "/pg/orders", (request, path) -> Response.json(200, createOrder(request.fields()).toJSON()));
        route("GET", "/pg/orders/([^/]+)", (request, path) -> orderResponse(path.group(1), null));
        route("PUT", "/pg/orders/([^/]+)", (request, path) -> orderResponse(path.group(1), request.fields()));
        route("DELETE", "/pg/orders/([^/]+)", (request, path) -> orderResponse(path.group(1), new JSONObject().put("order_status", "TERMINATED")));
    }

    private Response orderResponse(String orderId, JSONObject change) throws Exception {
        Order order = orders.get(orderId);
        if (order == null) return Response.error(404, "order_not_found", "no order " + orderId);
        if (change != null) {
            synchronized (order) {
                if (!order.status.equals("ACTIVE")) {
                    return Response.error(409, "order_not_active", "order " + orderId + " is " + order.status);
                }
                updateOrder(order, change);
                if (change.has("order_status")) order.status = change.getString("order_status");
            }
        }
        return Response.json(200, order.toJSON());
    }
}
