/*
 * Lists rewarded ad formats, each with a label and event key, and resolves keys to formats.
 */
package com.lormeren.smartads.entity

import java.util.Locale

enum class RewardedTypeModel(
    val logValue: String,
    val eventValue: String = logValue.lowercase(Locale.getDefault()).replace(" ", "_")
) {

    UNKNOWN("Unknown"),
    REWARDED_VIDEO("Rewarded Video"),
    INTERSTITIAL_ADAPTED_FOR_REWARDED("Interstitial adapted for Rewarded"),
    REWARDED_INTERSTITIAL("Rewarded Interstitial");

    companion object {

        /**
         * Lowercases input without replacing spaces, so "REWARDED_VIDEO" matches; null or
         * unmatched input gives UNKNOWN.
         */
        fun withTypeNameOrUnknown(value: String?): RewardedTypeModel =
            values().find {
                it.eventValue == value?.lowercase(Locale.getDefault())
            } ?: UNKNOWN

        /**
         * Same match, but null when nothing matches.
         */
        fun withTypeNameOrNull(value: String?): RewardedTypeModel? =
            values().find {
                it.eventValue == value?.lowercase(Locale.getDefault())
            }

    }

}
