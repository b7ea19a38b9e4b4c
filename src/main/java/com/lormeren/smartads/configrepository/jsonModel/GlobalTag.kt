/*
 * Immutable network and value pair; nullable bannerType has no default.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class GlobalTag(
    val network: String,
    val value: String,
    val bannerType: String?
)
