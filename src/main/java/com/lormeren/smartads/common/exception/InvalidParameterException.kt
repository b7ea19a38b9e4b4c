/*
 * Carries a caller-supplied message describing an invalid parameter, with no further fields.
 */
package com.lormeren.smartads.common.exception

class InvalidParameterException(message: String): Exception(message)
