/*
 * Eight sources, covering cached, service or direct user consent, three configuration kinds,
 * not-required and system-defined.
 */
package com.lormeren.appengine.privacymanager

/**
 * Where a permission came from.
 */
enum class PermissionSource {
    CACHED_USER_CONSENT,
    SERVICE_USER_CONSENT,
    USER_CONSENT,
    OFFLINE_CONFIG,
    OPTOUT_CONFIG,
    OVERRIDE_CONFIG,
    PERMISSION_NOT_REQUIRED,
    DEFINED_BY_SYSTEM
}
