/*
 * Holds the signed person-lookup query. Gson maps camelCase properties to lowercase keys such as
 * nationalcode, while sign, license and mobileno keep their own names.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class NewGetPersonInfoRequestBody(
    val sign: String,
    val license: String,
    @SerializedName("mccode") val mcCode: String,
    @SerializedName("nationalcode") val nationalCode: String,
    @SerializedName("persontypeid") val personTypeId: String,
    @SerializedName("referencetypeid") val referenceTypeId: String,
    val mobileno: String,
)
