/*
 * Holds the reply to an activation OTP confirmation: identifiers, an action, a status code and a
 * plain string body.
 */
package ir.co.quaberex.dastine.model.webservice.results

import ir.co.quaberex.dastine.model.webservice.Code

data class ActivationOtpConfirmResponse(
        val application: String,
        val customercode: String,
        val action: String,
        val code: Code,
        val body: String
)
