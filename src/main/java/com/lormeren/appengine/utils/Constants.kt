/*
 * Holds constant string keys: three config-version names and an install id.
 */
package com.lormeren.appengine.utils

object Constants {
    const val APPLE_REGULATION_CONFIG_VERSION = "apple_regulation_version"
    const val COUNTRY_REGULATION_CONFIG_VERSION = "country_regulation_version"
    const val INSTALL_ID = "install_id"
    const val SMARTADS_CONFIG = "smartads_config_version"
}
