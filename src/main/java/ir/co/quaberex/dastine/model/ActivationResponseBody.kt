/*
 * Eight nullable string fields of an activation response; readers must null-check every one.
 */
package ir.co.quaberex.dastine.model

data class ActivationResponseBody(
    val activekey: String?,
    val customercode: String?,
    val customertype: String?,
    val email: String?,
    val nationalid: String?,
    val tel: String?,
    val license: String?,
    val sysinfo: String?
)
