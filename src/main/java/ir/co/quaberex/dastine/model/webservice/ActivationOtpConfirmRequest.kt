/*
 * Wraps the confirm body with application, action and customer code.
 */
package ir.co.quaberex.dastine.model.webservice

data class ActivationOtpConfirmRequest(
    val application: String,
    val action: String,
    val customercode: String,
    val body: ActivationOtpConfirmReqBody
)
