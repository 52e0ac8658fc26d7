/*
 * Any status from 400 to 499 that has no class of its own; parent of the 401, 403 and 405 classes.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus40XException extends HttpStatusXXXException {
    private static final long serialVersionUID = 1L;

    public HttpStatus40XException(String message, int statusCode) {
        super(message, statusCode);
    }
}
