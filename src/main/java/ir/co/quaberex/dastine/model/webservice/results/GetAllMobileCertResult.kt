/*
 * Maps the JSON reply that lists mobile certificates: a success flag, the certificates as plain
 * strings, and an error code with its message.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName

data class GetAllMobileCertResult(
    @SerializedName("IsSuccess") val isSuccess: Boolean,
    @SerializedName("CertList") val certList: List<String>,
    @SerializedName("ErrorCode") val errorCode: Int,
    @SerializedName("ErrorMessage") val errorMessage: String
)
