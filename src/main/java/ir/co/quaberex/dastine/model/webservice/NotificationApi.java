/*
 * Declares Retrofit calls that fetch a signing list and remove a notification from a queue. Both
 * send JSON with CustomerCode and Signature headers.
 */
package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.GetSigningListResponse;
import ir.co.quaberex.dastine.model.webservice.results.RemoveFromQueueResponse;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface NotificationApi {

    /**
     * The customer code and signature go in headers, not the body, so the request object carries
     * only the query data.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/notification/getSigningList")
    Call<GetSigningListResponse> getSigningList (@Header("CustomerCode") String customerCode, @Header("Signature") String signature,
                                              @Body GetSigningListRequest personInfoRequest);

    /**
     * This uses the same header pair as getSigningList; only the path and the body type differ.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/notification/RemoveFromQueue")
    Call<RemoveFromQueueResponse> deleteNotifFromQueue (@Header("CustomerCode") String customerCode, @Header("Signature") String signature,
                                              @Body RemoveFromQueueRequest getPersonInfoRequest);
}
