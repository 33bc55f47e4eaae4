/*
 * Holds app-wide settings as properties delegated to PreferenceModel's boolean and string
 * preferences, each reading as its def value until set.
 */
package ir.co.quaberex.dastine.util

import androidx.annotation.Keep

@Keep
object KtPrefs : PreferenceModel() {
    var userLogin by booleanPref(def = false)
    var userIsGuest by booleanPref(def = false)
    var appLangCode by stringPref(def = "fa")
    var userJWT by stringPref(def = "")
    var userMobile by stringPref(def = "")
    var aboutUsText by stringPref(def = "")
    var audioPlayerLink by stringPref(def = "https://portal.example/")
}
