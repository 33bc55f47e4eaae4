/*
 * Carries a confirmation reply as three strings and a nested OtpConfirmBody.
 */
package ir.co.quaberex.dastine.model.webservice.results

data class OtpConfirmResponse(
    val application: String,
    val action: String,
    val customercode: String,
    val body: OtpConfirmBody
)
