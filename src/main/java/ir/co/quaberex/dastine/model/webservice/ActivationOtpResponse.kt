/*
 * Webservice reply model in which the JSON key customercode fills customerCode, and body is
 * nullable, so callers must check it before use.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class ActivationOtpResponse(
        val application: String,
        @SerializedName("customercode")
        val customerCode: String,
        val action: String,
        val code: Code,
        val body: Body?
)
