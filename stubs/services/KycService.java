package services;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the identity check (eKYC) services: /eKYC/CreateJWT opens an order and gives its
 * token, signed by the replacement's key, with this server's own address as eKYC_API; the eKYC
 * server (/api/Inquiry/*) answers for that token: the steps its caller allows (all three unless
 * {@link #steps} says otherwise), SetToken, the uploads it keeps (the face match's stand-in passes
 * a selfie that decodes as a picture and is not of one colour), VerifyToken (every allowed step done), GenerateCallbackInfo (the
 * result token and its signature over Base64(UTF-16LE(token)), which the app checks against
 * res/raw/face.pem) and AbortToken. /api/RequestApprove approves a tracking code whose order
 * passed; /api/IsApproved answers from those approvals. The pictures and VerifyToken are served to
 * the caller that set the token: the same Authorization header as its SetToken (none when it sent none).
 */
public final class KycService {

    private static final Map<String, Map<String, Object>> orders = new HashMap<>();
    private static final Map<String, boolean[]> callers = new HashMap<>();
    private static final Set<String> approved = new HashSet<>();
    private static int lastOrder;

    private KycService() {
    }

    static void register() {
        orders.clear();
        callers.clear();
        approved.clear();
        ReplacementServices.route("/eKYC/CreateJWT", exchange -> {
            JsonObject request = json(ReplacementServices.body(exchange));
            Map<String, Object> answer = new LinkedHashMap<>();
            boolean ok = request.has("trackingCode") && request.has("applicationId");
            answer.put("ResultCode", ok);
            answer.put("ErrorCode", ok ? 0 : 1);
            answer.put("ErrorMessage", ok ? "" : "trackingCode and applicationId are needed");
            if (ok) {
                String caller = request.get("applicationId").getAsString();
                String orderId = String.valueOf(++lastOrder);
                Map<String, Object> claims = new LinkedHashMap<>();
                claims.put("callerCode", caller);
                claims.put("orderId", orderId);
                claims.put("trackingCode", request.get("trackingCode").getAsString());
                claims.put("customerCode", exchange.getRequestHeaders().getFirst("CustomerCode"));
                claims.put("exp", System.currentTimeMillis() / 1000 + 1000);
                String token = jwt(claims);
                Map<String, Object> order = new HashMap<>(claims);
                order.put("callbackURL", request.has("callBackURL") ? request.get("callBackURL").getAsString() : "");
                orders.put(token, order);
                callers.putIfAbsent(caller, new boolean[]{true, true, true});
                String address = "https://" + exchange.getRequestHeaders().getFirst("Host");
                answer.put("Message", "");
                answer.put("jwt", token);
                answer.put("Sign", sign(token));
                answer.put("eKYC_Web", address);
                answer.put("eKYC_API", address);
                answer.put("CallerCode", caller);
                answer.put("OrderId", orderId);
            }
            ReplacementServices.reply(exchange, ok ? 200 : 400, answer);
        });
        ReplacementServices.route("/api/Inquiry/GetTokenProviderProperties", exchange -> {
            boolean[] steps = callers.get(json(ReplacementServices.body(exchange)).get("callerCode").getAsString());
            Map<String, Object> allowed = new LinkedHashMap<>();
            if (steps != null) {
                allowed.put("SignaturePermission", steps[0]);
                allowed.put("SelfiePermission", steps[1]);
                allowed.put("VideoPermission", steps[2]);
                allowed.put("AdmittancePermission", false);
            }
            ReplacementServices.reply(exchange, 200, result(steps == null ? "Unknown caller" : null, steps == null ? null : allowed));
        });
        ReplacementServices.route("/api/Inquiry/SetToken", exchange -> {
            JsonObject request = json(ReplacementServices.body(exchange));
            Map<String, Object> order = order(request.get("tokenValue").getAsString());
            String signature = request.has("tokenSignature") ? request.get("tokenSignature").getAsString() : "";
            String refusal = order == null ? "Unknown or aborted token"
                    : !signature.equals(sign(request.get("tokenValue").getAsString())) ? "The token's signature does not verify" : null;
            Map<String, Object> set = new LinkedHashMap<>();
            if (refusal == null) {
                order.put("authorization", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                set.put("CallerCode", order.get("callerCode"));
                set.put("OrderID", order.get("orderId"));
                set.put("Status", 1);
                set.put("CallbackURL", order.get("callbackURL"));
                set.put("CallbackType", 1);
                set.put("RequestDateTime", new Date().toString());
                set.put("ExpirationDateTime", new Date(((Long) order.get("exp")) * 1000).toString());
            }
            ReplacementServices.reply(exchange, 200, result(refusal, set));
        });
        ReplacementServices.route("/api/Inquiry/GetClientInfo", exchange -> upload(exchange, "clientInfo", false));
        ReplacementServices.route("/api/Inquiry/SaveSignature", exchange -> upload(exchange, "signature", true));
        ReplacementServices.route("/api/Inquiry/SendProbImageByToken", exchange -> upload(exchange, "selfie", true));
        ReplacementServices.route("/api/Inquiry/VerifyToken", exchange -> {
            Map<String, Object> order = order(json(ReplacementServices.body(exchange)).get("tokenValue").getAsString());
            String missing = order == null ? "Unknown or aborted token" : !authorized(exchange, order) ? "Not authorized for this token" : null;
            boolean[] steps = order == null ? new boolean[3] : callers.get(order.get("callerCode"));
            String[] names = {"signature", "selfie", "video"};
            for (int i = 0; i < 3 && missing == null; i++) {
                if (steps[i] && !order.containsKey(names[i])) {
                    missing = "The " + names[i] + " step is not done";
                }
            }
            if (missing == null) {
                order.put("verified", true);
            }
            ReplacementServices.reply(exchange, 200, result(missing, null));
        });
        ReplacementServices.route("/api/Inquiry/GenerateCallbackInfo", exchange -> {
            JsonObject request = json(ReplacementServices.body(exchange));
            String token = request.get("Token").getAsString();
            Map<String, Object> order = order(token);
            ReplacementServices.reply(exchange, 200, order == null ? result("Unknown or aborted token", null)
                    : result(null, callback(token, request.get("ResultCode").getAsInt() == 1 && order.containsKey("verified"),
                            request.has("ResultMessage") && !request.get("ResultMessage").isJsonNull() ? request.get("ResultMessage").getAsString() : "")));
        });
        ReplacementServices.route("/api/Inquiry/AbortToken", exchange -> {
            Map<String, Object> order = order(json(ReplacementServices.body(exchange)).get("tokenValue").getAsString());
            if (order != null) {
                order.put("aborted", true);
            }
            ReplacementServices.reply(exchange, 200, result(order == null ? "Unknown or aborted token" : null, null));
        });
        ReplacementServices.route("/api/RequestApprove", exchange -> {
            JsonObject request = json(ReplacementServices.body(exchange));
            String trackingCode = request.get("trackingCode").getAsString();
            boolean passed = orders.values().stream().anyMatch(order -> order.get("orderId").equals(request.get("orderId").getAsString())
                    && order.get("trackingCode").equals(trackingCode) && Boolean.TRUE.equals(order.get("passed")));
            if (passed) {
                approved.add(trackingCode);
            }
            ReplacementServices.reply(exchange, 200, approval(passed, passed ? "" : "No passed identity check for this order"));
        });
        ReplacementServices.route("/api/IsApproved", exchange -> {
            boolean isApproved = approved.contains(json(ReplacementServices.body(exchange)).get("trackingCode").getAsString());
            ReplacementServices.reply(exchange, 200, approval(isApproved, ""));
        });
    }

    /** Sets which steps a caller's checks take (all three until this is called). */
    public static synchronized void steps(String callerCode, boolean signature, boolean selfie, boolean video) {
        callers.put(callerCode, new boolean[]{signature, selfie, video});
    }

    /**
     * The end of an identity check of a token, as GenerateCallbackInfo gives it to the app: the
     * result token (ResultCode 1 when passed, and the checked token as Token) and its signature.
     */
    public static synchronized Map<String, Object> callback(String token, boolean passed, String message) {
        orders.get(token).put("passed", passed);
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("ResultCode", passed ? 1 : 0);
        claims.put("ResultMessage", message);
        claims.put("Token", token);
        String resultToken = jwt(claims);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("TokenValue", resultToken);
        result.put("TokenSignature", sign(resultToken));
        return result;
    }

    /** Whether an order was aborted (AbortToken), by its token. */
    public static synchronized boolean aborted(String token) {
        return orders.containsKey(token) && orders.get(token).containsKey("aborted");
    }

    /**
     * Keeps an upload on its order. A picture must decode; the face match's stand-in refuses a
     * selfie that shows nothing (one colour, as from a covered camera).
     */
    private static void upload(HttpExchange exchange, String step, boolean picture) throws IOException {
        JsonObject request = json(ReplacementServices.body(exchange));
        Map<String, Object> order = order(request.get("tokenValue").getAsString());
        byte[] content = picture && request.has("fileData") && request.getAsJsonObject("fileData").has("content")
                ? Base64.getMimeDecoder().decode(request.getAsJsonObject("fileData").get("content").getAsString()) : new byte[0];
        BufferedImage image = picture ? ImageIO.read(new ByteArrayInputStream(content)) : null;
        String refusal = order == null ? "Unknown or aborted token"
                : picture && !authorized(exchange, order) ? "Not authorized for this token"
                : picture && image == null ? "The " + step + " picture could not be read; please take it again"
                : step.equals("selfie") && blank(image) ? "No face was found in the selfie; please take it again" : null;
        if (refusal == null) {
            order.put(step, picture ? content : request.toString());
        }
        ReplacementServices.reply(exchange, 200, result(refusal, null));
    }

    private static boolean authorized(HttpExchange exchange, Map<String, Object> order) {
        return String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).equals(order.get("authorization"));
    }

    private static boolean blank(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) != image.getRGB(0, 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static synchronized Map<String, Object> order(String token) {
        Map<String, Object> order = orders.get(token);
        return order == null || order.containsKey("aborted") ? null : order;
    }

    /** The eKYC server's reply (ResultClass): code 0 with a result, or code 1 with the refusal. */
    private static Map<String, Object> result(String refusal, Object result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("RespnseCode", refusal == null ? 0 : 1);
        answer.put("RespnseMessage", refusal == null ? "" : refusal);
        answer.put("Result", result);
        answer.put("Exception", refusal == null ? null : Collections.singletonMap("ErrorMessage", refusal));
        return answer;
    }

    private static Map<String, Object> approval(boolean resultCode, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ResultCode", resultCode);
        answer.put("Message", message);
        return answer;
    }

    private static JsonObject json(String text) {
        return ReplacementServices.GSON.fromJson(text, JsonObject.class);
    }

    /** A JWT signed RS256 with the replacement's key. */
    private static String jwt(Map<String, Object> claims) {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String signed = url.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(ReplacementServices.GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        return signed + "." + url.encodeToString(rsa("SHA256withRSA", signed.getBytes(StandardCharsets.US_ASCII)));
    }

    /** SHA1withRSA over the Base64 text of the token's UTF-16LE bytes, in Base64. */
    private static String sign(String token) {
        return Base64.getEncoder().encodeToString(rsa("SHA1withRSA",
                Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_16LE)).getBytes(StandardCharsets.US_ASCII)));
    }

    private static byte[] rsa(String algorithm, byte[] data) {
        try {
            Signature rsa = Signature.getInstance(algorithm);
            rsa.initSign(ReplacementServices.key);
            rsa.update(data);
            return rsa.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
