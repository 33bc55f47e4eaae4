/*
 * Payment request with the same fields as InAppPayRequest, but with explicit JSON keys.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

/**
 * The expireDate property is written under the lowercase expiredate key, which matches
 * InAppPayRequest's JSON.
 */
data class InAppPaymentRequest(
    @SerializedName("applicationId")
    val applicationId: String,
    @SerializedName("orderId")
    val orderId: Int,
    @SerializedName("pan")
    val pan: String,
    @SerializedName("cvv2")
    val cvv2: String,
    @SerializedName("expiredate")
    val expireDate: String,
    @SerializedName("pin")
    val pin: String,
    @SerializedName("sign")
    val sign: String
)
