/*
 * Gson-mapped reply with three strings, a Code and an RItem body; customerCode is read from the
 * all-lowercase JSON key customercode.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class GetPersonTypesResponse(
    val application: String,
    @SerializedName("customercode")
    val customerCode: String,
    val action: String,
    val code: Code,
    val body: GetPersonTypesResponseBody,
)
