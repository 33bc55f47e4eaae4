/*
 * Has the same four fields and JSON key mapping as InAppPayResponse, so either type reads the same
 * reply shape.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName

data class InAppPaymentOtpResponse(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean,
    @SerializedName("OrderId")
    val orderId: Int,
    @SerializedName("ErrorCode")
    val errorCode: Int,
    @SerializedName("ErrorMessage")
    val errorMessage: String
)
