/*
 * Envelope around ActivationBody; it stays Serializable because ActivationBody is Serializable
 * too.
 */
package ir.co.quaberex.dastine.model.webservice

import java.io.Serializable

data class ActivationOtpRequest(
    val application: String,
    val action: String,
    val customercode: String,
    val body: ActivationBody
) : Serializable
