/*
 * Gives one fixed answer for every provider: the provider argument is ignored, so both overrides
 * return the Permission and PermissionSource passed in at construction.
 */
package com.lormeren.appengine.privacymanager.model.resolver.providertype

import com.lormeren.appengine.privacymanager.PermissionSource
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.appengine.privacymanager.model.resolver.IPermissionResolver

class ProviderTypePermissionResolver(
        internal val permission: Permission,
        internal val permissionSource: PermissionSource,
        override val iab: String? = null
): IPermissionResolver{

    override fun getPermission(provider: String) = permission
    override fun getPermissionSource(provider: String) = permissionSource

    /**
     * Same Permission as the overrides, for callers that have no provider to pass.
     */
    fun getPermission(): Permission = permission
}
