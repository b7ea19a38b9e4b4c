package com.lormeren.appengine.privacymanager.jsonmodel

/**
 * ON: consented; SAFE: the provider runs without what needs consent; OFF: not consented.
 */
enum class Permission(val consented: Boolean) {
    ON(true),
    OFF(false),
    SAFE(false)
}
