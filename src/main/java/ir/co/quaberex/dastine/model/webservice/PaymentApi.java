/*
 * Declares Retrofit calls for payments: gateway token and confirmation, OTP-based in-app payment,
 * and a payment validity check. All post JSON under /Payment/. The gateway calls take caller-built
 * headers through a map, while the others take a fixed CustomerCode and Signature header pair.
 */
package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.GetPaymentTokenResult;
import ir.co.quaberex.dastine.model.webservice.results.InAppPayResponse;
import ir.co.quaberex.dastine.model.webservice.results.InAppPaymentOtpResponse;
import ir.co.quaberex.dastine.model.webservice.results.PaymentConfirmResult;

import java.util.Map;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface PaymentApi {

    /**
     * Each map entry becomes a request header, added alongside the fixed Content-Type. The caller
     * decides which headers to send.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/Payment/IPGGetToken")
    Call<GetPaymentTokenResult> getPaymentToken (@HeaderMap Map<String, String> headers, @Body GetPaymentTokenRequest getPaymentTokenRequest);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/Payment/IPGConfirm")
    Call<PaymentConfirmResult> paymentConfirmation (@HeaderMap Map<String, String> headers, @Body PaymentConfirmRequest paymentConfirmRequest);

    /**
     * The two in-app calls run in sequence: this one requests an OTP, then inAppPayment below
     * submits the payment with its own request.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/Payment/InAppGetOTP")
    Call<InAppPaymentOtpResponse> getInAppPaymentOtp (@Header("CustomerCode") String customerCode, @Header("Signature") String signature, @Body InAppPaymentOtpRequest request);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/Payment/InAppPay")
    Call<InAppPayResponse> inAppPayment (@Header("CustomerCode") String customerCode, @Header("Signature") String signature, @Body InAppPayRequest request);

    /**
     * This call uses the same header pair as the in-app calls and returns a typed
     * PaymentIsValidResponse.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/Payment/PaymentIsValid")
    Call<PaymentIsValidResponse> paymentIsValid (@Header("CustomerCode") String customerCode, @Header("Signature") String signature, @Body PaymentIsValidRequest request);


}
