/*
 * STAND-IN for the payment backend's checkout API (config, payments, order status, saved cards):
 * not the real service. Routes of BackendStub, over its orders; every answer is computed from the
 * order and the request.
 *
 * Request formats (designed here from the core module's callers). Paths are under /pg/ on either
 * API host and name the order by its payment session id; each request needs the header
 * x-api-version: 2021-05-21 (else 400 api_version_invalid). An unknown session -> 404
 * session_not_found. Every error is {"message", "code", "type": "invalid_request_error"}.
 *   GET    /pg/view/sessions/{session}/config[?payment_modes=CARD,UPI,NB,WALLET,EMI,PAY_LATER,PAYPAL]
 *          -> 200 the checkout config in the format of core's ConfigResponse: the order's id,
 *          amount and currency, the merchant's name and logo, the customer's phone, and each mode
 *          that both the order's payment_methods and payment_modes (every mode when absent) allow:
 *          card: the networks taken (visa, mastercard, rupay, amex); upi: intent, collect, qrcode;
 *          net_banking, wallet (order method wallet or app), pay_later: the providers whose limits
 *          hold the amount; emi: the banks whose minimum the amount reaches, each with 3, 6, 9 and
 *          12-month plans computed from the amount; paypal. Features: fetch_saved_cards when the
 *          customer has an id, nfc_card_read when cards are offered.
 *   POST   /pg/view/sessions/{session}/pay  JSON {"payment_method": {kind: details}, "save_instrument": bool}
 *          with one kind:  upi {"channel": "collect", "upi_id"} | {"channel": "link"} | {"channel": "qrcode"}
 *                          netbanking {"netbanking_bank_code"}   wallet, paylater {"provider": nick, "phone"}
 *                          card {"card_number", "card_holder_name", "card_expiry_mm", "card_expiry_yy",
 *                                "card_cvv"} or {"instrument_id", "card_cvv"}
 *                          emi {the new-card fields, "emi_bank": nick, "emi_tenure": months}
 *          Refused: an order not ACTIVE (409 order_not_active); a kind, provider, bank or plan the
 *          config does not offer (400 payment_method_unsupported); then 400 with upi_id_invalid (not
 *          name@handle), card_number_invalid (fails Luhn), card_not_supported (a network not taken),
 *          card_holder_name_invalid (not letters, spaces, dots), instrument_invalid (not the
 *          customer's saved card), phone_ineligible (pay later for a phone other than the order
 *          customer's). Else the order is PAID, a new card with save_instrument is saved for a
 *          customer with an id, and -> 200 {"txn_id", "channel"} plus: collect (nothing: the request
 *          went to the VPA); link {"url": the upi://pay link}; qrcode {"qr": base64 PNG without line
 *          breaks, a placeholder square}; redirect {"url": the page that completes the payment} for
 *          net banking, wallet, pay later, card and EMI.
 *   GET    /pg/view/pay/{txn_id} -> 200 text/html, that page.
 *   GET    /pg/view/sessions/{session}/recon -> 200 {"order_id", "order_status"}
 *   GET    /pg/view/sessions/{session}/saved_cards
 *          -> 200 {"saved_cards": [{"instrument_id", "instrument_display": "XXXX XXXX XXXX 1111"}]},
 *          the customer's cards (none without a customer id)
 *   DELETE /pg/view/sessions/{session}/saved_cards/{instrument_id}
 *          -> 200 {"instrument_id", "status": "DELETED"}; 404 instrument_not_found
 */
