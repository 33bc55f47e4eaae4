/*
 * Request body holding payer identity, product, amount, tax and card fields, plus a function code
 * and a sign string.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so callers may leave any field unset, and each SerializedName
 * repeats its property name, so the JSON key stays the same if the property is renamed.
 */
data class InAppPaymentOtpRequest(
    @SerializedName("provider")
    val provider: String?,
    @SerializedName("applicationId")
    val applicationId: String?,
    @SerializedName("customerCode")
    val customerCode: String?,
    @SerializedName("amount")
    val amount: String?,
    @SerializedName("tax")
    val tax: String?,
    @SerializedName("mobile")
    val mobile: String?,
    @SerializedName("nationalId")
    val nationalId: String?,
    @SerializedName("trackingCode")
    val trackingCode: String?,
    @SerializedName("productName")
    val productName: String?,
    @SerializedName("paierName")
    val paierName: String?,
    @SerializedName("pan")
    val pan: String?,
    @SerializedName("cvv2")
    val cvv2: String?,
    @SerializedName("expiredate")
    val expiredate: String?,
    @SerializedName("functionCode")
    val functionCode: String?,
    @SerializedName("sign")
    val sign: String?
)
