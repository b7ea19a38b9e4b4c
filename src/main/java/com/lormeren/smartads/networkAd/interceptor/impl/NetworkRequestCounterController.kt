package com.lormeren.smartads.networkAd.interceptor.impl

import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RequestCounterModel
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.interceptor.AbstractNetworkAdInterceptor

/**
 * Object to ensure a [NetworkAd] object will not overload a certain ad provider.
 * A System must allow configuration of a max number of requests and a interval to
 * reset this counter. This class must me called as follow:
 *
 * - [request]: when SmartAds will request this network (load())
 * - [present]: when SmartAds confirms that this ad request has successfully presented to the user.
 * - [reset]: when one wants to reset the counter.
 *
 */
class NetworkRequestCounterController(
    private val networkConfig: Map<NetworkModel, RequestCounterModel>,
    adType: String? = null,
    logger: SmartAdsLogger? = null
): AbstractNetworkAdInterceptor() {

    /**
     * A logger passed in is used as is; otherwise a default one is tagged with this class name and
     * the ad type.
     */
    private val logger: SmartAdsLogger = logger ?: DefaultLogger(javaClass.simpleName, adType)

    /**
     * Per-network request count and its cooldown timer. A reset replaces the whole Status instead
     * of clearing its fields.
     */
    class Status(cooldownInMs: Long) {
        internal var currentRequest = 0
        internal var timer = StateConsciousTimer(cooldownInMs)

        fun incrementRequests() {
            currentRequest++
        }
    }

    /**
     * Has entries only for networks in networkConfig, so other networks are never counted or
     * blocked.
     */
    val networkStatus: MutableMap<NetworkModel, Status> = HashMap()

    init {
        networkConfig.forEach {
            // Seconds to milliseconds, e.g. 60 becomes 60000. The 1000L makes the product a Long.
            networkStatus[it.key] = Status(it.value.cooldownInSec * 1000L)
        }
    }

    /**
     * Networks without both config and status are always allowed. With maxRequests 3, counts 0, 1
     * and 2 pass and 3 blocks.
     */
    override fun canRequestAd(networkAd: NetworkAd): Boolean {
        val currentNetworkStatus = networkStatus[networkAd.definedNetwork]
        var canRequestAd = true

        val networkConfig = networkConfig[networkAd.definedNetwork]
        if (networkConfig != null) {
            if (currentNetworkStatus != null) {
                canRequestAd = currentNetworkStatus.currentRequest < networkConfig.maxRequests
                if (!canRequestAd) {
                    // Remaining time is cut to whole seconds, e.g. 2500 ms logs as 2.
                    logger.debug("Max number of requests (${networkConfig.maxRequests}) reached " +
                            "for network ${networkAd.definedNetwork.jsonName}. Waiting ${networkConfig.cooldownInSec} seconds" +
                            " to allow the network to load again." +
                            " Remaining: ${currentNetworkStatus.timer.remainingToFinish.div(1000)} sec")
                }
            }
        }

        return canRequestAd
    }

    override fun request(networkAd: NetworkAd) {
        val status = networkStatus[networkAd.definedNetwork]
        val networkConfig = networkConfig[networkAd.definedNetwork]
        if (networkConfig != null && status != null) {
            status.incrementRequests()

            // Uses equality, so the cooldown starts once, on the request that reaches the limit.
            if (networkConfig.maxRequests == status.currentRequest) {
                // Start window timer to reset counter if user has not seen the last ad
                logger.verbose("Maximum requests reached. Resetting in: ${networkConfig.cooldownInSec} sec")

                // The listener resets the network of this ad when the cooldown ends.
                status.timer.listener = (object : StateConsciousTimer.ConsciousTimerListener {
                    override fun onTimerFinished() {
                        reset(networkAd, "cooldown reached")
                    }
                })
                status.timer.resume()
            }
        }
    }

    override fun present(networkAd: NetworkAd) {
        val status = networkStatus[networkAd.definedNetwork]
        val networkConfig = networkConfig[networkAd.definedNetwork]

        if (networkConfig != null && status != null) {
            // Cancel timer to reset since ad has been actually seen by the user
            reset(networkAd, "ad impression")
        }
    }

    /**
     * Reset status of a network and its timer
     */
    fun reset(networkAd: NetworkAd, reason: String) {
        val status = networkStatus[networkAd.definedNetwork]
        val networkConfig = networkConfig[networkAd.definedNetwork]
        if (networkConfig != null && status != null) {
            logger.verbose("Resetting network (${networkAd.definedNetwork.jsonName}) requests. Reason: $reason")
            // The old timer is reset before its Status is replaced, since nothing keeps a
            // reference to it afterwards.
            status.timer.reset()
            networkStatus[networkAd.definedNetwork] = Status((networkConfig.cooldownInSec * 1000).toLong())
        }
    }

    /**
     * Only stops timers; request counts are kept.
     */
    override fun selfDestroy() {
        networkStatus.forEach {
            it.value.timer.reset()
        }
    }

}
