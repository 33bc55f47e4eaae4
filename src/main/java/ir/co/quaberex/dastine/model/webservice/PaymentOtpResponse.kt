package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

/**
 * Response model for payment OTP request
 */
data class PaymentOtpResponse(
        @SerializedName("caName") val caName: String?,
        @SerializedName("NationalCode") val profileName: String?,
        @SerializedName("trackingCode") val paymentId: String?
)
