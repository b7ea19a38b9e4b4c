/*
 * Push-messaging variant of the provider resolver, falling back to "firebase" and then "onesignal"
 * for providers missing from its map.
 */
package com.lormeren.appengine.privacymanager.model.resolver.provider.impl

import com.lormeren.appengine.privacymanager.PermissionSource
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderTypePermission
import com.lormeren.appengine.privacymanager.model.resolver.provider.AbstractProviderPermissionResolver

internal class PushPermissionResolver(providerTypePermission: ProviderTypePermission,
                                      consentLevel: Int?,
                                      permissionSource: PermissionSource?,
                                      override val iab: String? = null)
    : AbstractProviderPermissionResolver(providerTypePermission, consentLevel, permissionSource) {
    /**
     * Keys are matched exactly here, so a stored "Firebase" would not count as a fallback, though
     * findInfo matches it case-insensitively.
     */
    override fun getFallbackProviders(): List<String> {
        return listOf("firebase", "onesignal")
    }

}
