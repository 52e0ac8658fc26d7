package com.lenovo.leos.cloud.lcp.common.exception;

/** No valid ticket or session: the user must sign in again. */
public class AuthenticationException extends BusinessException {
    private static final long serialVersionUID = 1L;

    /**
     * A BusinessException, so handlers of service failures catch it too.
     */
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
