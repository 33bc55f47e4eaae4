package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, and Gson by default omits null fields when serializing, so unset values
 * are left out of the request rather than sent as null.
 */
data class IssueCertRequest(
    @SerializedName("caName") val caName: String?,
    @SerializedName("profileName") val profileName: String?,
    @SerializedName("paymentId") val paymentId: String?,
    @SerializedName("signature") val signature: String?,
    @SerializedName("customerCode") val customerCode: String?,
    @SerializedName("trackingCode") val trackingCode: String?,
    @SerializedName("csr") val csr: String?,
)
