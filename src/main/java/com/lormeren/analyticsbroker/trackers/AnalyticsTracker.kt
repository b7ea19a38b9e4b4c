/*
 * Contract each analytics service the plugin forwards to: a name, a deferred deeplink, and one
 * call per kind of trigger.
 */
package com.lormeren.analyticsbroker.trackers

/**
 * An analytics service the plugin sends its events to.
 */
@JvmSuppressWildcards
interface AnalyticsTracker {
    val name: String
    val deferredDeeplink: String?

    fun trackScreen(screenName: String)
    fun trackKeepAlive(timestamp: String?)
    fun trackDefaultEvent(triggerName: String, dataMap: Map<String, Any?>)
    fun trackResourceEvent(triggerName: String, dataMap: Map<String, Any?>)
    fun trackRevenueEvent(triggerName: String, dataMap: Map<String, Any?>)
    fun trackDeviceTokenReceived(triggerName: String, dataMap: Map<String, Any?>)
    fun trackInitialConsentLoadMetrics()
    fun trackPrivacyConfigLoadMetrics()
}
