/*
 * Keeps one process-wide record of the mediating network, the mediated network and its tag for
 * rewarded ads; outside code can change the three only together, through setInfo.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded

import com.lormeren.smartads.entity.NetworkModel

object RewardedMediationInfo {

    var mediationNetwork: NetworkModel? = null
        private set
    var mediatedNetwork: NetworkModel? = null
        private set
    var mediatedTag: String? = null
        private set

    /**
     * Omitted arguments default to null, so a partial call also clears the fields not passed;
     * reset relies on this to null all three.
     */
    fun setInfo(
        mediationNetwork: NetworkModel? = null,
        mediatedNetwork: NetworkModel? = null,
        mediatedTag: String? = null
    ) {
        this.mediationNetwork = mediationNetwork
        this.mediatedNetwork = mediatedNetwork
        this.mediatedTag = mediatedTag
    }

    fun reset() {
        setInfo()
    }
}
