/*
 * Reached when the retry timer ran out while paused. Resume makes up the skipped retry by moving
 * to adReadyState and fetching, just as WaitForRetry's timer handler does.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader

class CrazyfallAdLoaderPausedWaitForRetryFinishedState(crazyLoader: CrazyfallAdLoader) : AbstractCrazyfallAdLoaderState(crazyLoader) {

    override val name: String = "PAUSED_WAIT_FOR_RETRY_FINISHED"

    override fun resume() {
        with(crazyLoader) {
            currentState = adReadyState
            regularLoader.fetch()
        }
    }
}
