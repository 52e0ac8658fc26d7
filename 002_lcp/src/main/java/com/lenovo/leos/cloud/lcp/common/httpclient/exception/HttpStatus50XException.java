/*
 * Any status of 500 or above, as sorted by of(); such failures are tried again.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus50XException extends HttpStatusXXXException {
    private static final long serialVersionUID = 1L;

    public HttpStatus50XException(String message, int statusCode) {
        super(message, statusCode);
    }
}
