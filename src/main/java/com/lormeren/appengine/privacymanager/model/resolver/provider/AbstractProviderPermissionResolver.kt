/*
 * Resolves, per provider name, an ON or OFF permission and where it came from. The init step turns
 * each input provider's consented flag into a permissionMap entry. Lookups search that map and, on
 * a miss, decide from consentLevel or from the first stored fallback provider that the subclass
 * supplies. updatePermissionInfo rewrites entries later, and getConsentMap reports the current
 * state.
 */
package com.lormeren.appengine.privacymanager.model.resolver.provider

import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.PermissionSource
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderTypePermission
import com.lormeren.appengine.privacymanager.model.resolver.IPermissionResolver

internal abstract class AbstractProviderPermissionResolver(
        providerTypePermission: ProviderTypePermission,
        private val consentLevel: Int?,
        permissionSource: PermissionSource?
) : IPermissionResolver {
    private val logger = Logger.getLogger("AppEngine", this::class.java.simpleName)
    /**
     * Insertion-ordered, so a repeated provider name keeps its first position and its last value.
     * Declared above init so it exists when init fills it.
     */
    internal val permissionMap: MutableMap<String, PermissionInfo> = LinkedHashMap()

    ///////////////////////////////////////////////////////////////////////////
    // Super methods
    ///////////////////////////////////////////////////////////////////////////

    override fun getPermission(provider: String) = getPermissionInfo(provider).permission

    override fun getPermissionSource(provider: String) = getPermissionInfo(provider).permissionSource

    ///////////////////////////////////////////////////////////////////////////
    // Getter methods
    ///////////////////////////////////////////////////////////////////////////

    fun getConsentMap(): Map<String, Boolean> {
        // Builds a new map on each call, in the same order as permissionMap.
        return mutableMapOf<String, Boolean>().apply {
            permissionMap.forEach {
                put(it.key, it.value.permission.consented)
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////

    private fun getPermissionInfo(provider: String): PermissionInfo {
        return findInfo(provider)
                ?: when {
                    // Reached only on a miss: 2 forces ON and 0 forces OFF, while any other value,
                    // null included, tries the fallbacks. For example, Analytics with {"adjust":
                    // ON}, level 1 and query "mixpanel": "firebase" is absent and "adjust" is
                    // found, so the result is ON marked DEFINED_BY_SYSTEM.
                    consentLevel == 2 -> PermissionInfo(Permission.ON, PermissionSource.DEFINED_BY_SYSTEM)
                    consentLevel == 0 -> PermissionInfo(Permission.OFF, PermissionSource.DEFINED_BY_SYSTEM)
                    else -> getFallbackProviders()
                            .filter { permissionMap.containsKey(it) }
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                // The !! holds because the filter kept only stored keys.
                                val info = permissionMap[it.first()]!!
                                PermissionInfo(info.permission, PermissionSource.DEFINED_BY_SYSTEM)
                            } ?: PermissionInfo(Permission.OFF, PermissionSource.DEFINED_BY_SYSTEM)
                }
    }

    /**
     * Matches case-insensitively and takes the first match in insertion order, unlike the
     * exact-key fallback filter.
     */
    private fun findInfo(provider: String) = permissionMap.entries.firstOrNull { (k, _) ->
        k.equals(provider, true)
    }?.value

    ///////////////////////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////////////////////

    abstract fun getFallbackProviders(): List<String>

    fun updatePermissionInfo(oldPermission: Permission, newPermission: Permission,
                             permissionSource: PermissionSource) {
        // Walks a filtered copy and writes new PermissionInfo objects, while non-matching entries
        // keep their source. For example, old OFF and new ON turn {a: ON, b: OFF} into both ON,
        // with only b's source replaced.
        permissionMap
                .filterValues { it.permission == oldPermission }
                .forEach {
                    permissionMap[it.key] = PermissionInfo(newPermission, permissionSource)
                }
    }

    internal class PermissionInfo(
            var permission: Permission,
            var permissionSource: PermissionSource
    )

    ///////////////////////////////////////////////////////////////////////////
    // Init
    ///////////////////////////////////////////////////////////////////////////

    init {
        providerTypePermission.providers.forEach { provider ->
            val permission = provider.consented.let {
                if (it)
                    Permission.ON
                else
                    Permission.OFF
            }
            // A null permissionSource stores nothing, so every lookup rests on consentLevel or
            // ends OFF.
            permissionSource?.let {
                permissionMap[provider.name] = PermissionInfo(permission, it)
            }
        }
    }
}
