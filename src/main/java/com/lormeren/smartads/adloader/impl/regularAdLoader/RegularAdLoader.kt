/*
 * Drives a cycle of loading ads from a list of network ads, with retry, caching, pause and resume,
 * by forwarding every public call and network callback to currentState. currentState is one of
 * eight state objects built once with this loader. The states change loadingNetworkAd,
 * readyNetworkAd, retryTimer and currentState. The constructor rejects an empty list and registers
 * this loader as each network ad's listener.
 */
package com.lormeren.smartads.adloader.impl.regularAdLoader

import com.lormeren.smartads.adloader.AdLoader
import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderAdReadyState
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderLoadingPausedState
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderLoadingState
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderOnState
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderPausedReadyState
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderPausedState
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderPausedWaitForRetryState
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderState
import com.lormeren.smartads.adloader.impl.regularAdLoader.state.RegularAdLoaderWaitForRetryState
import com.lormeren.smartads.common.StateConsciousTimer
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAdRequestError

/**
 * Implementation of [AdLoader] that handles full behaviour of automatic cycle boot, load ad,
 * retry timer, cache, pause and resume
 * @see [AdLoader]
 */
class RegularAdLoader(
        override var networkAds: List<NetworkAd>,

        /**
         * Interval, in seconds, to wait before retrying after every network has failed
         */
        retryIntervalInSec: Int,

        /**
         * This flag defines if loader should search for an cached ad(if any ad network was still have it)
         */
        val searchForCachedAd: Boolean = true,

        adLoaderListener: AdLoaderListener?,

        override val adType: AdTypeModel,

        adLoaderLogger: SmartAdsLogger? = null
): AdLoader, NetworkAdLoaderListener {

    /**
     * The default logger reads this value during init, so changing it later does not change that
     * logger's tag.
     */
    override var loaderLogIdentifier: String = "RegularLoader"
    /**
     * Set in init from the constructor argument; destroy in the states sets it to null, while
     * reset keeps it.
     */
    override var adLoaderListener: AdLoaderListener?

    val onState: RegularAdLoaderState = RegularAdLoaderOnState(this)
    /**
     * Each state keeps a reference to this loader and switches between the shared instances below.
     */
    val loadingState: RegularAdLoaderState = RegularAdLoaderLoadingState(this)
    val adReadyState: RegularAdLoaderState = RegularAdLoaderAdReadyState(this)

    val pausedState: RegularAdLoaderState = RegularAdLoaderPausedState(this)
    val loadingPausedState: RegularAdLoaderState = RegularAdLoaderLoadingPausedState(this)
    val pausedWaitForRetry: RegularAdLoaderState = RegularAdLoaderPausedWaitForRetryState(this)
    val pausedReadyState: RegularAdLoaderState = RegularAdLoaderPausedReadyState(this)

    val waitForRetryState: RegularAdLoaderState = RegularAdLoaderWaitForRetryState(this)

    var logger: SmartAdsLogger
    /**
     * The ad whose response is awaited; the states ignore results from any ad whose tag and level
     * differ from it.
     */
    var loadingNetworkAd: NetworkAd? = null
    var readyNetworkAd: NetworkAd? = null
    /**
     * Converts seconds to milliseconds as a Long, so 30 becomes 30000.
     */
    var retryTimer: StateConsciousTimer = StateConsciousTimer(retryIntervalInSec * 1000L)
    /**
     * Must follow the state fields so that onState is already built; reset and destroy also return
     * here.
     */
    var currentState: RegularAdLoaderState = onState

    init {
        this.adLoaderListener = adLoaderListener

        logger = adLoaderLogger ?: DefaultLogger(
                javaClass.simpleName,
                adType.logValue,
                "{$loaderLogIdentifier}"
        )

        // The states index networkAds by level, so at least one entry is required.
        if (networkAds.isEmpty()) {
            throw IllegalArgumentException("NetworkAd list must have at least one item")
        }

        // Needed so network results reach onNetworkFinishLoadAd and onNetworkFailedLoadAd.
        setListeners()
    }

    override fun fetch() = currentState.fetchAd()

    override fun pause() {
        logger.verbose("Pausing - [current state = ${currentState.name}]")
        currentState.pause()
    }

    override fun resume() {
        logger.verbose("Resuming - [current state = ${currentState.name}]")
        currentState.resume()
    }

    override fun destroy() = currentState.destroy()

    override fun reset() = currentState.reset()

    override fun onNetworkFinishLoadAd(networkAd: NetworkAd) =
            currentState.onAdReceived(networkAd)

    /**
     * Only the error's msg is passed on to the state.
     */
    override fun onNetworkFailedLoadAd(networkAd: NetworkAd, error: NetworkAdRequestError) =
            currentState.onAdFailedToLoad(networkAd, error.msg)

    /**
     * Runs only from init, so ads assigned to networkAds later are not given this listener.
     */
    private fun setListeners() {
        networkAds.forEach {
            it.adLoaderListener = this
        }
    }
}
