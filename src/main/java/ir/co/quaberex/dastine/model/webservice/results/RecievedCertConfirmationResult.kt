/*
 * Holds a certificate confirmation result with a non-null Boolean ResultCode and nullable text
 * fields.
 */
package ir.co.quaberex.dastine.model.webservice.results

data class RecievedCertConfirmationResult(
        val ResultCode: Boolean,
        val Description: String?,
        val Message: String?,
        val ErrorCode: String?,
        val ErrorMessage: String?
)
