package ir.co.quaberex.dastine.model.webservice.results

/**
 * ErrorCode and ErrorMessage are non-null here, unlike their nullable counterparts in
 * GetPaymentTokenResult.
 */
data class GetAllMobileCertResult(
    val IsSuccess: Boolean,
    val CertList: List<String>,
    val ErrorCode: Int,
    val ErrorMessage: String
)