package com.cashfree.pg.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class PaymentRoutes {

    private static final String MERCHANT_NAME = "Stand-in Store";
    private static final List<String> NETWORKS = Arrays.asList("visa", "mastercard", "rupay", "amex");
    /** Number prefix to network, as the SDK's card types read them. */
    private static final String[][] PREFIXES = {{"3[47]", "amex"}, {"3(0[0-5]|[689])", "diners"}, {"4", "visa"},
            {"5[1-5]|2[2-7]", "mastercard"}, {"508|60[6-8]|65[23]|8[12]", "rupay"}};
    /** nick, display name, code, highest amount taken. */
    private static final Object[][] BANKS = {{"sbi", "State Bank Of India", 3044, 500000}, {"hdfc", "HDFC Bank", 3021, 1000000},
            {"icici", "ICICI Bank", 3022, 1000000}, {"axis", "Axis Bank", 3003, 300000}, {"yes", "Yes Bank", 3038, 100000},
            {"kotak", "Kotak Mahindra Bank", 3032, 500000}, {"bob", "Bank of Baroda", 3005, 200000}};
    private static final Object[][] WALLETS = {{"phonepe", "PhonePe", 4009, 10000}, {"paytm", "Paytm", 4007, 10000},
            {"amazon", "Amazon Pay", 4006, 10000}, {"mobikwik", "MobiKwik", 4001, 5000}};
    private static final Object[][] PAY_LATER = {{"simpl", "Simpl", 4502, 25000}, {"lazypay", "LazyPay", 4503, 10000},
            {"epaylater", "ePayLater", 4501, 50000}};
    /** nick, display name, lowest amount, yearly interest in percent. */
    private static final Object[][] EMI_BANKS = {{"hdfc", "HDFC Bank", 3000, 13.0}, {"icici", "ICICI Bank", 1500, 14.0},
            {"kotak", "Kotak Mahindra Bank", 2500, 15.0}};
    /** SDK mode name, order method names that allow it, config key. */
    private static final String[][] MODES = {{"CARD", "card", "card"}, {"UPI", "upi", "upi"}, {"NB", "nb", "net_banking"},
            {"WALLET", "wallet app", "wallet"}, {"EMI", "emi", "emi"}, {"PAY_LATER", "paylater", "pay_later"}, {"PAYPAL", "paypal", "paypal"}};

    private final Map<String, BackendStub.Order> orders;
    /** customer id -> instrument id -> masked number. */
    private final Map<String, Map<String, String>> savedCards = new ConcurrentHashMap<>();
    private final Map<String, BackendStub.Order> payments = new ConcurrentHashMap<>();
    private final String qr;

    private PaymentRoutes(Map<String, BackendStub.Order> orders) throws Exception {
        this.orders = orders;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 64, 64);
        graphics.setColor(Color.BLACK);
        graphics.fillRect(8, 8, 48, 48);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        qr = Base64.getEncoder().encodeToString(png.toByteArray());
    }

    static void addTo(BackendStub stub, Map<String, BackendStub.Order> orders) throws Exception {
        PaymentRoutes routes = new PaymentRoutes(orders);
        String session = "/pg/view/sessions/([^/]+)/";
        stub.route("GET", session + "config", routes.forSession((request, order) -> BackendStub.Response.json(200,
                routes.config(order, request.query == null ? null : request.fields().optString("payment_modes", null)))));
        stub.route("POST", session + "pay", routes.forSession(routes::pay));
        stub.route("GET", session + "recon", routes.forSession((request, order) -> BackendStub.Response.json(200,
                new JSONObject().put("order_id", order.orderId).put("order_status", order.status))));
        stub.route("GET", session + "saved_cards", routes.forSession((request, order) -> {
            JSONArray cards = new JSONArray();
            for (Map.Entry<String, String> card : routes.cards(order).entrySet()) {
                cards.put(new JSONObject().put("instrument_id", card.getKey()).put("instrument_display", card.getValue()));
            }
            return BackendStub.Response.json(200, new JSONObject().put("saved_cards", cards));
        }));
        stub.route("DELETE", session + "saved_cards/([^/]+)", (request, path) -> routes.forSession((r, order) -> {
            if (routes.cards(order).remove(path.group(2)) == null) {
                return BackendStub.Response.error(404, "instrument_not_found", "no saved card " + path.group(2));
            }
            return BackendStub.Response.json(200, new JSONObject().put("instrument_id", path.group(2)).put("status", "DELETED"));
        }).handle(request, path));
        stub.route("GET", "/pg/view/pay/([^/]+)", (request, path) -> {
            BackendStub.Order order = routes.payments.get(path.group(1));
            if (order == null) return BackendStub.Response.error(404, "payment_not_found", "no payment " + path.group(1));
            String page = "<html><body>Payment " + path.group(1) + " for order " + order.orderId + " is " + order.status
                    + ". You can return to the app.</body></html>";
            return new BackendStub.Response(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        });
    }

    private interface SessionHandler {
        BackendStub.Response handle(BackendStub.Received request, BackendStub.Order order) throws Exception;
    }

    /** Checks the API version and finds the path's session before the handler runs. */
    private BackendStub.Handler forSession(SessionHandler handler) {
        return (request, path) -> {
            if (!"2021-05-21".equals(request.header("x-api-version"))) {
                return BackendStub.Response.error(400, "api_version_invalid", "x-api-version must be 2021-05-21");
            }
            for (BackendStub.Order order : orders.values()) {
                if (order.paymentSessionId.equals(path.group(1))) return handler.handle(request, order);
            }
            return BackendStub.Response.error(404, "session_not_found", "no payment session " + path.group(1));
        };
    }

    private Map<String, String> cards(BackendStub.Order order) {
        String customerId = order.customer.optString("customer_id");
        return customerId.isEmpty() ? new LinkedHashMap<>() : savedCards.computeIfAbsent(customerId, id -> new ConcurrentHashMap<>());
    }

    /** The config, with the modes asked for (a comma list of SDK mode names; null asks for all). */
    private JSONObject config(BackendStub.Order order, String asked) throws Exception {
        JSONObject modes = new JSONObject();
        List<String> askedModes = asked == null ? null : Arrays.asList(asked.split(","));
        for (String[] mode : MODES) {
            boolean allowed = false;
            for (String method : mode[1].split(" ")) allowed |= order.paymentMethods.contains(method);
            if (allowed && (askedModes == null || askedModes.contains(mode[0]))) modes.put(mode[2], options(mode[2], order.amount));
        }
        boolean hasCustomerId = !order.customer.optString("customer_id").isEmpty();
        return new JSONObject()
                .put("order_details", new JSONObject().put("order_id", order.orderId).put("order_amount", order.amount)
                        .put("order_currency", order.currency))
                .put("merchant_info", new JSONObject().put("merchant_name", MERCHANT_NAME)
                        .put("merchant_logo", "https://cashfreelogo.cashfree.com/assets_images/pg/merchant/logo.png"))
                .put("customer_details", new JSONObject().put("customer_phone", order.customer.optString("customer_phone")))
                .put("payment_modes", modes)
                .put("feature_config", new JSONObject()
                        .put("features", new JSONObject().put("fetch_saved_cards", hasCustomerId)
                                .put("nfc_card_read", modes.has("card")).put("recording_allowed", false))
                        .put("payment_mode_config", new JSONObject()
                                .put("upi_priority_apps", new JSONArray(Arrays.asList("com.phonepe.app", "com.google.android.apps.nbu.paisa.user")))
                                .put("upi_blacklisted_apps", new JSONArray())));
    }

    private static JSONArray options(String key, double amount) throws Exception {
        switch (key) {
            case "card":
                return new JSONArray(NETWORKS);
            case "upi":
                return new JSONArray(Arrays.asList("intent", "collect", "qrcode"));
            case "net_banking":
                return providers(BANKS, amount);
            case "wallet":
                return providers(WALLETS, amount);
            case "pay_later":
                return providers(PAY_LATER, amount);
            case "emi":
                JSONArray banks = new JSONArray();
                for (Object[] bank : EMI_BANKS) {
                    if (amount < (Integer) bank[2]) continue;
                    double rate = (Double) bank[3];
                    JSONArray schemes = new JSONArray();
                    for (int months : new int[]{3, 6, 9, 12}) {
                        // The usual reducing-balance instalment at the yearly rate, monthly.
                        double r = rate / 1200, growth = Math.pow(1 + r, months);
                        double emi = Math.round(amount * r * growth / (growth - 1) * 100) / 100.0;
                        schemes.put(new JSONObject().put("months", months).put("interest", rate).put("emi_amount", emi)
                                .put("total_amount", Math.round(emi * months * 100) / 100.0));
                    }
                    banks.put(new JSONObject().put("nick", bank[0]).put("name", bank[1]).put("schemes", schemes));
                }
                return banks;
            default:
                return new JSONArray(Arrays.asList("paypal"));
        }
    }

    private static JSONArray providers(Object[][] table, double amount) throws Exception {
        JSONArray list = new JSONArray();
        for (Object[] row : table) {
            if (amount <= (Integer) row[3]) list.put(new JSONObject().put("nick", row[0]).put("display", row[1]).put("code", row[2]));
        }
        return list;
    }

    private BackendStub.Response pay(BackendStub.Received request, BackendStub.Order order) throws Exception {
        JSONObject method = request.fields().optJSONObject("payment_method");
        if (method == null || method.length() != 1) throw new IllegalArgumentException("payment_method must hold one kind");
        String kind = method.keys().next();
        JSONObject details = method.getJSONObject(kind);
        synchronized (order) {
            if (!order.status.equals("ACTIVE")) {
                return BackendStub.Response.error(409, "order_not_active", "order " + order.orderId + " is " + order.status);
            }
            JSONObject modes = config(order, null).getJSONObject("payment_modes");
            String refusal = refusal(kind, details, modes.optJSONArray(kind.equals("netbanking") ? "net_banking"
                    : kind.equals("paylater") ? "pay_later" : kind), order);
            if (refusal != null) {
                return BackendStub.Response.error(400, refusal, refusal.replace('_', ' ') + " for order " + order.orderId);
            }
            order.status = "PAID";
        }
        String txnId = "txn_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        payments.put(txnId, order);
        String number = details.optString("card_number").replaceAll("\\D", "");
        if (kind.equals("card") && request.fields().optBoolean("save_instrument") && !number.isEmpty()) {
            cards(order).put("ins_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
                    "XXXX XXXX XXXX " + number.substring(number.length() - 4));
        }
        JSONObject answer = new JSONObject().put("txn_id", txnId);
        String channel = details.optString("channel");
        if (kind.equals("upi") && channel.equals("collect")) {
            return BackendStub.Response.json(200, answer.put("channel", "collect"));
        } else if (kind.equals("upi") && channel.equals("qrcode")) {
            return BackendStub.Response.json(200, answer.put("channel", "qrcode").put("qr", qr));
        } else if (kind.equals("upi")) {
            String link = "upi://pay?pa=standin.store@upi&pn=" + URLEncoder.encode(MERCHANT_NAME, "UTF-8") + "&tr=" + txnId
                    + "&am=" + String.format(Locale.ROOT, "%.2f", order.amount) + "&cu=" + order.currency;
            return BackendStub.Response.json(200, answer.put("channel", "link").put("url", link));
        }
        return BackendStub.Response.json(200, answer.put("channel", "redirect").put("url", "https://" + request.host + "/pg/view/pay/" + txnId));
    }

    /** The error code that refuses the payment, or null. offered is the config's list for the kind. */
    private String refusal(String kind, JSONObject details, JSONArray offered, BackendStub.Order order) {
        if (offered == null || offered.length() == 0) return "payment_method_unsupported";
        switch (kind) {
            case "upi":
                return details.optString("channel").equals("collect") && !details.optString("upi_id").matches("[\\w.\\-]{2,256}@[A-Za-z]{2,64}")
                        ? "upi_id_invalid" : null;
            case "netbanking":
                return offers(offered, "code", details.optString("netbanking_bank_code")) ? null : "payment_method_unsupported";
            case "wallet":
            case "paylater":
                if (!offers(offered, "nick", details.optString("provider"))) return "payment_method_unsupported";
                return kind.equals("paylater") && !details.optString("phone").equals(order.customer.optString("customer_phone"))
                        ? "phone_ineligible" : null;
            case "card":
                if (details.has("instrument_id")) {
                    return cards(order).containsKey(details.optString("instrument_id")) ? null : "instrument_invalid";
                }
                return cardRefusal(details);
            case "emi":
                for (int i = 0; i < offered.length(); i++) {
                    JSONObject bank = offered.optJSONObject(i);
                    if (bank.optString("nick").equals(details.optString("emi_bank"))
                            && offers(bank.optJSONArray("schemes"), "months", details.optString("emi_tenure"))) {
                        return cardRefusal(details);
                    }
                }
                return "payment_method_unsupported";
            default:
                return "payment_method_unsupported";
        }
    }

    private static boolean offers(JSONArray offered, String key, String value) {
        for (int i = 0; i < offered.length(); i++) {
            if (offered.optJSONObject(i).optString(key).equals(value)) return true;
        }
        return false;
    }

    private static String cardRefusal(JSONObject details) {
        String number = details.optString("card_number").replaceAll("[ -]", "");
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) return "card_number_invalid";
        String network = null;
        for (String[] prefix : PREFIXES) {
            if (network == null && number.matches("(" + prefix[0] + ").*")) network = prefix[1];
        }
        if (!NETWORKS.contains(network)) return "card_not_supported";
        return details.optString("card_holder_name").trim().matches("[A-Za-z][A-Za-z .]*") ? null : "card_holder_name_invalid";
    }
}
