/*
 * Wraps the reply's list of RItem entries under the JSON key r.
 */
package ir.co.quaberex.dastine.model.webservice

data class GetPersonTypesResponseBody(
    val r: List<RItem>,
)
