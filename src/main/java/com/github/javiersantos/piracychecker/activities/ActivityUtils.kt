/*
 * Context and View helpers: one works out the app's display name through several fallbacks, and
 * the other turns the light status bar flag on or off.
 */
package com.github.javiersantos.piracychecker.activities

import android.content.Context
import android.view.View

/**
 * Get application label
 * @return Application name
 */
internal fun Context.getAppName(): String {
    val name = try {
        packageManager?.getApplicationLabel(applicationInfo)?.toString() ?: ""
    } catch (e: Exception) {
        ""
    }
    // When the label is blank, this falls back to the label resource and then to the non-localized
    // label. Any exception on the way gives an empty string.
    if (name.isBlank() || name.isEmpty()) {
        val labelRes = applicationInfo?.labelRes ?: 0
        return if (labelRes == 0) {
            applicationInfo?.nonLocalizedLabel?.toString() ?: ""
        } else {
            try {
                getString(labelRes)
            } catch (e: Exception) {
                ""
            }
        }
    } else {
        return name
    }
}

internal fun View.setupLightStatusBar(light: Boolean) {
    // Only the light-status-bar bit changes; every other systemUiVisibility flag keeps its value.
    systemUiVisibility = if (light) {
        systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
