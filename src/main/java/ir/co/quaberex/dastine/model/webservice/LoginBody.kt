/*
 * Holds the login credentials and app details, sent as the body of LoginRequest.
 */
package ir.co.quaberex.dastine.model.webservice

data class LoginBody(
    val license: String,
    val sign: String,
    val googletoken: String,
    val version: String,
    val appname: String
)
