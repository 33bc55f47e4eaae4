/*
 * Gson reads this payment reply, but the key names do not match the property names: profileName
 * comes from NationalCode and paymentId from trackingCode.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class InAppPaymentResponse(
    @SerializedName("caName") val caName: String?,
    @SerializedName("NationalCode") val profileName: String?,
    @SerializedName("trackingCode") val paymentId: String?,
)
