package com.lenovo.leos.cloud.lcp.sync.exception;

/** A task of that id is already running. */
public class DuplicateTaskException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown when starting a task; the message names the id.
     */
    public DuplicateTaskException(String message) {
        super(message);
    }
}
