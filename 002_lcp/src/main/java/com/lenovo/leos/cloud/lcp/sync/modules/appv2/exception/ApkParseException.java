/*
 * Wraps any exception as a BusinessException by copying only the cause's stack trace onto this
 * exception.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.exception;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;

public class ApkParseException extends BusinessException {
    
    private static final long serialVersionUID = 7760474449287113421L;

    public ApkParseException(Exception e) {
        setStackTrace(e.getStackTrace());
    }

}
