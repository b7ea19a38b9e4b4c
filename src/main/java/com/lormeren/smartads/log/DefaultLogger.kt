/*
 * Formats log text and passes it to an appengine Logger tagged "SmartAds", or "SmartAds - name"
 * when a name is given. The four level methods build their text the same way through formatMsg and
 * differ only in which Logger level they call.
 */
package com.lormeren.smartads.log

import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.common.info
import com.lormeren.smartads.networkAd.NetworkAd

class DefaultLogger(className: String?, val name: String? = null, private val msgPrefix: String? = null) : SmartAdsLogger {

    /**
     * A null name gives an empty string, so the tag is just "SmartAds".
     */
    fun getName(name: String?): String = name?.let { " - $name" } ?: ""

    val logger: Logger = Logger.getLogger("SmartAds${getName(name)}", className)

    override fun verbose(message: String, ad: NetworkAd?, messageSuffix: String?) {
        logger.verbose(formatMsg(message, ad, messageSuffix))
    }

    override fun debug(message: String, ad: NetworkAd?, messageSuffix: String?) {
        logger.debug(formatMsg(message, ad, messageSuffix))
    }

    override fun warn(message: String, ad: NetworkAd?, messageSuffix: String?) {
        logger.warn(formatMsg(message, ad, messageSuffix))
    }

    override fun error(message: String, ad: NetworkAd?, messageSuffix: String?) {
        logger.error(formatMsg(message, ad, messageSuffix))
    }

    /**
     * Builds the text as prefix, message, ad info, then suffix, skipping any null part. For
     * example, prefix "[A]", message "loaded", no ad and suffix "ok" give "[A] loaded ok"; adding
     * an ad gives "[A] loaded - <info> ok".
     */
    private fun formatMsg(message: String, ad: NetworkAd?, messageSuffix: String?): String {
        var result = message

        msgPrefix?.let {
            result = "$msgPrefix $result"
        }

        ad?.let {
            result = "$result - ${ad.info()}"
        }

        messageSuffix?.let {
            result = "$result $messageSuffix"
        }

        return result
    }
}
