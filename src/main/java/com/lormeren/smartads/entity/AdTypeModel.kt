/*
 * Ad formats, each with a display name for logs and an event name derived from it.
 */
package com.lormeren.smartads.entity

import java.util.Locale

enum class AdTypeModel(
        val logValue: String,
        val eventValue: String = logValue.lowercase(Locale.getDefault())
) {
    STANDARD("Standard"),
    INTERSTITIAL("Interstitial"),
    REWARDED("Rewarded"),
    REWARDED_INTERSTITIAL("Rewarded Interstitial"),
    NATIVE_AD("Native"),
    UNKNOWN("Unknown");
}
