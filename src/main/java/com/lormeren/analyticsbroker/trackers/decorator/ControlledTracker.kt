/*
 * Wraps another tracker and forwards calls to it, gating the custom event calls on one eventStatus
 * flag that disableCustomEvent and enableCustomEvent switch; while DISABLED those calls are only
 * logged. The consent and privacy metric calls and trackKeepAlive pass through in either status
 * and never touch the timer. The keep-alive timer exists only between enableKeepAlive and
 * disableKeepAlive, and the application lifecycle callbacks pause and resume it. When the timer
 * finishes, a UTC timestamp goes out through trackKeepAlive.
 */
package com.lormeren.analyticsbroker.trackers.decorator

import com.lormeren.analyticsbroker.StateConsciousTimer
import com.lormeren.analyticsbroker.trackers.AnalyticsTracker
import com.lormeren.appengine.log.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Provides custom functionality on top of the other [AnalyticsTracker].
 *
 * This tracker is able to disable calls to [trackScreen], [trackDefaultEvent], [trackRevenueEvent],
 * [trackResourceEvent] and [trackDeviceTokenReceived] of the encapsulated tracker.
 * Furthermore, this decorator also provides the keep-alive functionality, which will
 * make regular calls to [trackKeepAlive].
 *
 * Every event forwarded to the encapsulated tracker restarts the keep-alive timer.
 *
 * @property[tracker] the tracker which will be encapsulated/controlled.
 */
internal class ControlledTracker(private val tracker: AnalyticsTracker) : AnalyticsTracker {

    private val logger = Logger.getLogger("analyticsbroker", this.javaClass.name)

    /**
     * Simple class name of the wrapped tracker, used only to prefix log messages; unlike name, it
     * is read once at construction.
     */
    private val trackerName = tracker.javaClass.simpleName
    override val name get() = tracker.name
    override val deferredDeeplink get() = tracker.deferredDeeplink

    /**
     * Null while keep-alive is off, so every ?. call on it does nothing until enableKeepAlive
     * runs.
     */
    private var keepAliveTimer: StateConsciousTimer? = null
    /**
     * Starts ENABLED, so custom events are forwarded until disableCustomEvent is called.
     */
    private var eventStatus = Status.ENABLED

    override fun trackScreen(screenName: String) {
        when (eventStatus) {
            Status.ENABLED -> {
                tracker.trackScreen(screenName)
                // The restart follows only a forwarded call, so suppressed events leave the
                // countdown running.
                keepAliveTimer?.restart()
            }
            Status.DISABLED -> logger.verbose("$trackerName will not 'trackScreen' - tracker is DISABLED")
        }
    }

    /**
     * Not gated by eventStatus and does not restart the timer; the timer's finish callback sends
     * keep-alives through here.
     */
    override fun trackKeepAlive(timestamp: String?) {
        tracker.trackKeepAlive(timestamp)
    }

    override fun trackResourceEvent(triggerName: String, dataMap: Map<String, Any?>) {
        when (eventStatus) {
            Status.ENABLED -> {
                tracker.trackResourceEvent(triggerName, dataMap)
                keepAliveTimer?.restart()
            }
            Status.DISABLED -> logger.verbose("$trackerName will not 'trackResourceEvent' - tracker is DISABLED")
        }
    }

    override fun trackDefaultEvent(triggerName: String, dataMap: Map<String, Any?>) {
        when (eventStatus) {
            Status.ENABLED -> {
                tracker.trackDefaultEvent(triggerName, dataMap)
                keepAliveTimer?.restart()
            }
            Status.DISABLED -> logger.verbose("$trackerName will not 'trackDefaultEvent' - tracker is DISABLED")
        }
    }

    override fun trackRevenueEvent(triggerName: String, dataMap: Map<String, Any?>) {
        when (eventStatus) {
            Status.ENABLED -> {
                tracker.trackRevenueEvent(triggerName, dataMap)
                keepAliveTimer?.restart()
            }
            Status.DISABLED -> logger.verbose("$trackerName will not 'trackRevenueEvent' - tracker is DISABLED")
        }
    }

    override fun trackInitialConsentLoadMetrics() {
        when (eventStatus) {
            // Both branches forward, so these metrics reach the wrapped tracker even while custom
            // events are disabled, without restarting the keep-alive timer.
            Status.ENABLED,
            Status.DISABLED -> tracker.trackInitialConsentLoadMetrics()
        }
    }

