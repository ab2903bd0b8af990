// Stand-in for lite-http's Response (lite-http is not served by any registry): the status and body text a request came back with.
package com.litesuits.http.response;

import com.litesuits.http.request.Request;

/**
 * What came back for a request. When no response arrived at all (connection refused, timeout),
 * the status code is 0 and the body is null.
 */
public class Response {

    private final Request request;
    private final int statusCode;
    private final String body;

    public Response(Request request, int statusCode, String body) {
        this.request = request;
        this.statusCode = statusCode;
        this.body = body;
    }

    public Request getRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The body decoded as text (UTF-8 unless the server names a charset), or null. */
    public String getString() {
        return body;
    }

    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }
}
