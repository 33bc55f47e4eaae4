/*
 * Maps the JSON reply to a KYC JWT creation request onto Kotlin properties, binding each JSON key,
 * mostly capitalized, through SerializedName to a camel-case name.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName

/**
 * Returns a success flag and error details together with the token fields jwt and sign, two eKYC
 * addresses, the caller code and an order id.
 */
data class CreateKycJWTResponse(
    @SerializedName("ResultCode")
    val resultCode: Boolean,
    @SerializedName("Message")
    val message: String,
    @SerializedName("ErrorCode")
    val errorCode: Int,
    @SerializedName("ErrorMessage")
    val errorMessage: String,
    @SerializedName("jwt")
    val jwt: String,
    @SerializedName("Sign")
    val sign: String,
    @SerializedName("eKYC_Web")
    val eKYC_Web: String,
    @SerializedName("eKYC_API")
    val eKYC_API: String,
    @SerializedName("CallerCode")
    val callerCode: String,
    @SerializedName("OrderId")
    val orderId: String
)
