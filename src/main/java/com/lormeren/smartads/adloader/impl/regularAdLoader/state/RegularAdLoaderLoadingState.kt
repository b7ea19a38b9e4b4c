package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.AdLoaderListener.LoadMethod
import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader
import com.lormeren.smartads.networkAd.NetworkAd

/**
 * A level is loading: an ad makes the loader ready, a failure moves on to the next level or,
 * after the last one, waits for the retry.
 */
class RegularAdLoaderLoadingState(regularLoader: RegularAdLoader) : AbstractAdLoaderState(regularLoader) {
    override val name: String = "LOADING"

    override fun onAdReceived(networkAd: NetworkAd) =
            handleOnAdReceived(networkAd, regularLoader.adReadyState) {
                regularLoader.adLoaderListener?.onAdLoaded(networkAd, LoadMethod.REQUEST)
            }

    override fun onAdReceivedFromCache(networkAd: NetworkAd, fromLoop: Boolean) =
            handleOnAdReceived(networkAd, regularLoader.adReadyState) {
                regularLoader.adLoaderListener?.onAdLoaded(networkAd, if (fromLoop) LoadMethod.LOOP_CACHE else LoadMethod.PRE_LOOP_CACHE)
            }

    override fun onAdFailedToLoad(networkAd: NetworkAd, errorMessage: String) =
            handleOnAdFailed(networkAd, errorMessage, regularLoader.waitForRetryState, regularLoader.loadingState) {
                loadAd(networkAd = regularLoader.loadingNetworkAd!!)
            }

    override fun pause() {
        regularLoader.currentState = regularLoader.loadingPausedState
    }
}
