/*
 * Holds the current privacy consent as one permission resolver per provider type and answers
 * permission queries from that map. The PermissionGroup overload of updatePermissions installs
 * resolvers that give one permission to every provider of a type. The list overload installs
 * type-specific per-provider resolvers and records the consent level. overridePermission then
 * edits those per-provider resolvers in place, and getPermission reads any of them. On first use
 * the object subscribes to three dispatcher events. notifyEvent opens the privacy center, reports
 * consent for requested providers, or reports whether the center is enabled. currentConfig must be
 * set before a show-privacy-center event arrives.
 */
package com.lormeren.appengine.privacymanager

import android.content.Intent
import androidx.core.content.ContextCompat
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.eventdispatcher.IEventObserver
import com.lormeren.appengine.eventdispatcher.events.Event
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.activity.PrivacyCenterActivity
import com.lormeren.appengine.privacymanager.activity.model.SimpleUserConsent
import com.lormeren.appengine.privacymanager.filemanager.PrivacyCacheManager
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.appengine.privacymanager.jsonmodel.PermissionGroup
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderTypePermission
import com.lormeren.appengine.privacymanager.jsonmodel.RegulationConfiguration
import com.lormeren.appengine.privacymanager.model.resolver.IPermissionResolver
import com.lormeren.appengine.privacymanager.model.resolver.provider.AbstractProviderPermissionResolver
import com.lormeren.appengine.privacymanager.model.resolver.provider.impl.AnalyticsPermissionResolver
import com.lormeren.appengine.privacymanager.model.resolver.provider.impl.CrashPermissionResolver
import com.lormeren.appengine.privacymanager.model.resolver.provider.impl.MonetizationPermissionResolver
import com.lormeren.appengine.privacymanager.model.resolver.provider.impl.PushPermissionResolver
import com.lormeren.appengine.privacymanager.model.resolver.providertype.ProviderTypePermissionResolver
import com.lormeren.appengine.utils.appendQueryStringField
import com.google.gson.Gson
import java.io.Serializable

/**
 * Class responsible for managing user permissions related to Privacy Policy.
 * After Performing an action like click to show the privacy form or update the user consent,
 * the permission should be overwritten accordingly. The users permissions is structured as following:
 * <ul>
 * <li><b>providerType</b> (<code>ANALYTICS, MONETIZATION, PUSH, CRASH</code>) The provider type layer.</li>
 * <li><b>providerName</b> The provider name layer.</li>
 * </ul>
 *
 * @see ProviderTypePermissionResolver
 * @see IPermissionResolver
 */
object PrivacyManager : IEventObserver {
    private val logger = Logger.getLogger("AppEngine [PRIVACY]", PrivacyManager::class.java.simpleName)

    /**
     * Each update overwrites only the entries for the types it handles. Types absent from the
     * input keep their earlier resolver, so the map can mix both resolver kinds.
     */
    private val permissionMap = mutableMapOf<ProviderType, IPermissionResolver>()
    /**
     * Written only by the list overload of updatePermissions. The PermissionGroup overload leaves
     * it unchanged.
     */
    private var consentLevel: Int? = null
    /**
     * Dereferenced with !! when the privacy center is shown. A null value makes the availability
     * check report unavailable.
     */
    var currentConfig: RegulationConfiguration? = null

    /**
     * Kotlin runs this block on the object's first access, so the observers are registered only
     * from then on and cannot see events posted earlier.
     */
    init {
        EventDispatcher.getInstance().addObserver("PrivacyEvent_ShowPrivacyCenter", this)
        EventDispatcher.getInstance().addObserver("PrivacyEvent_GetCurrentConsent", this)
        EventDispatcher.getInstance().addObserver("PrivacyEvent_CheckPrivacyCenterAvailability", this)
    }

    /**
     * Updates the [PermissionGroup] instance.
     * @param permissionGroup The new [PermissionGroup] object.
     * @param permissionSource The [PermissionSource] identifying where the user received the [PermissionGroup].
     */
    fun updatePermissions(permissionGroup: PermissionGroup, permissionSource: PermissionSource) {
        // Analytics, push and crash are always replaced. Monetization is replaced only when the
        // group supplies a non-null value; otherwise the previous monetization resolver stays.
        permissionMap[ProviderType.ANALYTICS] = ProviderTypePermissionResolver(permissionGroup.analytics, permissionSource)
        permissionMap[ProviderType.PUSH] = ProviderTypePermissionResolver(permissionGroup.push, permissionSource)
        permissionMap[ProviderType.CRASH] = ProviderTypePermissionResolver(permissionGroup.crash, permissionSource)

        permissionGroup.monetization?.let { permissionMap[ProviderType.MONETIZATION] = ProviderTypePermissionResolver(it, permissionSource) }
    }

