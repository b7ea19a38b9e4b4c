/*
 * The two HTTP methods a Request can use.
 */
package com.lormeren.appengine.http;

public enum HttpMethod {
    GET,
    POST
}
