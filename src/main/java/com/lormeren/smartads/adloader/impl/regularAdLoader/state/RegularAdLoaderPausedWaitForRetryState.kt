/*
 * Paused while waiting to retry. resume restores the waiting state before resuming the retry timer
 * that pause stopped, so a timer end lands in the waiting state.
 */
package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader

class RegularAdLoaderPausedWaitForRetryState(regularLoader: RegularAdLoader) : AbstractAdLoaderState(regularLoader) {
    override val name: String = "PAUSED WAIT FOR RETRY"

    override fun resume() {
        regularLoader.currentState = regularLoader.waitForRetryState
        regularLoader.retryTimer.resume()
    }
}
