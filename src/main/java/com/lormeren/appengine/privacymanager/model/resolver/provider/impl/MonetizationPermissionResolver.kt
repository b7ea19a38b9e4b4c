/*
 * Monetization variant of the provider resolver, and the only one shown whose iab must be supplied
 * by the caller to fill the interface's property.
 */
package com.lormeren.appengine.privacymanager.model.resolver.provider.impl

import com.lormeren.appengine.privacymanager.PermissionSource
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderTypePermission
import com.lormeren.appengine.privacymanager.model.resolver.provider.AbstractProviderPermissionResolver

internal class MonetizationPermissionResolver(providerTypePermission: ProviderTypePermission,
                                              consentLevel: Int?,
                                              permissionSource: PermissionSource?,
                                              override val iab: String?)
    : AbstractProviderPermissionResolver(providerTypePermission, consentLevel, permissionSource) {
    /**
     * "admob" is consulted before "mopub", so if both are stored, admob's permission wins for
     * unmatched providers.
     */
    override fun getFallbackProviders(): List<String> {
        return listOf("admob", "mopub")
    }
}
