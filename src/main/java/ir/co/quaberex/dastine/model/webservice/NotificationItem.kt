/*
 * Describes one notification entry from the web service. Every JSON key is capitalised, so each
 * field carries a SerializedName that maps it to a lower-case Kotlin name, with the date given in
 * two string forms.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class NotificationItem(
    @SerializedName("Id") val id: Int,
    @SerializedName("SigningToken") val signingToken: String,
    @SerializedName("Owner") val owner: String,
    @SerializedName("Subject") val subject: String,
    @SerializedName("Gateway") val gateway: String,
    @SerializedName("SingURL") val singURL: String,
    @SerializedName("ImageURL") val imageURL: String,
    @SerializedName("Date") val date: String,
    @SerializedName("PersianDate") val persianDate: String,
)
