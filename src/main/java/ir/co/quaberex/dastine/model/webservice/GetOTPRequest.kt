/*
 * Holds the values of a GetOTP request as fifteen non-null strings, with no serialization
 * annotations, so serializers take property names as keys.
 */
package ir.co.quaberex.dastine.model.webservice

/**
 * Amount and tax are strings here, unlike the Int amount in GetPaymentTokenRequest.
 */
data class GetOTPRequest (
    val provider: String,
    val applicationId: String,
    val customerCode: String,
    val amount : String,
    val tax : String,
    val mobile : String,
    val nationalId: String,
    val trackingCode : String,
    val productName : String,
    val paierName : String,
    val pan : String,
    val cvv2 : String,
    val expiredate : String,
    val functionCode : String,
    val sign: String,
)
