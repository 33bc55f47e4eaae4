/*
 * Holds the reply to a payment-validity check and maps its capitalised JSON keys to Kotlin names.
 * isSuccess is the only non-nullable field; every amount, date, error detail and the payment
 * method may be null.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class PaymentIsValidResponse(
    @SerializedName("IsSuccess") val isSuccess: Boolean,
    @SerializedName("Description") val description: String?,
    @SerializedName("OrderId") val orderId: Long?,
    @SerializedName("Amount") val amount: Int?,
    @SerializedName("Tax") val tax: Int?,
    @SerializedName("TotalAmount") val totalAmount: Int?,
    @SerializedName("PayDate") val payDate: String?,
    @SerializedName("State") val state: String?,
    @SerializedName("PaymentMethod") val paymentMethod: PaymentMethod?,
    @SerializedName("ErrorCode") val errorCode: Int?,
    @SerializedName("ErrorMessage") val errorMessage: String?
) {
    /**
     * Nested object giving the payment's type and provider, both of which may be null.
     */
    data class PaymentMethod(
        @SerializedName("Type") val type: String?,
        @SerializedName("Provider") val provider: String?
    )
}
