/*
 * Contract for every crazyfall state; events reach whichever state is current.
 * onRetryTimerFinished does nothing by default, so only the two retry-wait states override it.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.AdLoaderListener
import com.lormeren.smartads.networkAd.NetworkAd

interface CrazyfallState {
    fun fetchAd()
    fun onAdReceived(networkAd: NetworkAd, loadMethod: AdLoaderListener.LoadMethod)
    fun onRetryTimerFinished() {
        // do nothing
    }
    fun onFailedToLoadAllTags()
    fun pause()
    fun resume()
    fun reset()
    fun destroy()

    abstract val name: String
}
