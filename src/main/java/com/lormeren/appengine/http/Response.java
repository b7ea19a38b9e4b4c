/*
 * Holds the result of an HTTP call: status code, body, headers and an optional error. The error
 * pairs a TIMEOUT or GENERIC_ERROR status with a message.
 */
package com.lormeren.appengine.http;

import java.util.Map;

public class Response {

    public enum ResponseErrorStatus {
        TIMEOUT,
        GENERIC_ERROR
    }

    public static class ResponseError {
        private final ResponseErrorStatus status;
        private final String msg;

        public ResponseError(ResponseErrorStatus status, String msg) {
            this.status = status;
            this.msg = msg;
        }

        public ResponseErrorStatus getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }
    }

    /**
     * Until they are set, httpStatus is 0 and body, headers and error are null.
     */
    private int httpStatus;
    private String body;
    private Map<String, String> headers;
    private ResponseError error;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public ResponseError getError() {
        return error;
    }

    public void setError(ResponseError error) {
        this.error = error;
    }
}
