/*
 * Lists the supported ad networks with the names and mediation tags each one uses. Lookup by JSON
 * name and the activity-prefix check both scan values() in order.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.common.exception.InvalidNetworkException

enum class NetworkModel(
    val jsonName: String,
    private val activityPrefixList: List<String>,
    val paramTagMediation: String,
    val privacyName: String,
    val tagMediate: String
) {
    APPLOVIN(
        "APPLOVIN",
        listOf("com.applovin"),
        "adUnitID",
        "AppLovin",
        ""
    ),
    AMAZON(
        "AMAZON",
        listOf(),
        "com.amazon",
        "",
        ""
    ),
    YAHOO(
        "YAHOO",
        listOf(),
        "com.yahoo",
        "",
        ""
    );

    companion object {

        /**
         * Matches jsonName exactly and case-sensitively, so an unknown name such as "applovin"
         * throws InvalidNetworkException instead of returning null.
         */
        fun withName(jsonName: String): NetworkModel {
            for (model in values()) {
                if (model.jsonName == jsonName) {
                    return model
                }
            }
            throw InvalidNetworkException("Could not convert value ($jsonName) to a NetworkModel")
        }

        /**
         * Returns true if the activity name starts with any network's prefix. Only APPLOVIN lists
         * one, so "com.applovin.X" matches and every other name gives false.
         */
        fun isNetworkActivity(activityName: String): Boolean {
            for (model in values()) {
                for (prefix in model.activityPrefixList) {
                    if (activityName.startsWith(prefix)) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
