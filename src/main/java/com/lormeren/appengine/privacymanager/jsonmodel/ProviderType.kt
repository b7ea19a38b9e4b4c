/*
 * Lists the provider categories, which Gson reads from the lowercase JSON strings set on each
 * constant.
 */
package com.lormeren.appengine.privacymanager.jsonmodel

import com.google.gson.annotations.SerializedName

enum class ProviderType {
    @SerializedName("analytics")
    ANALYTICS,

    @SerializedName("monetization")
    MONETIZATION,

    @SerializedName("crash")
    CRASH,

    @SerializedName("push")
    PUSH;

    companion object {
        /**
         * Uppercases the input, so "crash" gives CRASH; a name that matches no constant makes
         * valueOf throw IllegalArgumentException.
         */
        fun fromValue(value: String): ProviderType {
            return valueOf(value.uppercase())
        }
    }
}
