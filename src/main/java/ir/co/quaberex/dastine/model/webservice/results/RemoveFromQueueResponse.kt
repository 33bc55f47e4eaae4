/*
 * Holds the reply to a queue-removal request, which Gson maps from capitalized JSON keys onto
 * camel-case properties.
 */
package ir.co.quaberex.dastine.model.webservice.results

import com.google.gson.annotations.SerializedName

/**
 * Every property is declared non-null.
 */
data class RemoveFromQueueResponse(
        @SerializedName("IsSuccess")
        val isSuccess: Boolean,
        @SerializedName("Description")
        val description: String,
        @SerializedName("ErrorCode")
        val errorCode: Int,
        @SerializedName("ErrorMessage")
        val errorMessage: String
)
