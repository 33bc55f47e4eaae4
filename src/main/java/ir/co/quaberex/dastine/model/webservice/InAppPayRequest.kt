/*
 * Order payment request with card fields; Gson uses the property names as the JSON keys.
 */
package ir.co.quaberex.dastine.model.webservice

data class InAppPayRequest(
    val applicationId: String,
    val orderId: Int,
    val pan: String,
    val cvv2: String,
    val expiredate: String,
    val pin: String,
    val sign: String
)
