/*
 * Request body for confirming a payment. Every field is nullable, and by default Gson leaves null
 * fields out of the JSON.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class PaymentConfirmRequest(
    @SerializedName("provider"     ) val provider  : String?,
    @SerializedName("orderId"      ) val orderId   : String?,
    @SerializedName("token"  ) val token     : String?,
)
