/*
 * Nine nullable string fields; only sysinfo defaults to null, so every other value must be passed
 * explicitly.
 */
package ir.co.quaberex.dastine.model.webservice

data class Activation(
    val sysinfo: String? = null,
    val guid: String?,
    val publickey: String?,
    val nationalid: String?,
    val tel: String?,
    val certificate: String?,
    val trackingcode: String?,
    val issuedate: String?,
    val thumbprint: String?
)
