/*
 * Pairs a non-null license with its sign string for confirmation.
 */
package ir.co.quaberex.dastine.model.webservice

data class ActivationOtpConfirmReqBody(
    val license: String,
    val sign: String
)
