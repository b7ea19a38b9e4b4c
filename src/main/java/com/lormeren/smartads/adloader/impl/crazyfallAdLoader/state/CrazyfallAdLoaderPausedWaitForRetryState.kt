/*
 * Paused during the retry wait while the timer keeps running. If the timer finishes first, that is
 * recorded by moving to pausedWaitForRetryFinishedState. Otherwise resume simply returns to
 * waitForRetryState.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader

class CrazyfallAdLoaderPausedWaitForRetryState(crazyLoader: CrazyfallAdLoader) : AbstractCrazyfallAdLoaderState(crazyLoader) {

    override val name: String = "PAUSED_WAIT_FOR_RETRY"

    override fun resume() {
        crazyLoader.currentState = crazyLoader.waitForRetryState
    }

    override fun onRetryTimerFinished() {
        crazyLoader.currentState = crazyLoader.pausedWaitForRetryFinishedState
    }
}
