package com.lenovo.leos.cloud.lcp.sync.exception;

/** No task is there for that id. */
public class UnSupportedTaskTypeException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown when starting a task; the message names the id.
     */
    public UnSupportedTaskTypeException(String message) {
        super(message);
    }
}
