/*
 * Holds a person-info reply as Gson maps it, renaming the JSON key customercode to customerCode.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class NewGetPersonInfoResponse(
    val application: String,
    @SerializedName("customercode")
    val customerCode: String,
    val action: String,
    val code: Code,
    val body: NewGetPersonInfoResponseBody
)
