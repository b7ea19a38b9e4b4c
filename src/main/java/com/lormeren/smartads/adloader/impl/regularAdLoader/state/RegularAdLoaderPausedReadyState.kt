/*
 * Paused while an ad is loaded; resume only switches back to the ad-ready state and loads nothing.
 */
package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader

class RegularAdLoaderPausedReadyState(regularLoader: RegularAdLoader) : AbstractAdLoaderState(regularLoader) {
    override val name: String = "PAUSED AD READY"

    override fun resume() {
        regularLoader.currentState = regularLoader.adReadyState
    }
}
