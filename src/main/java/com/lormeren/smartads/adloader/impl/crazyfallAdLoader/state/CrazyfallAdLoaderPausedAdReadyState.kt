/*
 * Paused while holding an ad. Resume returns to adReadyState and resumes the regular loader only
 * when currentAd is set; otherwise the state stays paused.
 */
package com.lormeren.smartads.adloader.impl.crazyfallAdLoader.state

import com.lormeren.smartads.adloader.impl.crazyfallAdLoader.CrazyfallAdLoader

class CrazyfallAdLoaderPausedAdReadyState(crazyLoader: CrazyfallAdLoader) : AbstractCrazyfallAdLoaderState(crazyLoader) {
    override val name: String = "PAUSED READY"

    override fun resume() {
        with (crazyLoader) {
            if (currentAd != null) {
                currentState = adReadyState
                regularLoader.resume()
            }
        }
    }
}
