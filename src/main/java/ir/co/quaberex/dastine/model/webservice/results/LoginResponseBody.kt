/*
 * Eight nullable string fields, each defaulting to null, so an instance can be built when only
 * some JSON keys are present.
 */
package ir.co.quaberex.dastine.model.webservice.results

data class LoginResponseBody(
    val activekey: String? = null,
    val customercode: String? = null,
    val customertype: String? = null,
    val nationalid: String? = null,
    val tel: String? = null,
    val license: String? = null,
    val sysinfo: String? = null,
    val guid: String? = null
)
