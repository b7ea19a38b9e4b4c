/*
 * Holds one process-wide record of a standard ad's mediation network, mediated network and tag,
 * readable anywhere but changed only through setInfo or reset.
 */
package com.lormeren.smartads.adtype.standard

import com.lormeren.smartads.entity.NetworkModel

internal object StandardMediationInfo {

    var mediationNetwork: NetworkModel? = null
        private set
    var mediatedNetwork: NetworkModel? = null
        private set
    var mediatedTag: String? = null
        private set

    /**
     * Overwrites all three values together, so any argument left out becomes null.
     */
    fun setInfo(mediationNetwork: NetworkModel? = null,
                mediatedNetwork: NetworkModel? = null,
                mediatedTag: String? = null) {
        StandardMediationInfo.mediationNetwork = mediationNetwork
        StandardMediationInfo.mediatedNetwork = mediatedNetwork
        StandardMediationInfo.mediatedTag = mediatedTag
    }

    fun reset() {
        setInfo()
    }
}
