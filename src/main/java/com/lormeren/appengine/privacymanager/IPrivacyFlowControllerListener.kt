/*
 * Listener with a single callback, onFlowFinished, for the end of a privacy flow.
 */
package com.lormeren.appengine.privacymanager

interface IPrivacyFlowControllerListener {
    fun onFlowFinished()
}
