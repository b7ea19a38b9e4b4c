/*
 * State reached once an ad is held while loading of a better one goes on. Further ads go through
 * the shared handler. Pausing moves to pausedAdReadyState and pauses the regular loader.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader
import com.lormeren.smartads.networkAd.NetworkAd

class CrazyfallAdLoaderAdReadyState(crazyLoader: CrazyfallAdLoader) : AbstractCrazyfallAdLoaderState(crazyLoader) {

    override val name: String = "AD READY"

    override fun onAdReceived(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod) {
        handleOnAdReceived(networkAd, loadMethod)
    }
    override fun pause() {
        with(crazyLoader) {
            currentState = pausedAdReadyState
            regularLoader.pause()
        }
    }
}
