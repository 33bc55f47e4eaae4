/*
 * Wraps the single "requestdata" string returned for an activation request.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName

data class ActivationResult(
    @SerializedName("requestdata")
    val requestdata: String
)
