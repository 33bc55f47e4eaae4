/*
 * Holds a payment confirmation result; IsSuccess is the only non-null field, so the description,
 * error details and payment and order identifiers may be absent.
 */
package ir.co.quaberex.dastine.model.webservice.results

data class PaymentConfirmResult(val IsSuccess: Boolean,
                                val Description: String?,
                                val ErrorCode: Int?,
                                val ErrorMessage: String?,
                                val PaymentId: String?,
                                val OrderId: Int?)
