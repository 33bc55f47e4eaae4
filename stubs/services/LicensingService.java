package services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the licence (activation) server's query path (/activation/query): the activation
 * OTP request and its confirmation (and the login, same envelope). A licence server's stand-in
 * always refuses: it answers the request's own envelope (application, customercode, action) with a
 * non-zero code whose message names what was refused, and no body.
 */
public final class LicensingService {

    /** The code id of a refusal; the app takes any id but 0 as one. */
    static final int REFUSED = 1;

    private LicensingService() {
    }

    static void register() {
        ReplacementServices.route("/activation/query", exchange -> {
            JsonObject request = ReplacementServices.GSON.fromJson(ReplacementServices.body(exchange), JsonObject.class);
            JsonObject body = request.has("body") && request.get("body").isJsonObject() ? request.getAsJsonObject("body") : new JsonObject();
            String action = text(request.get("action"));
            Map<String, Object> code = new LinkedHashMap<>();
            code.put("id", REFUSED);
            code.put("message", body.has("nationalid")
                    ? "Refused (" + action + "): national id " + text(body.get("nationalid")) + ", mobile " + text(body.get("tel")) + " holds no licence"
                    : "Refused (" + action + "): licence " + text(body.get("license")) + " is not active");
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("application", text(request.get("application")));
            answer.put("customercode", text(request.get("customercode")));
            answer.put("action", action);
            answer.put("code", code);
            answer.put("body", "");
            ReplacementServices.reply(exchange, 200, answer);
        });
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
