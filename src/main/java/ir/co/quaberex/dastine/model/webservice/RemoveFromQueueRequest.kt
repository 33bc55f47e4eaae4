package ir.co.quaberex.dastine.model.webservice

/**
 * Identifies a queued signing operation by its token, plus a numeric revocation reason.
 */
data class RemoveFromQueueRequest(
    val signingToken: String, // شناسه صف عملیات امضاء
    val reason: Int           // شناسه دلیل ابطال
)
