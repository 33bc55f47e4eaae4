/*
 * Pairs two non-null strings, license and sign, in one value object.
 */
package ir.co.quaberex.dastine.model.webservice.results

data class OtpConfirmBody(
    val license: String,
    val sign: String
)
