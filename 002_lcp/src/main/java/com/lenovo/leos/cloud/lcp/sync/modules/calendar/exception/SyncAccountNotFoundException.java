/*
 * Checked exception with an optional detail message, so code that throws it must declare it or
 * catch it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception;

public class SyncAccountNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyncAccountNotFoundException() {
		super();
	}

	public SyncAccountNotFoundException(String msg) {
		super(msg);
	}
}
