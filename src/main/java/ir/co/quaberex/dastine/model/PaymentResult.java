/*
 * Integer result codes for the OTP, payment, payment validation, payment-id validation, token
 * retrieval and confirm steps, each with its own failed and succeeded pair. The values 1 to 12 are
 * all distinct, so one code gives both the step and its outcome.
 */
package ir.co.quaberex.dastine.model;

public class PaymentResult {

    public static final int OTP_SUCCEED = 1;
    public static final int OTP_FAILED = 2;

    public static final int PAYMENT_SUCCEED = 3;
    public static final int PAYMENT_FAILED = 4;

    /**
     * From this pair on, the failed code comes first, so parity does not tell the outcome: 3 means
     * success, but 5 means failure.
     */
    public static final int VALIDATE_PAYMENT_FAILED = 5;
    public static final int VALIDATE_PAYMENT_SUCCEED = 6;

    public static final int VALIDATE_PAYMENT_ID_FAILED = 7;
    public static final int VALIDATE_PAYMENT_ID_SUCCEED = 8;

    public static final int GET_PAYMENT_TOKEN_FAILED = 9;
    public static final int GET_PAYMENT_TOKEN_SUCCEED = 10;

    public static final int PARSIAN_PAYMENT_CONFIRM_FAILED = 11;
    public static final int PARSIAN_PAYMENT_CONFIRM_SUCCEED = 12;

}
