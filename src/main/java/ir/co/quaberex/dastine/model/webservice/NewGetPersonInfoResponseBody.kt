/*
 * Wraps the single info object carried in the body of a person-info reply.
 */
package ir.co.quaberex.dastine.model.webservice

data class NewGetPersonInfoResponseBody(
    val info: Info
)
