/*
 * Carries a reply with a success flag, a description, a list of notification items, and an integer
 * error code with its message, each read from the capitalized JSON key in its annotation.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName
import ir.co.quaberex.dastine.model.webservice.NotificationItem

data class GetSigningListResponse(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean,
    @SerializedName("Description")
    val description: String,
    @SerializedName("NotificationList")
    val notificationList: List<NotificationItem>,
    @SerializedName("ErrorCode")
    val errorCode: Int,
    @SerializedName("ErrorMessage")
    val errorMessage: String
)
