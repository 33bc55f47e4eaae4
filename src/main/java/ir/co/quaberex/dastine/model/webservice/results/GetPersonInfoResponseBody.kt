/*
 * Holds a person record as ten nullable strings, birth date and gender included, so any field may
 * be absent.
 */
package ir.co.quaberex.dastine.model.webservice.results

data class GetPersonInfoResponseBody(
    val NationalCode: String?,
    val Name: String?,
    val Family: String?,
    val EnName: String?,
    val EnFamily: String?,
    val FatherName: String?,
    val IDNO: String?,
    val BirthDate: String?,
    val GenderType: String?,
    val DeathState: String?
)
