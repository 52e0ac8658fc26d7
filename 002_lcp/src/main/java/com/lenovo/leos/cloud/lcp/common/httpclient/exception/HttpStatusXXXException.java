/*
 * Carries the HTTP status of a non-2xx reply; of() picks the subclass, so callers and the retry
 * check can tell statuses apart by type.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

import java.io.IOException;

/** The server answered with a status other than 2xx. */
public class HttpStatusXXXException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int statusCode;

    public HttpStatusXXXException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The exception of the status's own class. */
    public static HttpStatusXXXException of(String message, int statusCode) {
        // For example, 401 gives HttpStatus401Exception, 404 gives HttpStatus40XException, 503
        // gives HttpStatus50XException, and 302 or any other status below 400 gives this base
        // class.
        switch (statusCode) {
        case 401:
            return new HttpStatus401Exception(message);
        case 403:
            return new HttpStatus403Exception(message);
        case 405:
            return new HttpStatus405Exception(message);
        default:
            if (statusCode >= 400 && statusCode < 500) {
                return new HttpStatus40XException(message, statusCode);
            }
            if (statusCode >= 500) {
                return new HttpStatus50XException(message, statusCode);
            }
            return new HttpStatusXXXException(message, statusCode);
        }
    }
}
