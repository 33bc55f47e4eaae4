package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

/**
 * Gson sends each field under its annotated name, and a default Gson leaves null fields out of the
 * JSON.
 */
data class RevokeCertificateRequest(
        @SerializedName("certificate") val certificate: String?,
        @SerializedName("revokeCertReason") val revokeCertReason: Int?,
        @SerializedName("signature") val signature: String?,
        @SerializedName("customercode") val customercode: String?
)
