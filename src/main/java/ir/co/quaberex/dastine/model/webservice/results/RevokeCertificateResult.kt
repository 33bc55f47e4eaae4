/*
 * Holds the result of revoking a certificate; Gson maps capitalized JSON keys such as IsSuccess
 * onto camel-case properties.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName

/**
 * Only isSuccess is non-null; the description, error code and error message are nullable.
 */
data class RevokeCertificateResult(@SerializedName("IsSuccess") val isSuccess: Boolean,
                                   @SerializedName("Description") val description: String?,
                                   @SerializedName("ErrorCode") val errorCode: Int?,
                                   @SerializedName("ErrorMessage") val errorMessage: String?)
