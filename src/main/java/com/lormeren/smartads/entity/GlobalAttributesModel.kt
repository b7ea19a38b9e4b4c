/*
 * Global configuration attributes; configVersion is nullable and defaults to 0.
 */
package com.lormeren.smartads.entity

data class GlobalAttributesModel(
    val configVersion: Int?= 0,
)
