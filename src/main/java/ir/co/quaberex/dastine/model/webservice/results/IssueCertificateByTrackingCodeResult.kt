package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName

/**
 * The annotations name the JSON keys; every field except isSuccess is nullable.
 */
data class IssueCertificateByTrackingCodeResult(
    @SerializedName("IsSuccess") val isSuccess: Boolean,
    @SerializedName("Description") val description: String?,
    @SerializedName("ErrorCode") val errorCode: Int?,
    @SerializedName("ErrorMessage") val errorMessage: String?,
    @SerializedName("Certificate") val certificate: String?
)
