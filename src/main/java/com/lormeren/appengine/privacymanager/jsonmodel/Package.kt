/*
 * Identifies a package by numeric id and revision plus a url string.
 */
package com.lormeren.appengine.privacymanager.jsonmodel

data class Package(val id: Int, val revision: Int, val url: String)
