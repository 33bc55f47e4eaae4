package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

/**
 * Request model for requesting payment OTP
 */
data class PaymentOtpRequest(
        @SerializedName("caName") val caName: String?,
        @SerializedName("NationalCode") val profileName: String?,
        @SerializedName("trackingCode") val paymentId: String?
)
