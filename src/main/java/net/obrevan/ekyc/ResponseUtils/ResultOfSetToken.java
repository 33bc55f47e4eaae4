package net.obrevan.ekyc.ResponseUtils;

/**
 * SetToken reply fields; the numbers come as Double because Gson reads JSON numbers into a
 * LinkedTreeMap that way.
 */
public class ResultOfSetToken {

    String CallerCode;
    String OrderID;
    Double Status;
    String CallbackURL;
    Double CallbackType;
    String RequestDateTime;
    String ExpirationDateTime;

    public ResultOfSetToken(String callerCode, String orderID, Double status, String callbackURL,
                            Double callbackType, String requestDateTime, String expirationDateTime) {
        CallerCode = callerCode;
        OrderID = orderID;
        Status = status;
        CallbackURL = callbackURL;
        CallbackType = callbackType;
        RequestDateTime = requestDateTime;
        ExpirationDateTime = expirationDateTime;
    }

    public String getCallbackURL() {
        return CallbackURL;
    }
}
