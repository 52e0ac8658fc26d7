package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SDcardBackupRecordFinder {

	private SDcardBackupRecordFinder() {

	}

	/**
	 * find specified backup records which contained in sdcard 
	 * 
	 * 
	 * @param context
	 *            Context
	 * @param backupTask
	 *            Backup task id
	 * @param visitor
	 *            sdcard backup record visitor
	 */
	public static void findBackupRecord(final Context context,
			final TaskID.BackupTaskID backupTask,
			final SDcardBackupRecordVisitor visitor) {

		// The scan runs on a new thread, so onVisit is called on that thread, not on the caller's.
		Thread exeThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Map<TaskID.BackupTaskID, List<BackupRecord>> recordMap = new HashMap<TaskID.BackupTaskID, List<BackupRecord>>();
				try {
					List<String> files = queryAllBackupRecordFiles();
					recordMap = getAllBackupRecords(context, files, backupTask);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					// Called in finally so the visitor always gets a map: an empty one when no
					// backup files exist.
					visitor.onVisit(recordMap);
				}
			}
		});
		exeThread.start();
	}

	/**
	 * get all backup record files
	 * 
	 * @return files list
	 * @throws FileNotFoundException
	 */
	private static List<String> queryAllBackupRecordFiles()
			throws FileNotFoundException {
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Keeps zip packages and any entry whose name ends in "backup"; the isDirectory
				// check tests the parent directory, not the entry.
				if(filename.endsWith(".zip") ||
						(dir.isDirectory() && filename.endsWith("backup"))) {
					return true;
				}
				return false;
			}
		};

		List<String> allFiles = new ArrayList<String>();
		ExternalStorage.FstabReader reader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> storages =  reader.getStorages();

		for(ExternalStorage.StorageInfo si : storages) {
			File sdcard = new File(si.rootPath);
			// Every storage root is searched under the same relative backup directory.
			File backupDir = new File(sdcard, "/data/com.lenovo.leos.cloud.sync/backup");
			if(!backupDir.exists() || !backupDir.isDirectory()) {
				continue;
			}
			String[] files = backupDir.list(filter);
			if(files == null || files.length <= 0) {
				continue;
			}
			for (String file : files) {
				allFiles.add(new File(backupDir, file).getAbsolutePath());
			}
		}
		// The caller catches this and reports an empty map, so "no files" and "no records" look
		// the same.
		if (allFiles.isEmpty()) {
			throw new FileNotFoundException("import file is null");
		}

		return allFiles;
	}

	/**
	 * get the backup records of the given files, grouped by task id and
	 * sorted by backup time
	 * 
	 * @param files
	 *            files to filter
	 * @param backupTask
	 *            backup task id, or null for all tasks
	 * @return map from task id to its backup records
	 */
	private static Map<TaskID.BackupTaskID, List<BackupRecord>> getAllBackupRecords(
			Context context, List<String> files,
			final TaskID.BackupTaskID backupTask) {
		String[] filesArray = files.toArray(new String[files.size()]);

		Map<TaskID.BackupTaskID, List<BackupRecord>> recordMap = new HashMap<TaskID.BackupTaskID, List<BackupRecord>>();

		for (String file : filesArray) {

			BackupRecord record = filterBackupRecordFile(context, file);

			if (record == null) {
				continue;
			}

			// With a task filter, records of unknown type (null taskID) are dropped; without one
			// they are grouped under a null key.
			if (backupTask != null
					&& (record.taskID == null || backupTask != record.taskID)) {
				continue;
			}

			List<BackupRecord> array = recordMap.get(record.taskID);
			if (array == null) {
				array = new ArrayList<BackupRecord>();
				recordMap.put(record.taskID, array);
			}

			array.add(record);
		}

		for (List<BackupRecord> recordsList : recordMap.values()) {
			// Oldest first: ascending backupDatetime, equal times keep their scan order because
			// the sort is stable.
			Collections.sort(recordsList, new Comparator<BackupRecord>() {
				@Override
				public int compare(BackupRecord lhs, BackupRecord rhs) {
					if (lhs.backupDatetime < rhs.backupDatetime) {
						return -1;
					}
					return lhs.backupDatetime > rhs.backupDatetime ? 1 : 0;
				}
			});
		}

		return recordMap;
	}

	/**
	 * Backup records in the file Analytical meta data
	 */
	private static BackupRecord filterBackupRecordFile(Context context,
			String file) {
		try {

			File f = new File(file);
			if(!f.exists()) {
				return null;
			}
			
			String[] infos = readDataFromFile(file);
			if (infos == null) {
				return null;
			}

			BackupRecord record = new BackupRecord();
			record.backupPackagePath = file;
			// A non-numeric count or time throws here; the catch below turns any such failure into
			// a skipped file.
			record.backupNumber = Integer.valueOf(infos[0]);
			record.backupDatetime = Long.valueOf(infos[1]);
			// Type names are matched case-insensitively; an unknown type leaves taskID null rather
			// than rejecting the record.
			if (infos[2].equalsIgnoreCase("sms")) {
				record.taskID = TaskID.BackupTaskID.SMS;
			} else if (infos[2].equalsIgnoreCase("Calllog")) {
				record.taskID = TaskID.BackupTaskID.CALLLOG;
			} else if (infos[2].equalsIgnoreCase("contact")) {
				record.taskID = TaskID.BackupTaskID.CONTACT;
			} else if (infos[2].equalsIgnoreCase("mms")) {
				record.taskID = TaskID.BackupTaskID.MMS;
			} else if (infos[2].equalsIgnoreCase("app")) {
				record.taskID = TaskID.BackupTaskID.APP;
				// Only app backups read their app list, which makes scanning app packages costlier
				// than others.
				AppPackageFileReaderV2 reader = new AppPackageFileReaderV2(file);
				record.extensibleData = reader.readAppList(context);
			}

			return record;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * read data from backup record file
	 * 
	 * three elements are returned: backup number, backup date time and
	 * backup type
	 * 
	 * @param fileName
	 *            backup record file
	 * @return null if the meta info has an unexpected format
	 * @throws IOException
	 */
	private static String[] readDataFromFile(String fileName)
			throws IOException {
		PackageFileReader reader = null;
		// Zip files use the generic reader; anything else is assumed to be an app package.
		if (fileName.endsWith(".zip")) {
			reader = new PackageFileReader(fileName);
		} else {
			reader = new AppPackageFileReaderV2(fileName);
		}
		String jsonContent = reader.readMetaInfo();

		// format: type;time;number, each element as key:value
		String[] elements = jsonContent.split(";");

		// Meta info must hold exactly three ';'-separated parts in the order type;time;number,
		// e.g. "type:sms;time:1400000000000;number:12".
		if (elements == null || elements.length != 3) {
			return null;
		}

		String[] infos = new String[3];
		// Reordered to number, time, type; a part without ':' throws
		// ArrayIndexOutOfBoundsException, which filterBackupRecordFile catches.
		infos[0] = elements[2].split(":")[1];
		infos[1] = elements[1].split(":")[1];
		infos[2] = elements[0].split(":")[1];

		return infos;
	}

	/**
	 * Read the backup record file visitor
	 */
	public static interface SDcardBackupRecordVisitor {

		/**
		 * accept the backup records
		 * 
		 * @param recordMap
		 *            the map which containing backup record info. never
		 *            be null, but can be empty.
		 */
		public void onVisit(Map<TaskID.BackupTaskID, List<BackupRecord>> recordMap);
	}
}
