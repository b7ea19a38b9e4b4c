package com.lormeren.smartads.adloader.impl.regularAdLoader.state

import com.lormeren.smartads.adloader.impl.regularAdLoader.RegularAdLoader

/**
 * An ad is loaded; a new one is loaded after reset and fetch.
 */
class RegularAdLoaderAdReadyState(regularLoader: RegularAdLoader) : AbstractAdLoaderState(regularLoader) {
    override val name: String = "AD READY"

    override fun pause() {
        regularLoader.currentState = regularLoader.pausedReadyState
    }
}
