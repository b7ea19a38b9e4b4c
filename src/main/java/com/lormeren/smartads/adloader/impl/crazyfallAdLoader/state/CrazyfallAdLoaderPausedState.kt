/*
 * Paused before any ad arrived. Resume goes back to emptyState and resumes the paused regular
 * loader rather than starting a new fetch.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader

class CrazyfallAdLoaderPausedState(crazyLoader: CrazyfallAdLoader) : AbstractCrazyfallAdLoaderState(crazyLoader) {
    override val name: String = "PAUSED"

    override fun resume() {
        with(crazyLoader) {
            currentState = emptyState
            regularLoader.resume()
        }
    }
}
