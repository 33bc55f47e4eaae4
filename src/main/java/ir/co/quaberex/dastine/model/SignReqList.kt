/*
 * Reads the JSON array under key "r" as sign requests.
 */
package ir.co.quaberex.dastine.model

import com.google.gson.annotations.SerializedName

data class SignReqList(

    @SerializedName("r")
    val list: List<SignRequest>
)
