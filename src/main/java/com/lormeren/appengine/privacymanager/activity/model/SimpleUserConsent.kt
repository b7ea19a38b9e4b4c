/*
 * Holds permissions, an integer consent level and a consent screen string, with no behavior.
 */
package com.lormeren.appengine.privacymanager.activity.model

import com.lormeren.appengine.privacymanager.jsonmodel.ProviderTypePermission

class SimpleUserConsent(
        val permissions: List<ProviderTypePermission>,
        val consentLevel: Int,
        val consentScreen: String
)
