/*
 * Declares a single Retrofit call that posts a JSON request to create an eKYC JWT. The customer
 * code and signature go in request headers.
 */
package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.CreateKycJWTResponse;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface KycApi {

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/eKYC/CreateJWT")
    Call<CreateKycJWTResponse> createKycJwtToken (@Header("CustomerCode") String customerCode, @Header("Signature") String signature, @Body CreateKycJWTRequest getPersonInfoRequest);
}
