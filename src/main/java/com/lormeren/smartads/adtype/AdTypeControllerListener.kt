/*
 * Callbacks a controller fires around full-screen presentation: start with an optional click
 * source, presentation error, and close. On close, callers that omit the arguments pass a null
 * reward flag and a revenue string of "0".
 */
package com.lormeren.smartads.adtype

interface AdTypeControllerListener {
    fun onFullscreenAdClosed(
        controller: AdTypeController,
        placement: String,
        shouldReward: Boolean? = null,
        revenueUsd: String? = "0"
    )

    fun onFullscreenAdPresentationError(controller: AdTypeController, placement: String)

    fun onFullscreenAdPresentationStart(
        controller: AdTypeController,
        placement: String,
        clickSource: String? = null
    )
}
