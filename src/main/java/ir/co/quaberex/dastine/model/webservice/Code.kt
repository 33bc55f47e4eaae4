/*
 * Status pair of a numeric id and its message text, nested inside ActivationOtpResponse.
 */
package ir.co.quaberex.dastine.model.webservice

data class Code(
    val id: Int,
    val message: String
)
