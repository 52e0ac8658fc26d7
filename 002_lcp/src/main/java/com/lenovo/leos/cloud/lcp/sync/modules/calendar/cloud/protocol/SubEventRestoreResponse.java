package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import android.content.Context;

/**
 * Parsed restore reply for sub-events, in the same shape as MainEventRestoreResponse; the parent
 * event comes from src_sid.
 */
public class SubEventRestoreResponse extends MainEventRestoreResponse {
	/**
	 * Parsing is inherited: parse sets the parent from src_sid when present.
	 */
	public SubEventRestoreResponse(Context context, String bodyString) {
		super(context, bodyString);
	}
}
