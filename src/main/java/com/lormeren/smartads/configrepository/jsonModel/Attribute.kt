/*
 * Immutable holder for one named setting, its value, requirement flag and validator.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class Attribute(
    val id: Int,
    val name: String,
    val value: String,
    val required: Boolean,
    val description: String,
    val possibleValues: String,
    val validatorType: ValidatorType
)
