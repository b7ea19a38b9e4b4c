package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader

/**
 * Every level failed: when the retry timer ends, loading starts again from the first level.
 */
class RegularAdLoaderWaitForRetryState(regularLoader: RegularAdLoader) : AbstractAdLoaderState(regularLoader) {
    override val name: String = "WAIT FOR RETRY"

    override fun onRetryTimerFinished() {
        regularLoader.currentState = regularLoader.loadingState
        loadAd(regularLoader.searchForCachedAd, regularLoader.networkAds[0])
    }

    override fun pause() {
        regularLoader.retryTimer.pause()
        regularLoader.currentState = regularLoader.pausedWaitForRetry
    }
}
