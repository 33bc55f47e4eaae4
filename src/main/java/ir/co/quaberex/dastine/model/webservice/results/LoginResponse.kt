/*
 * Holds a login reply: three non-null strings plus a nested Code value.
 */
package ir.co.quaberex.dastine.model.webservice.results

import ir.co.quaberex.dastine.model.webservice.Code

data class LoginResponse(
    val application: String,
    val customercode: String,
    val action: String,
    val code: Code
)
