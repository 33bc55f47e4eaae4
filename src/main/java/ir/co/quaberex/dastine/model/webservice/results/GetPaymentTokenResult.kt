/*
 * Holds a payment token reply, where every field except IsSuccess may be null.
 */
package ir.co.quaberex.dastine.model.webservice.results

data class GetPaymentTokenResult(
    val IsSuccess:Boolean,
    val OrderId:Int?,
    val ErrorCode:Int?,
    val ErrorMessage:String?,
    val RedirectURL:String?,
    val Description:String?
)
