/*
 * Wraps a LoginBody with the application, action and customercode that name the call.
 */
package ir.co.quaberex.dastine.model.webservice

data class LoginRequest(
    val application: String,
    val action: String,
    val customercode: String,
    val body: LoginBody
)