    override fun trackPrivacyConfigLoadMetrics() {
        when (eventStatus) {
            Status.ENABLED,
            Status.DISABLED -> tracker.trackPrivacyConfigLoadMetrics()
        }
    }

    override fun trackDeviceTokenReceived(triggerName: String, dataMap: Map<String, Any?>) {
        when (eventStatus) {
            Status.ENABLED -> {
                tracker.trackDeviceTokenReceived(triggerName, dataMap)
                keepAliveTimer?.restart()
            }
            Status.DISABLED -> logger.verbose("$trackerName will not 'trackDeviceTokenReceived' - tracker is DISABLED")
        }
    }

    /**
     * Repeated calls only log; the keep-alive timer keeps running while events are disabled.
     */
    fun disableCustomEvent() {
        when (eventStatus) {
            Status.ENABLED -> {
                logger.verbose("$trackerName - Disabling custom events")
                eventStatus = Status.DISABLED
            }
            Status.DISABLED -> logger.verbose("$trackerName - tracker is already DISABLED")
        }
    }

    fun enableCustomEvent() {
        when (eventStatus) {
            Status.ENABLED -> logger.verbose("$trackerName - tracker is already ENABLED")
            Status.DISABLED -> {
                logger.verbose("$trackerName - Enabling custom events")
                eventStatus = Status.ENABLED
            }
        }
    }

    fun enableKeepAlive(intervalInMinutes: Int) {
        // A second enable is ignored even with a different interval; call disableKeepAlive first
        // to change it.
        if(keepAliveTimer != null){
            logger.verbose("Keep Alive already enabled. Returning...")
            return
        }
        logger.verbose("$trackerName - Initializing Keep Alive: $intervalInMinutes minutes")
        // toLong runs before the multiplication, so large minute counts are multiplied as Long
        // rather than Int; 5 minutes becomes 5 * 60 * 1000 = 300000 ms.
        keepAliveTimer = StateConsciousTimer(
            intervalInMinutes.toLong() * 60 * 1000
        ).apply {
            listener = object : StateConsciousTimer.ConsciousTimerListener {
                override fun onTimerFinished() {
                    val timer = keepAliveTimer!!
                    logger.debug("Keep Alive event will be sent to $trackerName, threshold of ${timer.getTotalDelayInMinutes()} minutes reached")
                    trackKeepAlive(getTimestampStringFromNow())
                }
            }
        }
        keepAliveTimer!!.resume()
    }

    fun disableKeepAlive() {
        keepAliveTimer?.let {
            logger.verbose("$trackerName - Disabling Keep Alive timer")
            // The timer is reset before its reference is cleared; after clearing, pause, resume
            // and restart calls do nothing.
            it.reset()
        }
        keepAliveTimer = null
    }

    private fun pauseKeepAlive() {
        keepAliveTimer?.let {
            logger.verbose("$trackerName - Pausing Keep Alive timer. Remaining: ${getFormattedDate(it.remainingToFinish)}")
            it.pause()
        }
    }

    private fun resumeKeepAlive() {
        keepAliveTimer?.let {
            logger.verbose("$trackerName - Resuming Keep Alive timer. Remaining: ${getFormattedDate(it.remainingToFinish)}")
            it.resume()
        }
    }

    /**
     * Only the keep-alive timer reacts to app state; custom event gating is unaffected.
     */
    fun onApplicationDidEnterBackground() {
        pauseKeepAlive()
    }

    fun onApplicationDidBecomeActive() {
        resumeKeepAlive()
    }

    private fun getTimestampStringFromNow(): String {
        // A new formatter is built on each call; the pattern gives the date, a dot, then 24-hour
        // time with seconds, in UTC whatever the device zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd.HH:mm:ss")
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds and drops the remaining
     * milliseconds: 125000 gives 2 and 5, printed as 02m05s.
     */
    private fun getFormattedDate(timeInMilliseconds: Long): String {
        return String.format(
            "%02dm%02ds",
            timeInMilliseconds / (1000 * 60),
            timeInMilliseconds % (1000 * 60) / 1000
        )
    }

    enum class Status {
        ENABLED, DISABLED
    }
}
