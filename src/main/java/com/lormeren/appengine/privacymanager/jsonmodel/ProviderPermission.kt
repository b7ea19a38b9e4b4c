/*
 * Holds one network's name and whether the user consented to it.
 */
package com.lormeren.appengine.privacymanager.jsonmodel

data class ProviderPermission (val name: String,
                          val consented: Boolean)
