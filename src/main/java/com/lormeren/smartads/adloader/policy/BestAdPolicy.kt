/*
 * Accepts only ads at level 0 or lower, using the inherited level check.
 */
package com.lormeren.smartads.adloader.policy

class BestAdPolicy : SatisfactoryLevelPolicy(0) {
    override fun description() = "Best ad loaded"
}
