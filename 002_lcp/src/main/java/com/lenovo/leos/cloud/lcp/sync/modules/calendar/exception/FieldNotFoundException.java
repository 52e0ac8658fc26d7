package com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception;

/**
 * Checked exception for a calendar or event that lacks a required field.
 */
public class FieldNotFoundException extends Exception {
	/**
	 * Fixed, since Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public FieldNotFoundException(String msg) {
		super(msg);
	}
}
