/*
 * Serializable record of one user's two Long-to-Long maps; a null or empty user name is stored as
 * "default", which PrivateDBHelper compares ignoring case.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CalendarDatabase implements Serializable {

	/**
	 * Kept fixed so saved files still deserialize; a different value makes PrivateDBHelper.init
	 * fail to read the file and start with an empty database.
	 */
	private static final long serialVersionUID = -7314897905859110522L;

	static final String DEFAULT_USER_NAME = "default";

	public String currentUser = null;

	public Map<Long, Long> tCalendar = null;

	public Map<Long, Long> tEvent = null;

	public CalendarDatabase(String currentUser) {
		if (TextUtils.isEmpty(currentUser)) {
			this.currentUser = DEFAULT_USER_NAME;
		}else{
			this.currentUser  = currentUser;
		}
		tCalendar = new HashMap<Long, Long>();
		tEvent = new HashMap<Long, Long>();
	}
}
