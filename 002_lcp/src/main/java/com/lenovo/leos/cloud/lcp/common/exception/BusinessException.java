package com.lenovo.leos.cloud.lcp.common.exception;

/** A task failed for a reason of the service rather than of the network. */
public class BusinessException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of a task must handle service failures or declare them.
     */
    public BusinessException() {
    }

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
