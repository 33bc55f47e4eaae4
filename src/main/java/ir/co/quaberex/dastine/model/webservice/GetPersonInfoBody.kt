/*
 * Carries person-lookup values, all non-null strings, used as GetPersonInfoRequest's body.
 */
package ir.co.quaberex.dastine.model.webservice

data class GetPersonInfoBody(
    val license: String,
    val sign: String,
    val birthdate: String,
    val postalcode: String,
    val mobileno : String,
    val serialno  : String,
    val nationalcode: String
)
