/*
 * Limits how long one network ad load may run. `request` stores the ad and resumes a single shared
 * timer, and a failed or finished load clears the ad and resets that timer. If the timer runs out
 * first, `onTimerFinished` runs on the UI thread. It resets the ad, reports a TIMEOUT error to the
 * ad's loader listener and sends a timeout event unless the device is offline.
 */
package com.lormeren.smartads.networkAd.interceptor.impl

import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.common.sendEvent
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.helper.ConnectionHelper
import com.lormeren.smartads.helper.CustomEventHelper
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.interceptor.AbstractNetworkAdInterceptor
import java.util.concurrent.TimeUnit

class NetworkRequestTimeoutController(
    private val networkRequestTimeoutInSec: Int,
    private val adType: AdTypeModel,
    logger: SmartAdsLogger? = null,
    private val eventDispatcher: EventDispatcher = EventDispatcher.getInstance()
) : AbstractNetworkAdInterceptor(), StateConsciousTimer.ConsciousTimerListener {

    private val logger: SmartAdsLogger = logger ?: DefaultLogger(javaClass.simpleName, adType.logValue)
    private val defaultTimeOut = 30
    /**
     * A timeout below 30 seconds is raised to 30, so 10 gives 30000 ms and 45 gives 45000 ms; logs
     * and event params still show the configured value.
     */
    private val requestTimer = if (networkRequestTimeoutInSec < defaultTimeOut) {
        StateConsciousTimer(TimeUnit.SECONDS.toMillis(defaultTimeOut.toLong()))
    } else {
        StateConsciousTimer(TimeUnit.SECONDS.toMillis(networkRequestTimeoutInSec.toLong()))
    }

    private var currentAd: NetworkAd? = null

    init {
        // Registering itself as listener makes `onTimerFinished` fire whenever this timer runs
        // out.
        requestTimer.listener = this
    }

    override fun onTimerFinished() = runOnUIThread {
        logger.verbose(
            "NetworkModel timeout reached ($networkRequestTimeoutInSec sec). Resetting network..."
        )

        requestTimer.reset()

        // If the load already ended, `currentAd` is null, so a late timeout only resets the timer.
        currentAd?.let { networkAd ->
            networkAd.reset()

            networkAd.adLoaderListener?.onNetworkFailedLoadAd(
                networkAd,
                NetworkAdRequestError(
                    NetworkAdRequestError.NetworkAdRequestErrorType.TIMEOUT,
                    "SmartAds timeout"
                )
            )

            val status = ConnectionHelper.connectionStatus

            when (status) {
                // A timeout while offline sends no event; every other connection status goes to
                // the event branch.
                ConnectionHelper.ConnectionStatus.OFFLINE -> Unit
                else -> {
                    val eventName = "AdvertisingEvent_RequestTimeout"
                    val params = CustomEventHelper.buildTimeoutParamMap(
                        networkAd,
                        adType,
                        status,
                        networkRequestTimeoutInSec
                    )

                    sendEvent( eventDispatcher, logger, eventName, params)
                }
            }
        }
    }

    override fun request(networkAd: NetworkAd) {
        // A second request before the first ends replaces the tracked ad, so only the latest ad
        // gets the timeout.
        currentAd = networkAd
        requestTimer.resume()
    }

    override fun onNetworkFailedLoadAd(networkAd: NetworkAd, error: NetworkAdRequestError) {
        currentAd = null
        requestTimer.reset()
    }

    override fun onNetworkFinishLoadAd(networkAd: NetworkAd) {
        currentAd = null
        requestTimer.reset()
    }

    /**
     * Only the timer is stopped here; `currentAd` keeps its value.
     */
    override fun destroy(networkAd: NetworkAd) {
        requestTimer.reset()
    }

    override fun selfDestroy() {
        requestTimer.reset()
    }

    override fun toString(): String {
        return "NetworkRequestTimeoutController@${hashCode()} [time configured = $networkRequestTimeoutInSec]" +
                "[adType = ${adType.logValue}]"
    }
}
