/*
 * Uses the same envelope fields as LoginRequest, but its person-info body may be null.
 */
package ir.co.quaberex.dastine.model.webservice

data class NewGetPersonInfoRequest(
    val application: String,
    val action: String,
    val customercode: String,
    val body: NewGetPersonInfoRequestBody?
)
