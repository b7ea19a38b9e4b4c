/*
 * A country code and name, each nullable and null when not given.
 */
package com.lormeren.smartads.configrepository.jsonModel

data class Country(val code: String? = null, val name: String? = null)
