/*
 * Groups four Permission values; monetization is the one declared nullable.
 */
package com.lormeren.appengine.privacymanager.jsonmodel

data class PermissionGroup(val analytics: Permission,
    val push: Permission,
    val crash: Permission,
    val monetization: Permission?)
