/*
 * Request model for confirming a received certificate; each SerializedName equals its property
 * name, so the JSON keys stay fixed if the properties are renamed, and all four fields are
 * nullable.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class ConfirmReceivedCertRequest(
        @SerializedName("certificate")
        val certificate: String?,
        @SerializedName("trackingCode")
        val trackingCode: String?,
        @SerializedName("signature")
        val signature: String?,
        @SerializedName("customercode")
        val customercode: String?
)
