/*
 * Declares Retrofit calls to the activation service. Six of them POST JSON to the same relative
 * path "/activation/query" and differ only in body type and headers, so the server must tell them
 * apart by body content. Two use absolute URLs, which Retrofit uses instead of the base URL.
 */
package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.ActivationOtpConfirmResponse;
import ir.co.quaberex.dastine.model.webservice.results.LoginResponse;
import ir.co.quaberex.dastine.model.webservice.results.RecievedCertConfirmationResult;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import okhttp3.ResponseBody;

public interface ActivationApi {

    /**
     * This call and getPersonInfo share path and headers. Both return a raw ResponseBody, which
     * the caller must read and close itself.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/activation/query")
    Call<ResponseBody> newGetPersonInfo (@Header("CustomerCode") String customerCode, @Header("Signature") String signature, @Body NewGetPersonInfoRequest getPersonInfoRequest);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/activation/query")
    Call<ResponseBody> getPersonInfo (@Header("CustomerCode") String customerCode, @Header("Signature") String signature, @Body GetPersonInfoRequest getPersonInfoRequest);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/activation/query")
    Call<ResponseBody> activationOtpRequest (@Body ActivationOtpRequest personInfoRequest);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/activation/query")
    Call<LoginResponse> loginRequest (@Body LoginRequest loginRequest);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/activation/query")
    Call<ActivationOtpConfirmResponse> activationOtpConfirm (@Body ActivationOtpConfirmRequest otpRequest);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/activation/query")
    Call<GetPersonTypesResponse> getPersonTypes (@Header("CustomerCode") String customerCode, @Header("Signature") String signature, @Body GetPersonInfoRequest getPersonInfoRequest);

    /**
     * requestData travels as a URL query parameter, so this POST has no body. A Call<String> needs
     * a converter registered that can produce a String.
     */
    @POST("https://activation.service.example/api/activation/xmsrequest")
    Call<String> activationRequest (@Query("requestData") String request);

    /**
     * Fields are sent form-encoded. The customer code goes in a form field named "customercode"
     * here, not in a CustomerCode header.
     */
    @FormUrlEncoded
    @POST("https://api.service.example/api/RecievedCertConfirmation")
    Call<RecievedCertConfirmationResult> confirmReceivedCertificate (@Field("certificate") String certificate,
                                                                                      @Field("trackingCode") String trackingCode,
                                                                                      @Field("signature") String signature,
                                                                                      @Field("customercode") String customerCode);

}
