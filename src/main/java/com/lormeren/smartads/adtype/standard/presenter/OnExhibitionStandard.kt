/*
 * Wraps a StandardNetworkAd by delegation and adds a mutable exhibition state, which starts at
 * NOT_STARTED. Each lifecycle call is forwarded unchanged to the wrapped ad. Nothing in the
 * wrapper changes the state, so callers must set it themselves.
 */
package com.lormeren.smartads.adtype.standard.presenter

import com.lormeren.smartads.networkAd.StandardNetworkAd

class OnExhibitionStandard(val networkAd: StandardNetworkAd) : StandardNetworkAd by networkAd {

    enum class ExhibitionState {
        NOT_STARTED,
        SHOWING,
        SHOWING_EXPIRED
    }

    var state: ExhibitionState = ExhibitionState.NOT_STARTED

    override fun loadAd() {
        return networkAd.loadAd()
    }

    override fun presentAd() {
        networkAd.presentAd()
    }

    override fun pause() {
        networkAd.pause()
    }

    override fun resume() {
        networkAd.resume()
    }

    override fun reset() {
        networkAd.reset()
    }

    override fun selfDestroy() {
        networkAd.selfDestroy()
    }

}
