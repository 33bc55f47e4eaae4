/*
 * Declares a second interface named PaymentApi, with one JSON call that confirms a payment at the
 * lowercase path "/payment/PaymentConfirm" and sends no custom headers.
 */
package ir.co.quaberex.dastine.model.webservice.results;

import ir.co.quaberex.dastine.model.webservice.PaymentConfirmRequest;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface PaymentApi {

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/payment/PaymentConfirm")
    Call<PaymentConfirmResult> paymentConfirmation (@Body PaymentConfirmRequest paymentConfirmRequest);

}