    /**
     * Parses and updates the permissions settings given a new list of [ProviderTypePermission] objects.
     * @param permissions The [ProviderTypePermission] list.
     * @param consentLevel The identification of the consent level.
     * @param permissionSource The permission source defining where the user specified the new permissions (uninformed)
     */
    fun updatePermissions(
        permissions: List<ProviderTypePermission>? = null,
        consentLevel: Int? = 0,
        permissionSource: PermissionSource? = null
    ) {
        // With a null list no resolver changes, but consentLevel is still overwritten with the
        // argument, which defaults to 0. If a type appears twice, the later group wins. Types
        // other than the four handled here are ignored.
        permissions?.forEach { group ->
            when (group.providerType) {
                ProviderType.ANALYTICS -> permissionMap[ProviderType.ANALYTICS] =
                    AnalyticsPermissionResolver(group, consentLevel, permissionSource)

                ProviderType.MONETIZATION -> {
                    // Unlike the other types, the monetization resolver also receives the IAB
                    // consent string carried by the group.
                    permissionMap[ProviderType.MONETIZATION] = MonetizationPermissionResolver(
                        group,
                        consentLevel,
                        permissionSource, group.iab.consentString
                    )
                }

                ProviderType.CRASH -> permissionMap[ProviderType.CRASH] =
                    CrashPermissionResolver(group, consentLevel, permissionSource)

                ProviderType.PUSH -> permissionMap[ProviderType.PUSH] =
                    PushPermissionResolver(group, consentLevel, permissionSource)

                else -> {}
            }
        }

        this.consentLevel = consentLevel
    }

    /**
     * Overrides the permission settings given the [ProviderType] along with the [Permission]s.
     */
    fun overridePermission(
        providerType: ProviderType,
        oldPermission: Permission,
        newPermission: Permission,
        permissionSource: PermissionSource
    ) {
        // Precondition: the type must already have an entry made by the list overload. A missing
        // entry throws NullPointerException, and a group-wide resolver from the PermissionGroup
        // overload throws ClassCastException. Monetization and any other type are ignored.
        when (providerType) {
            ProviderType.ANALYTICS -> {
                (permissionMap[providerType]!! as AnalyticsPermissionResolver)
                    .updatePermissionInfo(oldPermission, newPermission, permissionSource)
            }

            ProviderType.CRASH -> {
                (permissionMap[providerType]!! as CrashPermissionResolver)
                    .updatePermissionInfo(oldPermission, newPermission, permissionSource)
            }

            ProviderType.PUSH -> {
                (permissionMap[providerType]!! as PushPermissionResolver)
                    .updatePermissionInfo(oldPermission, newPermission, permissionSource)
            }
            else -> {}
        }
    }

    /**
     * Get the [Permission] given a [ProviderType] and a provider name.
     * @param providerType The [ProviderType] type.
     * @param provider The provider name.
     */
    fun getPermission(providerType: ProviderType, provider: String): Permission? {
        // Returns null when no resolver exists for the type. Otherwise the resolver decides by
        // provider name.
        val subresolver = permissionMap[providerType]
        return subresolver?.getPermission(provider)
    }

    /**
     * Logs all permission referent the state of the consent.
     */
    @Suppress("UNUSED")
    fun logPermissions() {
        // Group-wide resolvers print one line covering all providers. Per-provider resolvers print
        // one line per provider, sorted by name.
        permissionMap.keys.forEach { providerType ->
            logger.verbose("$providerType")
            val subresolver = permissionMap[providerType]
            when (subresolver) {
                is ProviderTypePermissionResolver -> {
                    logger.verbose("\t- [${subresolver.permission}]  [${subresolver.permissionSource}]  All providers")
                }

                is AbstractProviderPermissionResolver -> {
                    val sortedMap = subresolver.permissionMap.toSortedMap()
                    sortedMap.keys.forEach { providerName ->
                        val permissionName =
                            sortedMap[providerName]!!.permission.toString()

                        logger.verbose(
                            "\t- [$permissionName]  [${sortedMap[providerName]!!.permissionSource}]  $providerName"
                        )
                    }
                }
            }
        }
    }

    /**
     * Navigate to the privacy center.
     */
    private fun showPrivacyCenter() {
        // Requires currentConfig to be non-null. The activity is started from AppEngine's current
        // activity, using the application context to build the intent.
        val intent = Intent(
            AppEngine.instance().applicationContext, PrivacyCenterActivity::class.java
        )
        // Adds page=privacy-center to the package URL so the activity opens that page. The extra
        // is null when the config has no package URL.
        val extendedUrl = currentConfig!!.packageConfig?.url?.appendQueryStringField("page", "privacy-center")
        intent.putExtra("url", extendedUrl)
        intent.putExtra(
            "packageLoadingTimeout",
            currentConfig!!.packageLoadingTimeout as Serializable?
        )
        // The consent JSON is computed at the moment the center opens, so it reflects the map and
        // cache at that time.
        intent.putExtra("consentJson", buildPermissionJson())
        ContextCompat.startActivity(
            AppEngine.instance().currentActivity, intent, null
        )
    }

