/*
 * Idle start state, which reset and destroy also restore. fetchAd switches to emptyState before
 * fetching, so any ad reported back from fetch reaches emptyState's handler.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader

class CrazyfallAdLoaderOnState(crazyLoader: CrazyfallAdLoader) : AbstractCrazyfallAdLoaderState(crazyLoader) {

    override val name: String = "ON"

    override fun fetchAd() {
        with (crazyLoader) {
            currentState = emptyState
            regularLoader.fetch()
        }
    }
}
