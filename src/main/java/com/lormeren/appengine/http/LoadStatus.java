/*
 * Success or one of five failure kinds of loading a response.
 */
package com.lormeren.appengine.http;

public enum LoadStatus {
    SUCCESS,
    ERROR,
    TIMEOUT,
    NULL_RESPONSE_BODY_ERROR,
    EMPTY_RESPONSE_BODY_ERROR,
    DESERIALIZING_ERROR
}
