/*
 * Describes a payment-token request whose Gson keys come from @SerializedName, not from the
 * property names.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

/**
 * Two keys differ from their properties: nationalCode is written as nationalId and payerName as
 * paierName. Every field is nullable, and amount is an Int.
 */
data class GetPaymentTokenRequest(
    @SerializedName("provider"  ) val provider   : String?,
    @SerializedName("amount") val amount : Int?,
    @SerializedName("callBackURL"  ) val callBackURL   : String?,
    @SerializedName("mobile"   ) val mobile    : String?,
    @SerializedName("nationalId"  ) val nationalCode   : String?,
    @SerializedName("customerCode"  ) val customerCode   : String?,
    @SerializedName("trackingCode"  ) val trackingCode   : String?,
    @SerializedName("productName"  ) val productName   : String?,
    @SerializedName("paierName"  ) val payerName   : String?

)
