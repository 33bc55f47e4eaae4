/*
 * Request model made of five required, non-null strings, including a callback URL and a card
 * serial number.
 */
package ir.co.quaberex.dastine.model.webservice

data class CreateKycJWTRequest(
        val applicationId: String,
        val trackingCode: String,
        val callBackURL: String,
        val cardSerialNo: String,
        val birthdate: String
)
