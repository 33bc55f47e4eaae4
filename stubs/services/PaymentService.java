package services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the payment service (/Payment/*): the gateway (IPG) payment token and its
 * confirmation, the in-app card payment (one-time password request, then the payment) and the check
 * whether an order is paid. Payment is billing: every order stays unpaid until {@link #markPaid}
 * (a test's own call, the bank's settlement) marks it paid. Orders are kept per tracking code, with
 * the order id and gateway token given out for them. The card fields and the one-time password come
 * encrypted to the signer certificate, whose key this stand-in does not hold, so they are not read.
 */
public final class PaymentService {

    private static final List<Map<String, Object>> orders = new ArrayList<>();
    private static int lastOrderId;

    private PaymentService() {
    }

    static void register() {
        orders.clear();
        lastOrderId = 0;
        ReplacementServices.route("/Payment/IPGGetToken", exchange -> {
            JsonObject request = request(exchange);
            Map<String, Object> order = order(text(request, "trackingCode"), text(request, "amount"));
            order.put("Type", "ipg");
            order.put("Token", UUID.randomUUID().toString());
            Map<String, Object> answer = result(true, order, "");
            answer.put("RedirectURL", "https://gateway.example/startpayment?token=" + order.get("Token"));
            ReplacementServices.reply(exchange, 200, answer);
        });
        ReplacementServices.route("/Payment/IPGConfirm", exchange -> {
            JsonObject request = request(exchange);
            Map<String, Object> order = find(text(request, "token"));
            boolean paid = order != null && order.get("OrderId").toString().equals(text(request, "orderId")) && paid(order);
            Map<String, Object> answer = result(paid, order, paid ? "" : "Not paid: order " + text(request, "orderId"));
            answer.put("PaymentId", paid ? order.get("Token") : null);
            ReplacementServices.reply(exchange, 200, answer);
        });
        ReplacementServices.route("/Payment/InAppGetOTP", exchange -> {
            JsonObject request = request(exchange);
            Map<String, Object> order = order(text(request, "trackingCode"), text(request, "amount"));
            order.put("Type", "inapp");
            ReplacementServices.reply(exchange, 200, result(true, order, "One-time password sent to " + text(request, "mobile")));
        });
        ReplacementServices.route("/Payment/InAppPay", exchange -> {
            JsonObject request = request(exchange);
            Map<String, Object> order = find(text(request, "orderId"));
            boolean paid = order != null && paid(order);
            ReplacementServices.reply(exchange, 200, result(paid, order, paid ? "" : "Not paid: order " + text(request, "orderId")));
        });
        ReplacementServices.route("/Payment/PaymentIsValid", exchange -> {
            JsonObject request = request(exchange);
            String orderId = text(request, "orderId");
            Map<String, Object> order = orderId.isEmpty() ? order(text(request, "trackingCode"), text(request, "amount")) : find(orderId);
            boolean paid = order != null && paid(order);
            Map<String, Object> answer = result(true, order, "");
            answer.put("State", paid ? "valid" : order == null ? "unknown" : "unpaid");
            if (order != null) {
                answer.put("Amount", order.get("Amount"));
                answer.put("Tax", 0);
                answer.put("TotalAmount", order.get("Amount"));
                answer.put("PayDate", order.get("PayDate"));
                Map<String, Object> method = new LinkedHashMap<>();
                method.put("Type", order.get("Type"));
                method.put("Provider", "gateway.example");
                answer.put("PaymentMethod", method);
            }
            ReplacementServices.reply(exchange, 200, answer);
        });
    }

    /** Marks an order paid, found by its tracking code, order id or gateway token (a new order for an unknown tracking code). */
    public static synchronized void markPaid(String orderOrToken) {
        Map<String, Object> order = find(orderOrToken);
        if (order == null) {
            order = order(orderOrToken, "0");
        }
        order.put("PayDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    }

    /**
     * The token that the gateway's page hands back to the app when the user leaves it: status "0"
     * when the order is paid, "1" when not, with the order id and gateway token.
     */
    public static synchronized String gatewayReturn(String orderOrToken) {
        Map<String, Object> order = find(orderOrToken);
        JsonObject payload = new JsonObject();
        payload.addProperty("status", paid(order) ? "0" : "1");
        payload.addProperty("OrderId", order.get("OrderId").toString());
        payload.addProperty("Token", (String) order.get("Token"));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The order for a tracking code, made on its first request. */
    private static synchronized Map<String, Object> order(String trackingCode, String amount) {
        Map<String, Object> order = find(trackingCode);
        if (order == null) {
            order = new LinkedHashMap<>();
            order.put("TrackingCode", trackingCode);
            order.put("OrderId", ++lastOrderId);
            order.put("Type", "ipg");
            orders.add(order);
        }
        order.put("Amount", amount.isEmpty() ? 0 : Integer.parseInt(amount));
        return order;
    }

    private static synchronized Map<String, Object> find(String key) {
        for (Map<String, Object> order : orders) {
            if (key.equals(order.get("TrackingCode")) || key.equals(order.get("OrderId").toString()) || key.equals(order.get("Token"))) {
                return order;
            }
        }
        return null;
    }

    private static boolean paid(Map<String, Object> order) {
        return order.get("PayDate") != null;
    }

    private static JsonObject request(HttpExchange exchange) throws IOException {
        return ReplacementServices.GSON.fromJson(ReplacementServices.body(exchange), JsonObject.class);
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static Map<String, Object> result(boolean success, Map<String, Object> order, String error) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("IsSuccess", success);
        answer.put("OrderId", order == null ? 0 : order.get("OrderId"));
        answer.put("Description", "");
        answer.put("ErrorCode", success ? 0 : 1);
        answer.put("ErrorMessage", error);
        return answer;
    }
}
