/*
 * Wraps application, action and customer code around a GetPersonInfoBody.
 */
package ir.co.quaberex.dastine.model.webservice

/**
 * body is nullable.
 */
data class GetPersonInfoRequest(
    val application: String,
    val action: String,
    val customercode: String,
    val body: GetPersonInfoBody?
)
