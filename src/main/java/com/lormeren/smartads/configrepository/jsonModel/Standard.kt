/*
 * Same fields and nullability as RewardedVideo, but a distinct type.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class Standard (
    val waterfall : Waterfall,
    val placements : MutableList<Placement>,
    val globalTagList : MutableList<GlobalTag>? = null,
    val attributes : List<Attribute>
)
