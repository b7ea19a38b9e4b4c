/*
 * Loading state entered from fetchAd before any ad is held. The first ad goes through the shared
 * handler. Pausing pauses the regular loader and moves to pausedState.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader
import com.lormeren.smartads.networkAd.NetworkAd

class CrazyfallAdLoaderEmptyState(crazyLoader: CrazyfallAdLoader) : AbstractCrazyfallAdLoaderState(crazyLoader) {

    override val name: String = "LOADING"

    override fun onAdReceived(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        handleOnAdReceived(networkAd, loadMethod)
    }
    override fun pause() {
        with (crazyLoader) {
            regularLoader.pause()
            currentState = pausedState
        }
    }
}
