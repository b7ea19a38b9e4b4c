package com.lormeren.appengine.http;

/**
 * Gets the response of a UrlLoader request, on the loader's thread.
 */
public interface IRequestCallback {
    void onResponse(Response response);
}
