package services;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the signing queue service (/notification/*): keeps per CustomerCode the signing
 * requests that {@link #put} queues, lists them for getSigningList and removes one by its signing
 * token for RemoveFromQueue.
 */
public final class SignQueueService {

    private static final Map<String, List<Map<String, Object>>> queues = new HashMap<>();
    private static int lastId;

    private SignQueueService() {
    }

    static void register() {
        queues.clear();
        ReplacementServices.route("/notification/getSigningList", exchange -> {
            ReplacementServices.body(exchange);
            Map<String, Object> answer = result();
            answer.put("NotificationList", queue(exchange.getRequestHeaders().getFirst("CustomerCode")));
            ReplacementServices.reply(exchange, 200, answer);
        });
        ReplacementServices.route("/notification/RemoveFromQueue", exchange -> {
            String token = ReplacementServices.GSON.fromJson(ReplacementServices.body(exchange), JsonObject.class).get("signingToken").getAsString();
            boolean removed = queue(exchange.getRequestHeaders().getFirst("CustomerCode")).removeIf(item -> token.equals(item.get("SigningToken")));
            Map<String, Object> answer = result();
            answer.put("IsSuccess", removed);
            answer.put("ErrorMessage", removed ? "" : "Not in the queue: " + token);
            ReplacementServices.reply(exchange, 200, answer);
        });
    }

    /** Queues a signing request for a customer, as a gateway does; returns its signing token. */
    public static synchronized String put(String customerCode, String owner, String subject, String signUrl) {
        Date now = new Date();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Id", ++lastId);
        item.put("SigningToken", "token-" + lastId);
        item.put("Owner", owner);
        item.put("Subject", subject);
        item.put("Gateway", owner);
        item.put("SingURL", signUrl);
        item.put("ImageURL", "");
        item.put("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
        app.persian.PersianCalendar persian = new app.persian.PersianCalendar();
        persian.setTimeInMillis(now.getTime());
        item.put("PersianDate", persian.formatDate());
        queue(customerCode).add(item);
        return (String) item.get("SigningToken");
    }

    private static synchronized List<Map<String, Object>> queue(String customerCode) {
        return queues.computeIfAbsent(customerCode, code -> new ArrayList<>());
    }

    private static Map<String, Object> result() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("IsSuccess", true);
        answer.put("Description", "");
        answer.put("ErrorCode", 0);
        answer.put("ErrorMessage", "");
        return answer;
    }
}
