/*
 * Request body sending a national code plus a gateway string that may be null.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.annotations.SerializedName

data class GetSigningListRequest(
    @SerializedName("nationalCode")
    val nationalCode: String,
    @SerializedName("getway")
    val gateWay: String?
)
