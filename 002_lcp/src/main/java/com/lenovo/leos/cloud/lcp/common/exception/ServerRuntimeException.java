package com.lenovo.leos.cloud.lcp.common.exception;

/** The server refused or failed a request; the error code says why (6 forbidden, 5 not allowed). */
public class ServerRuntimeException extends BusinessException {
    private static final long serialVersionUID = 1L;
    /**
     * Is 0 when the constructor is given no code; the class comment lists the known codes.
     */
    private final int errorCode;

    public ServerRuntimeException(Throwable cause) {
        this(cause, 0);
    }

    public ServerRuntimeException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }

    public ServerRuntimeException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
