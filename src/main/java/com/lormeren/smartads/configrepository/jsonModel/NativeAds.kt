/*
 * Same fields as Fullscreen; globalTagList alone is optional, defaulting to null.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class NativeAds(
    val waterfall: Waterfall,
    val placements: List<Placement>,
    val globalTagList: List<GlobalTag>? = null,
    val attributes: List<Attribute>
)
