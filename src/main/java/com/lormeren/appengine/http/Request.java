/*
 * Describes one HTTP call. Method and URL are fixed at construction, and each timeout starts at
 * 10000. Headers, form fields and an optional raw body can all be changed afterwards.
 */
package com.lormeren.appengine.http;

import java.util.HashMap;
import java.util.Map;

public class Request {

    private final HttpMethod httpMethod;
    private final String url;
    /**
     * Timeouts are boxed, so the setters can store null.
     */
    private Integer connectTimeout = 10000;
    private Integer readTimeout = 10000;
    /**
     * setHeaders can replace the headers map, but formData is final, so callers fill the map
     * returned by getFormData.
     */
    private Map<String, String> headers = new HashMap<>();
    private final Map<String, String> formData = new HashMap<>();
    private String bodyData;

    public Request(HttpMethod httpMethod, String url) {
        this.httpMethod = httpMethod;
        this.url = url;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getUrl() {
        return url;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getFormData() {
        return formData;
    }

    public String getBodyData() {
        return bodyData;
    }

    public void setBodyData(String bodyData) {
        this.bodyData = bodyData;
    }
}
