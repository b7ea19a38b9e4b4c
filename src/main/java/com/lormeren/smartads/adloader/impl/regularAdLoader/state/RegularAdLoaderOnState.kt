package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader

/**
 * Nothing loaded yet: a fetch starts from the first level, after a look for a cached ad.
 */
class RegularAdLoaderOnState(regularLoader: RegularAdLoader) : AbstractAdLoaderState(regularLoader) {
    override val name: String = "ON"

    override fun fetchAd() {
        regularLoader.currentState = regularLoader.loadingState
        loadAd(regularLoader.searchForCachedAd, regularLoader.networkAds[0])
    }

    override fun pause() {
        regularLoader.currentState = regularLoader.pausedState
    }
}
