/*
 * Wraps one consent string, serialized by Gson under its field name.
 */
package com.lormeren.appengine.privacymanager.jsonmodel

data class IabPermission(val consentString: String)
