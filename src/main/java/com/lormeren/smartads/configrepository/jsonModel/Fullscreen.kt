/*
 * Immutable section grouping a waterfall, placements, optional global tags and attributes.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class Fullscreen(
    val waterfall: Waterfall,
    val placements: List<Placement>,
    val globalTagList: List<GlobalTag>? = null,
    val attributes: List<Attribute>
)
