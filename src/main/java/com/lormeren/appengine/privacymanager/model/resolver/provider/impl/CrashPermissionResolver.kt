/*
 * Crash-reporting variant of the provider resolver, with "crashlytics" as its only fallback
 * provider. Callers must pass permissionSource, while iab defaults to null.
 */
package com.lormeren.appengine.privacymanager.model.resolver.provider.impl

import com.lormeren.appengine.privacymanager.PermissionSource
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderTypePermission
import com.lormeren.appengine.privacymanager.model.resolver.provider.AbstractProviderPermissionResolver

internal class CrashPermissionResolver(providerTypePermission: ProviderTypePermission,
                                       consentLevel: Int?,
                                       permissionSource: PermissionSource?,
                                       override val iab: String? = null)
    : AbstractProviderPermissionResolver(providerTypePermission, consentLevel, permissionSource) {
    /**
     * An unstored provider under consentLevel 1 or null copies the "crashlytics" entry's
     * permission, or gets OFF if that exact key is absent.
     */
    override fun getFallbackProviders(): List<String> {
        return listOf("crashlytics")
    }
}
