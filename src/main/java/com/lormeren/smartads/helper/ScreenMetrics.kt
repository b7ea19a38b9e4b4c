package com.lormeren.smartads.helper

import android.app.Activity
import android.content.Context

object ScreenMetrics {

    /**
     * A tablet has a smallest width of 600dp or more.
     */
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * "tablet" or "phone", for the device_type event parameter; "unknown" without an activity.
     */
    fun deviceType(activity: Activity?): String = when {
        activity == null -> "unknown"
        isTablet(activity) -> "tablet"
        else -> "phone"
    }
}
