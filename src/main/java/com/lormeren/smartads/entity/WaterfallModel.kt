/*
 * Pairs a waterfall name with attributes of any value type.
 */
package com.lormeren.smartads.entity

data class WaterfallModel(
    val name: String,
    val attributes: List<AttributeModel<*>>
)
