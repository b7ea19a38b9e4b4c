/*
 * Lists three validator kinds, each with a typeName identical to its constant name.
 */
package com.lormeren.smartads.configrepository.jsonModel

enum class ValidatorType(val typeName: String) {
    NUMERIC("NUMERIC"),
    BOOLEAN_VALUE("BOOLEAN_VALUE"),
    TEXT("TEXT")
}
