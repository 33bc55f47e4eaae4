/*
 * Request body for checking a payment. The order id and amount are numbers, the identifiers are
 * strings, and any of them may be null.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class PaymentIsValidRequest(
    @SerializedName("orderId"      ) val orderId       : Long?,
    @SerializedName("amount"       ) val amount        : Long?,
    @SerializedName("nationalId"   ) val nationalId    : String?,
    @SerializedName("trackingCode" ) val trackingCode  : String?,
    @SerializedName("applicationId") val applicationId : String?
)
