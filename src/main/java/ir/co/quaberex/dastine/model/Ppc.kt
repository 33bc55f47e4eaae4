/*
 * Wraps one nullable function code string and carries nothing else.
 */
package ir.co.quaberex.dastine.model

data class Ppc(
    val functioncode: String?

)
