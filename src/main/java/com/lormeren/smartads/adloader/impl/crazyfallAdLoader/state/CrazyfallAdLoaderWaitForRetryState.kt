/*
 * Waiting on retryTimer before trying for a better ad. Pausing only switches state and leaves the
 * timer running. When the timer finishes, the state moves to adReadyState and fetches again.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader

class CrazyfallAdLoaderWaitForRetryState(crazyLoader: CrazyfallAdLoader) : AbstractCrazyfallAdLoaderState(crazyLoader) {

    override val name: String = "WAIT_FOR_RETRY"

    override fun pause() {
        crazyLoader.currentState = crazyLoader.pausedWaitForRetryState
    }

    override fun onRetryTimerFinished() {
        with(crazyLoader) {
            currentState = adReadyState
            regularLoader.fetch()
        }
    }
}
