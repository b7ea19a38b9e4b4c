/*
 * One placement's settings; its tag list and waterfall are optional and default to null.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class Placement (
    val name : String,
    val active : Boolean,
    val description : String,
    val attributes: List<Attribute>,
    val tagsList : MutableList<GlobalTag>? = null,
    val waterfall : Waterfall? = null
)
