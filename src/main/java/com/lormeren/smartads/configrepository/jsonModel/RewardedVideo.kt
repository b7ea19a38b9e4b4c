/*
 * Bundles a waterfall, placements and attributes; only the global tag list may be null.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class RewardedVideo (
    val waterfall : Waterfall,
    val placements : MutableList<Placement>,
    val globalTagList : MutableList<GlobalTag>? = null,
    val attributes : List<Attribute>
)
