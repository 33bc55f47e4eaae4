package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these non-null String properties by reflection, so a key absent from the JSON leaves
 * null in them despite the declared types.
 */
data class Info(
    @SerializedName("McCode")
    val mcCode: String,
    @SerializedName("NationalCode")
    val nationalCode: String,
    @SerializedName("Name")
    val name: String,
    @SerializedName("EnName")
    val enName: String,
    @SerializedName("Family")
    val family: String,
    @SerializedName("EnFamily")
    val enFamily: String,
)
