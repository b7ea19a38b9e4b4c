/*
 * Typed lookups of known attributes in an attribute list, falling back to the attribute's default
 * value when the name is missing or the value has the wrong type.
 */
package com.lormeren.smartads.entity

import com.lormeren.appengine.log.Logger

/**
 * The log tag uses the AdModelMapper class name, not this file's.
 */
private val logger = Logger.getLogger("SmartAds", AdModelMapper::class.java.name)

/**
 * toInt truncates, so a stored 2.9 yields 2, and a Long larger than Int range wraps.
 */
fun List<AttributeModel<*>>.getInt(attribute: AttributeModel.KnownAttributes) =
        getAsNumber(attribute).toInt()

fun List<AttributeModel<*>>.getLong(attribute: AttributeModel.KnownAttributes) =
        getAsNumber(attribute).toLong()

/**
 * Only the first attribute with a matching name is used; later duplicates are ignored.
 */
private fun List<AttributeModel<*>>.getAsNumber(attribute: AttributeModel.KnownAttributes) : Number {
        return try {
                val value = first { it.name == attribute.paramName }.value
                if (value !is Number) {
                        logger.warn("Attribute \"${attribute.paramName}\" is not a number")
                        // If the default itself is not a Number, this cast throws
                        // ClassCastException instead of returning.
                        attribute.defaultValue as Number
                } else value
        } catch (noSuchElement: NoSuchElementException) {
                logger.warn("Attribute \"${attribute.paramName}\" not found")
                attribute.defaultValue as Number
        }
}

/**
 * Same lookup and fallback as getAsNumber, but requiring a String value.
 */
fun List<AttributeModel<*>>.getString(attribute: AttributeModel.KnownAttributes): String{
        return try {
                val value = first { it.name == attribute.paramName }.value
                if (value !is String) {
                        logger.warn("Attribute \"${attribute.paramName}\" is not a number")
                        attribute.defaultValue as String
                } else value
        } catch (noSuchElement: NoSuchElementException) {
                logger.warn("Attribute \"${attribute.paramName}\" not found")
                attribute.defaultValue as String
        }
}

/**
 * Same lookup and fallback, but requiring a Boolean value.
 */
fun List<AttributeModel<*>>.getBoolean(attribute: AttributeModel.KnownAttributes): Boolean{
        return try {
                val value = first { it.name == attribute.paramName }.value
                if (value !is Boolean) {
                        logger.warn("Attribute \"${attribute.paramName}\" is not a boolean")
                        attribute.defaultValue as Boolean
                } else value
        } catch (noSuchElement: NoSuchElementException) {
                logger.warn("Attribute \"${attribute.paramName}\" not found")
                attribute.defaultValue as Boolean
        }
}
