package com.lormeren.appengine.privacymanager.model.resolver.providertype

import com.lormeren.appengine.privacymanager.PermissionSource
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.appengine.privacymanager.model.resolver.IPermissionResolver

class ProviderTypePermissionResolver(
        internal val permission: Permission,
        internal val permissionSource: PermissionSource,
        private val iab: String? = null
): IPermissionResolver{

    /**
     * Every provider gets the same permission and source; the provider argument is ignored.
     */
    override fun getPermission(provider: String) = permission
    override fun getPermissionSource(provider: String) = permissionSource
    override fun getIab(): String? = iab

    fun getPermission(): Permission = permission
}
