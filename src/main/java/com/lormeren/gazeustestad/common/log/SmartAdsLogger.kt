/*
 * Logging contract with four severity levels, each taking a message and an optional suffix that
 * defaults to null.
 */
package com.lormeren.gazeustestad.common.log

interface SmartAdsLogger {

    fun verbose(message: String, messageSuffix: String? = null)
    fun debug(message: String, messageSuffix: String? = null)
    fun warn(message: String, messageSuffix: String? = null)
    fun error(message: String, messageSuffix: String? = null)


}
