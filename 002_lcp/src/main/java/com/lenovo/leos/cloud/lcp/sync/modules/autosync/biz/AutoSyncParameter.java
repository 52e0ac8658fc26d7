package com.lenovo.leos.cloud.lcp.sync.modules.autosync.biz;

import java.util.EnumMap;
import java.util.Map;

/**
 * The host app's switches for the automatic backup: one per module and one for contact photos. A
 * switch that was never set reads as off.
 */
public class AutoSyncParameter {
	public enum ParameterName {
		CONTACT, SMS, CALENDAR, CONTACT_PHOTO
	}

	/**
	 * EnumMap rejects a null name, so set(null, ...) throws NullPointerException.
	 */
	private final Map<ParameterName, Boolean> values = new EnumMap<ParameterName, Boolean>(ParameterName.class);

	public AutoSyncParameter set(ParameterName name, boolean value) {
		values.put(name, value);
		return this;
	}

	public boolean get(ParameterName name) {
		return Boolean.TRUE.equals(values.get(name));
	}

	/**
	 * Tells a switch set to false apart from one never set; get() reports both as off.
	 */
	public boolean exist(ParameterName name) {
		return values.containsKey(name);
	}
}
