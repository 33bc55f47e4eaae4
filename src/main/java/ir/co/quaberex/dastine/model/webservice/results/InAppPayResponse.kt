/*
 * Carries a payment reply with a success flag, an integer order id, an error code and a message,
 * each mapped from a capitalized JSON key.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName

data class InAppPayResponse(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean,
    @SerializedName("OrderId")
    val orderId: Int,
    @SerializedName("ErrorCode")
    val errorCode: Int,
    @SerializedName("ErrorMessage")
    val errorMessage: String
)
