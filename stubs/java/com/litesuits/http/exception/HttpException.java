// Stand-in for lite-http's HttpException (lite-http is not served by any registry): the failure handed to onFailure.
package com.litesuits.http.exception;

/** A failed request: a network error, a non-2xx status or a body that could not be parsed. */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
