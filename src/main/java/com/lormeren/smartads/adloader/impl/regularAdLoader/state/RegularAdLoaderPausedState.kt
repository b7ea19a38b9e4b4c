package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader

/**
 * Paused with nothing loading: resume loads the level that is due, if any.
 */
class RegularAdLoaderPausedState(regularLoader: RegularAdLoader) : AbstractAdLoaderState(regularLoader) {
    override val name: String = "PAUSED"

    override fun resume() {
        val pending = regularLoader.loadingNetworkAd
        if (pending != null) {
            regularLoader.currentState = regularLoader.loadingState
            loadAd(networkAd = pending)
        } else {
            regularLoader.currentState = regularLoader.onState
        }
    }
}
