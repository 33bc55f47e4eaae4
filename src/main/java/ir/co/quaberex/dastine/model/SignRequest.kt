/*
 * Describes one sign request with six non-null strings, each bound by SerializedName to a
 * capitalized JSON key such as "Id".
 */
package ir.co.quaberex.dastine.model

import com.google.gson.annotations.SerializedName

data class SignRequest(

    @SerializedName("Id")
    val id: String,
    @SerializedName("Owner")
    val owner: String,
    @SerializedName("Subject")
    val subject: String,
    @SerializedName("URL")
    val url: String,
    @SerializedName("ImageURL")
    val imageUrl: String,
    @SerializedName("Date")
    val date: String
)
