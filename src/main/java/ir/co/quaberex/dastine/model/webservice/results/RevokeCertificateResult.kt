package ir.co.quaberex.dastine.model.webservice.results

/**
 * Only IsSuccess is non-null; check it before reading error details.
 */
data class RevokeCertificateResult(val IsSuccess: Boolean,
                                   val Description: String?,
                                   val ErrorCode: Int?,
                                   val ErrorMessage: String?)
