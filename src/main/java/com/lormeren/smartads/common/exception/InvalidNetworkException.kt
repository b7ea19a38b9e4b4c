/*
 * Signals that a network string could not be converted into a NetworkModel, quoting that string.
 */
package com.lormeren.smartads.common.exception

class InvalidNetworkException(network: String) : Exception("Could not convert value ($network) to a NetworkModel.")
