/*
 * Names a placement; waterfall, tags and networks all default to null.
 */
package com.lormeren.smartads.entity

data class PlacementModel (
    val placementName: String?,
    val waterfallModel: WaterfallModel? = null,
    val tagsPlacement: List<String>? = null,
    val netWorksPlacement: List<String>? = null
)
