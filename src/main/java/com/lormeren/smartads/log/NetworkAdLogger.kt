/*
 * Binds one NetworkAd to a DefaultLogger so each message carries that ad's info without the caller
 * passing it. The wrapped logger is built with no message prefix.
 */
package com.lormeren.smartads.log

import com.lormeren.smartads.networkAd.NetworkAd

class NetworkAdLogger(className: String?, name: String? = null, val ad: NetworkAd) {

    /**
     * A var, so the logger can be replaced after construction; the bound ad stays the same.
     */
    var logger: DefaultLogger = DefaultLogger(className, name)

    fun verbose(message: String, messageSuffix: String? = null) {
        logger.verbose(message, ad, messageSuffix)
    }

    fun debug(message: String, messageSuffix: String? = null) {
        logger.debug(message, ad, messageSuffix)
    }

    fun warn(message: String, messageSuffix: String? = null) {
        logger.warn(message, ad, messageSuffix)
    }

    fun error(message: String, messageSuffix: String? = null) {
        logger.error(message, ad, messageSuffix)
    }
}
