/*
 * Keeps, in one process-wide object, the mediation network, mediated network and tag recorded for
 * an interstitial. The getters return whatever the last setInfo call stored.
 */
package com.lormeren.smartads.adtype.fullscreen.interstitial

import com.lormeren.smartads.entity.NetworkModel

object InterstitialMediationInfo {

    private var mediationNetwork: NetworkModel? = null
    private var mediatedNetwork: NetworkModel? = null
    private var mediatedTag: String? = null

    /**
     * Every call replaces all three values, so any argument left out becomes null.
     */
    fun setInfo(
        mediationNetwork: NetworkModel? = null,
        mediatedNetwork: NetworkModel? = null,
        mediatedTag: String? = null,
    ) {
        this.mediationNetwork = mediationNetwork
        this.mediatedNetwork = mediatedNetwork
        this.mediatedTag = mediatedTag
    }

    fun reset() {
        // All setInfo defaults are null, so this clears every field.
        setInfo()
    }

    fun getMediationNetwork(): NetworkModel? {
        return mediationNetwork
    }

    fun getMediatedNetwork(): NetworkModel? {
        return mediatedNetwork
    }

    fun getMediatedTag(): String? {
        return mediatedTag
    }
}
