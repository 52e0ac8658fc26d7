/*
 * Holds the result key and seven URL_-prefixed names: checksum, backup, revert, version, phone
 * list, lock change and count.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

public interface MmsConstants {
	
	public static final String RESULT = "result";
	public static final String URL_CHECKSUM = "checksum";
	public static final String URL_BACKUP = "backup";
	public static final String URL_REVERT = "revert";
	public static final String URL_VERSION = "version";
	public static final String URL_PHONELIST = "phonelist";
	public static final String URL_CHANGELOCKED = "changelocked";
	public static final String URL_COUNT = "count";
}
