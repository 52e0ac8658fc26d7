/*
 * Status 405; like the other 4xx statuses, it is never tried again.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus405Exception extends HttpStatus40XException {
    private static final long serialVersionUID = 1L;

    public HttpStatus405Exception(String message) {
        super(message, 405);
    }
}
