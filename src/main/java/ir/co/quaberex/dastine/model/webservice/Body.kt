/*
 * Serializable customer record in which every field is a mutable nullable String defaulting to an
 * empty string, so a no-argument Body() can be built.
 */
package ir.co.quaberex.dastine.model.webservice

import java.io.Serializable

data class Body(
	var activekey: String? = "",
	var customercode: String? = "",
	var customertype: String? = "",
	var email: String? = "",
	var nationalid: String? = "",
	var tel: String? = "",
	var license: String? = "",
	var sysinfo: String? = ""
) : Serializable
