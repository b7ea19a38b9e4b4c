/*
 * Meets an ad whose level is at or below the threshold: with 2, levels 0 to 2 pass and 3 fails.
 * Subclasses fix the threshold.
 */
package com.lormeren.smartads.adloader.policy

import com.lormeren.smartads.networkAd.NetworkAd

open class SatisfactoryLevelPolicy(private val level: Int) : SatisfactionPolicy {
    override fun isMet(networkAd: NetworkAd): Boolean = networkAd.level <= level

    override fun description() = "Satisfactory Ad loaded (level loaded is equal or better than $level)"
}
