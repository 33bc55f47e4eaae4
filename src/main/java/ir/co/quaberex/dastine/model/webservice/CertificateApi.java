/*
 * Declares Retrofit calls for certificate listing, issuing, receipt confirmation, revocation and
 * payment. Most operations come in pairs: a Call-returning variant, and a variant whose last
 * parameter is a Kotlin Continuation, which Retrofit treats as a suspend function returning
 * Response<T>. Paths with a leading slash resolve from the host root. Paths without one resolve
 * relative to the base URL's path, so paired variants can reach different URLs depending on how
 * the base URL is set.
 */
package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.GetAllMobileCertResult;
import ir.co.quaberex.dastine.model.webservice.results.GetPaymentTokenResult;
import ir.co.quaberex.dastine.model.webservice.results.IssueCertificateByTrackingCodeResult;
import ir.co.quaberex.dastine.model.webservice.results.PaymentConfirmResult;
import ir.co.quaberex.dastine.model.webservice.results.RecievedCertConfirmationResult;
import ir.co.quaberex.dastine.model.webservice.results.RevokeCertificateResult;

import java.util.Map;

import kotlin.coroutines.Continuation;

import retrofit2.Call;
import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface CertificateApi {

    /**
     * The three values become caName, NationalCode and trackingCode query parameters. Retrofit
     * leaves out any parameter whose value is null.
     */
    @GET("/api/GetAllMobileCert")
    Call<GetAllMobileCertResult> getAllMobileCert(@Query("caName") String caName, @Query("NationalCode") String nationalCode, @Query("trackingCode") String trackingCode);
    /**
     * The suspend overload takes arbitrary query keys from the map. Its Object return follows the
     * coroutine convention of returning either the result or a suspension marker.
     */
    @GET("/api/GetAllMobileCert")
    Object getAllMobileCert(@QueryMap Map<String, String> query, Continuation<? super Response<GetAllMobileCertResult>> continuation);

    /**
     * The path has no leading slash, so it is appended to the base URL's path. The form variant
     * below is anchored at /api/ from the host root.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("IssueCertificateByTrackingCode")
    Call<IssueCertificateByTrackingCodeResult> issueCertificateByTrackingCode(@Body IssueCertRequest issueCertRequest);
    /**
     * Each argument becomes one form field, with the CSR passed as a string alongside the tracking
     * code, payment id and signature.
     */
    @FormUrlEncoded
    @POST("/api/IssueCertificateByTrackingCode")
    Object issueCertificateByTrackingCode(@Field("caName") String caName,
                                                                      @Field("profileName") String profileName,
                                                                      @Field("trackingCode") String trackingCode,
                                                                      @Field("paymentId") String paymentId,
                                                                      @Field("signature") String signature,
                                                                      @Field("customerCode") String customerCode,
                                                                      @Field("csr") String csr,
                                                                      Continuation<? super Response<IssueCertificateByTrackingCodeResult>> continuation);

    /**
     * Like the issue call above, this JSON variant resolves relative to the base URL, while its
     * form twin below targets /api/ from the host root.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("RecievedCertConfirmation")
    Call<RecievedCertConfirmationResult> confirmReceivedCertificate (@Body ConfirmReceivedCertRequest confirmReceivedCertRequest);
    @FormUrlEncoded
    @POST("/api/RecievedCertConfirmation")
    Object confirmReceivedCertificate (@Field("certificate") String certificate,
                                       @Field("trackingCode") String trackingCode,
                                       @Field("signature") String signature,
                                       @Field("customercode") String customerCode,
                                       Continuation<? super Response<RecievedCertConfirmationResult>> continuation);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("RevokeCertificate")
    Call<RevokeCertificateResult> revokeCertificate (@Body RevokeCertificateRequest revokeCertificateRequest);

    /**
     * The int reason is sent as its decimal text in the revokeCertReason form field.
     */
    @FormUrlEncoded
    @POST("/api/RevokeCertificate")
    Response<RevokeCertificateResult> revokeCertificate (@Field("certificate") String certificate,
                                                                           @Field("signature") String signature,
                                                                           @Field("customercode") String customerCode,
                                                                           @Field("revokeCertReason") int revokeCertReason);

    /**
     * These two payment calls sit under /IPGPayment/ from the host root, not under /api/.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/IPGPayment/GetPaymentToken")
    Call<GetPaymentTokenResult> getPaymentToken (@Body GetPaymentTokenRequest getPaymentTokenRequest);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/IPGPayment/PaymentConfirm")
    Call<PaymentConfirmResult> paymentConfirmation (@Body PaymentConfirmRequest paymentConfirmRequest);


}
