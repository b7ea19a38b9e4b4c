package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.AdLoaderListener.LoadMethod
import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.networkAd.NetworkAd

/**
 * Paused while a level was loading: its result is kept, and the load of a next level waits for
 * resume.
 */
class RegularAdLoaderLoadingPausedState(regularLoader: RegularAdLoader) : AbstractAdLoaderState(regularLoader) {
    override val name: String = "LOADING PAUSED"

    override fun onAdReceived(networkAd: NetworkAd) =
            handleOnAdReceived(networkAd, regularLoader.pausedReadyState) {
                regularLoader.adLoaderListener?.onAdLoaded(networkAd, LoadMethod.REQUEST)
            }

    override fun onAdReceivedFromCache(networkAd: NetworkAd, fromLoop: Boolean) =
            handleOnAdReceived(networkAd, regularLoader.pausedReadyState) {
                regularLoader.adLoaderListener?.onAdLoaded(networkAd, if (fromLoop) LoadMethod.LOOP_CACHE else LoadMethod.PRE_LOOP_CACHE)
            }

    override fun onAdFailedToLoad(networkAd: NetworkAd, errorMessage: String) {
        handleOnAdFailed(networkAd, errorMessage, regularLoader.waitForRetryState, regularLoader.pausedState)
        // The retry timer started by the last failure waits paused too.
        if (regularLoader.currentState == regularLoader.waitForRetryState) {
            regularLoader.currentState.pause()
        }
    }

    override fun resume() {
        regularLoader.currentState = regularLoader.loadingState
    }
}
