/*
 * Holds a placement's active flag, name, display probability (100 by default) and optional tag
 * list; toString shows only the probability.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.configrepository.jsonModel.GlobalTag

data class PlacementDefinitionModel(
    var isActive: Boolean,
    var placement: String,
    var displayProbability: Number = 100,
    val tagsList: List<GlobalTag>? = null
) {

    override fun toString(): String {
        return "probability -> $displayProbability"
    }
}
