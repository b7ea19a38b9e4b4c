/*
 * Pairs an id with its attributes; only the name may be null.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class Waterfall (
    val attributes : List<Attribute>,
    val id : Int,
    val name : String?
)
