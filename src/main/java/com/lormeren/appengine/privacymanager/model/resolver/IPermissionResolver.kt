/*
 * Contract for resolving a provider name to its permission and that permission's source, plus an
 * optional iab string.
 */
package com.lormeren.appengine.privacymanager.model.resolver

import com.lormeren.appengine.privacymanager.PermissionSource
import com.lormeren.appengine.privacymanager.jsonmodel.Permission

internal interface IPermissionResolver {
    val iab: String?
    fun getPermission(provider: String): Permission
    fun getPermissionSource(provider: String): PermissionSource
}
