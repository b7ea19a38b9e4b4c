/*
 * Meets an ad only when its defined network equals an entry in the given list, so an empty list
 * meets no ad. The description lists the configured networks.
 */
package com.lormeren.smartads.adloader.policy

import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.networkAd.NetworkAd

class NetworkProviderPolicy(private val networks: List<NetworkModel>) : SatisfactionPolicy {
    override fun isMet(networkAd: NetworkAd): Boolean {
        return networks.contains(networkAd.definedNetwork)
    }

    override fun description() = "Ad network listed in: $networks"
}
