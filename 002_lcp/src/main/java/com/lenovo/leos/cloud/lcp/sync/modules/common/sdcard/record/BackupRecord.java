package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

/**
 * One backup package found on external storage, as parsed from its meta info by
 * SDcardBackupRecordFinder.
 */
public class BackupRecord {

	public TaskID.BackupTaskID taskID; // contact, sms, .....

	public int backupNumber; // number items

	public long backupDatetime; // backup date time

	public Object extensibleData; // for app backups, the app list

	/* the path of the backup package file */
	public String backupPackagePath;
}
