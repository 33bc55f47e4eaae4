/*
 * Holds a person-information reply; unlike the activation reply, its body is a typed object that
 * may be null.
 */
package ir.co.quaberex.dastine.model.webservice.results

import ir.co.quaberex.dastine.model.webservice.Code

data class GetPersonInfoResponse(
    val application: String,
    val customercode: String,
    val action: String,
    val code: Code,
    val body: GetPersonInfoResponseBody?
)
