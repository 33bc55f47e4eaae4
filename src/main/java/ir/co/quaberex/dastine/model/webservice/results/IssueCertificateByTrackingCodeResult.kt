package ir.co.quaberex.dastine.model.webservice.results

/**
 * Property names double as JSON keys; every field except IsSuccess is nullable.
 */
data class IssueCertificateByTrackingCodeResult(
    val IsSuccess: Boolean,
    val Description: String?,
    val ErrorCode: Int?,
    val ErrorMessage: String?,
    val Certificate: String?
)