    /**
     * Builds the json regarding the users permission, in order to be user by the [PrivacyCenterActivity].
     */
    private fun buildPermissionJson(): String {
        // A cached consent takes precedence over the in-memory map.
        val cachedSimpleConsent = PrivacyCacheManager.getConsent()
        if (cachedSimpleConsent == null) {
            // Only the first entry is inspected, and first() throws NoSuchElementException on an
            // empty map. So without a cached consent, at least one update must have happened
            // beforehand.
            val isConsentLevelUninformed =
                permissionMap.entries.first().value is ProviderTypePermissionResolver

            var permissionJson = ""
            if (isConsentLevelUninformed) {
                // Produces an object keyed by the lowercased toString of each ProviderType, for
                // example {"analytics": ..., "push": ...}. Values are asked for with an empty
                // provider name, which a group-wide resolver answers for all providers.
                permissionJson = Gson().toJson(permissionMap.entries.associate { p ->
                    p.key.toString().lowercase() to p.value.getPermission("")
                })
            } else {
                // When per-provider resolvers come first, the method returns an empty string
                // instead of JSON.
                logger.error("Could not build permission Json. Invalid state!")
            }
            return permissionJson
        }

        // In the cached path, permissions and consentLevel must be non-null, or !! throws.
        return Gson().toJson(
            SimpleUserConsent(
                permissions = cachedSimpleConsent.permissions!!,
                consentLevel = cachedSimpleConsent.consentLevel!!,
                consentScreen = cachedSimpleConsent.consentScreen.toString()
            )
        )
    }

    /**
     * Observes the user consent state. Check if the privacy center is available or not. Post events with state consent.
     */
    override fun notifyEvent(event: Event) {
        when (event.type) {
            "PrivacyEvent_ShowPrivacyCenter" -> {
                showPrivacyCenter()
            }

            "PrivacyEvent_GetCurrentConsent" -> {
                // The event must carry "providerTypes", a map from provider-type strings to lists
                // of provider names. Otherwise nothing is posted.
                if (event.attributes == null || !event.attributes.containsKey("providerTypes")) {
                    logger.error("GetCurrentConsent 'providerTypes' (Map<String, List<String>>) attribute not found! ")
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val providerTypes = event.attributes["providerTypes"] as Map<String, List<String>>

                val consentMap: MutableMap<String, MutableMap<String, String?>> = mutableMapOf()

                // Pre-seeds every requested provider with null, so the reply has the same shape as
                // the request.
                providerTypes.forEach {
                    consentMap[it.key] = it.value.map { provider -> provider to null }.toMap().toMutableMap()
                }

                // Example: {"analytics": ["a", "b"]} becomes {"analytics": {"a": "<permission>",
                // "b": "<permission>"}}, holding each permission's toString.
                providerTypes.forEach { (providerType, providerNames) ->
                    providerNames.forEach { providerName ->
                        val provider = permissionMap[ProviderType.fromValue(providerType)]
                        // One unknown type aborts the whole request. CurrentConsent is posted with
                        // no attributes, and results already gathered are discarded.
                        if (provider == null) {
                            logger.error("Provider from type '$providerType' privacy info note found!")
                            EventDispatcher.getInstance().postEvent(
                                "PrivacyEvent_CurrentConsent", this
                            )
                            return
                        }

                        // A null permission is stored as the string "null", because Kotlin's
                        // toString on a nullable value returns that.
                        consentMap[providerType]!![providerName] =
                            provider.getPermission(providerName).toString()
                    }
                }

                // toMap copies only the outer map. The inner per-type maps are passed on as they
                // are.
                EventDispatcher.getInstance().postEvent("PrivacyEvent_CurrentConsent", this, consentMap.toMap())
            }

            "PrivacyEvent_CheckPrivacyCenterAvailability" -> {
                // Only an explicit true counts. A null config, a null flag or false all post the
                // unavailable event.
                if (currentConfig?.privacyCenterEnabled == true) {
                    EventDispatcher.getInstance().postEvent(
                        "PrivacyEvent_PrivacyCenterAvailable", this
                    )
                } else {
                    EventDispatcher.getInstance().postEvent(
                        "PrivacyEvent_PrivacyCenterUnavailable", this
                    )
                }
            }

            else -> return
        }
    }
}
