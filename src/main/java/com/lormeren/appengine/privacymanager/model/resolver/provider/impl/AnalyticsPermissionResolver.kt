/*
 * Analytics variant of the provider resolver: an unstored provider, when consentLevel is neither 2
 * nor 0, takes the permission of "firebase", else "adjust", whichever is stored first.
 */
package com.lormeren.appengine.privacymanager.model.resolver.provider.impl

import com.lormeren.appengine.privacymanager.PermissionSource
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderTypePermission
import com.lormeren.appengine.privacymanager.model.resolver.provider.AbstractProviderPermissionResolver

/**
 * With permissionSource left null the map stays empty, so such lookups come back OFF.
 */
internal class AnalyticsPermissionResolver(providerTypePermission: ProviderTypePermission,
                                           consentLevel: Int?,
                                           permissionSource: PermissionSource? = null,
                                           override val iab: String? = null)
    : AbstractProviderPermissionResolver(providerTypePermission, consentLevel, permissionSource) {
    override fun getFallbackProviders(): List<String> {
        return listOf("firebase", "adjust")
    }

}
