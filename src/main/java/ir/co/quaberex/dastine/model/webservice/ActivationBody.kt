/*
 * Nine nullable activation strings; Serializable works because every field is a String, itself
 * serializable.
 */
package ir.co.quaberex.dastine.model.webservice

import java.io.Serializable

data class ActivationBody(
    val email: String?,
    val sysinfo: String?,
    val googletoken: String?,
    val GUID: String?,
    val publickey: String?,

    val nationalid: String?,
    val tel: String?,
    val birthdate: String?,
    val otprequired: String?

) : Serializable
