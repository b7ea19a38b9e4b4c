/*
 * Defines four log levels that take a message and an optional ad and suffix. Both extras default
 * to null, so callers may give only the message.
 */
package com.lormeren.smartads.log

import com.lormeren.smartads.networkAd.NetworkAd

interface SmartAdsLogger {
    fun verbose(message: String, ad: NetworkAd? = null, messageSuffix: String? = null)

    fun debug(message: String, ad: NetworkAd? = null, messageSuffix: String? = null)

    fun warn(message: String, ad: NetworkAd? = null, messageSuffix: String? = null)

    fun error(message: String, ad: NetworkAd? = null, messageSuffix: String? = null)
}
