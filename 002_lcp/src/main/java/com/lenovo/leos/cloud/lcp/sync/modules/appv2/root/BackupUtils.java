/*
 * Builds and runs root shell scripts that back up an app's private data, plus any listed storage
 * folders, into one gzip archive per package in an appdata folder on storage, and restore them.
 * Backup and restore each build a list of busybox commands and hand the whole list to RootUtils as
 * a single batch. Archive and path arguments pass through shellQuote. Backup writes the
 * package.tar.gz that getDataFile names, and restore unpacks it from the same folder. Public
 * methods synchronize on the instance, so backups, restores and cleanups on one BackupUtils never
 * overlap.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupUtils {

	Context mContext;
	/**
	 * Ends in a slash, so file names are appended directly; it holds the final archives and the
	 * intermediate tars.
	 */
	String storePath;
	/**
	 * Commands call busybox by this absolute path, so RootUtils.checkIfBusyboxExists must have
	 * placed it before a backup or restore runs.
	 */
	String busyboxPath;

	/**
	 * Name parts for the tars of the comma-separated extra folders, taken from the internal and
	 * external SD roots.
	 */
	private static final String INTERNAL_NAME = "internalDataDir";
	private static final String EXTERNAL_NAME = "externalDataDir";

	public BackupUtils(Context context) {
		mContext = context;
		busyboxPath = mContext.getFilesDir().getAbsolutePath() + "/busybox";
		storePath = ExternalStorage.getStorageRootPath(mContext)+ "/appdata/";
		// Runs on every construction, so creating a new BackupUtils deletes files left in the
		// folder by earlier runs.
		checkTempPathAvailability();
	}

	/**
	 * Stops whatever the current root shell is running; does nothing when no shell is usable.
	 */
	public void abort() {
		ShellInterface shell = RootUtils.getInstance(mContext).getShell();
		if (shell != null) {
			shell.abort();
		}
	}

	/**
	 * Creates the folder if it is missing; otherwise deletes its top-level entries and ignores
	 * failures, so a non-empty subfolder stays. Returns false only when the folder could not be
	 * created.
	 */
	private synchronized boolean checkTempPathAvailability() {
		File storeDirectory = new File(storePath);
		if (!storeDirectory.exists()) {
			return storeDirectory.mkdirs();
		}
		File[] appDataLists = storeDirectory.listFiles();
		if (appDataLists != null) {
			for (File file : appDataLists) {
				if (file != null) {
					file.delete();
				}
			}
		}
		return true;
	}

	/**
	 * Path of the archive a backup leaves behind, e.g. com.example.app gives
	 * <storePath>com.example.app.tar.gz.
	 */
	public synchronized File getDataFile(String packageName) {
		String filePath = storePath + packageName + ".tar.gz";
		return new File(filePath);
	}

	public synchronized boolean isDataFileExists(String packageName) {
		return getDataFile(packageName).exists();
	}

	/**
	 * Stops at the first entry that cannot be deleted and returns false, which leaves later
	 * entries in place; a missing folder counts as success.
	 */
	public synchronized boolean deleteDataFiles() {
		File storeDirectory = new File(storePath);
		File[] appDataLists = storeDirectory.listFiles();
		if (appDataLists != null) {
			for (File file : appDataLists) {
				if (file != null) {
					if (!file.delete()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Reverses buildBackupCommands: gzip -d turns package.tar.gz into package.tar, extracting that
	 * yields the inner tars, and each inner tar is unpacked relative to the root it was made from,
	 * so data/pkg lands back under the data root.
	 */
	private List<String> buildRestoreCommands(String packageName, int uid) {
		String internalRoot = Environment.getDataDirectory().getAbsolutePath();
		String internalDataPath = internalRoot + "/data/" + packageName;
		String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		List<String> cmds = new ArrayList<String>();
		cmds.add("cd " + shellQuote(storePath));
		cmds.add(busyboxPath + " gzip -d " + shellQuote(packageName + ".tar.gz"));
		cmds.add(busyboxPath + " tar xpf " + shellQuote(packageName + ".tar"));
		cmds.add(busyboxPath + " tar xf " + shellQuote(packageName + ".external.tar") + " -C " + shellQuote(externalRoot + "/"));
		cmds.add(busyboxPath + " tar xpf " + shellQuote(packageName + ".internal.tar") + " -C " + shellQuote(internalRoot + "/"));
		tarDataDir(cmds, packageName);
		// restore ownership of the data directory to the app's uid
		cmds.add("cd " + shellQuote(internalDataPath));
		cmds.add(busyboxPath + " chown -R " + uid + "." + uid + " .");
		// Runs after the recursive chown, so lib, its entries and cache end up owned by system
		// while everything else belongs to uid, e.g. uid 10057 gives chown -R 10057.10057 . first.
		cmds.add(busyboxPath + " chown system.system lib lib/* cache");
		cmds.add("id");
		return cmds;
	}

	/**
	 * Single quotes make the shell read the value literally; each embedded quote closes the
	 * string, adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Unpacks the extra-folder tars from buildDataDir onto the current external and internal SD
	 * roots, skipping empty roots just as backup does.
	 */
	private void tarDataDir(List<String> cmds, String packageName) {
		String externalPath = ExternalStorage.getExternalSDDirectory();
		if (!TextUtils.isEmpty(externalPath)) {
			cmds.add(busyboxPath+ " tar xf "+ shellQuote(packageName+ "."+ EXTERNAL_NAME+ ".tar")+" -C "+ shellQuote(externalPath+ "/"));
		}
		String internalPath = ExternalStorage.getInternalSDDirectory();
		// skip when internal and external storage are the same location
		if (!TextUtils.isEmpty(internalPath) && !internalPath.equals(externalPath)) {
			cmds.add(busyboxPath+ " tar xf "+ shellQuote(packageName+ "."+ INTERNAL_NAME+ ".tar")+" -C "+ shellQuote(internalPath+ "/"));
		}
	}

	/**
	 * Order matters: the extra-folder tars and package.internal.tar (and package.external.tar when
	 * Android/data/pkg exists) must already be in storePath before the final tar bundles them by
	 * relative name from that folder.
	 */
	private List<String> buildBackupCommands(LocalAppInfo appItem) {
		List<String> cmds = new ArrayList<String>();
		buildDataDir(appItem, cmds);

		String packageName = appItem.getPackageName();
		String internalRoot = Environment.getDataDirectory().getAbsolutePath();
		String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

		String internalDataPath = "data/" + packageName;
		String externalDataPath = "Android/data/" + packageName;
		cmds.add("cd " + shellQuote(internalRoot));
		// Tarred relative to the data root, so the archive stores data/pkg and restore can extract
		// it with -C on the same root; lib and cache are excluded.
		cmds.add(busyboxPath + " tar cpf " + shellQuote(storePath + packageName + ".internal.tar") + " "
				+ "--exclude "+shellQuote(internalDataPath+"/lib")+" --exclude "+shellQuote(internalDataPath+"/cache")+" "+shellQuote(internalDataPath));
		String dataDirCmd = shellQuote(packageName + "."+ EXTERNAL_NAME+ ".tar")+" "+shellQuote(packageName+"."+INTERNAL_NAME+".tar")+" ";
		File externalDataFile = new File(externalRoot + "/" + externalDataPath);
		if (externalDataFile.exists()) {
			cmds.add("cd " + shellQuote(externalRoot));
			cmds.add(busyboxPath + " tar cpf " + shellQuote(storePath + packageName + ".external.tar") + " "
					+ "--exclude "+shellQuote(externalDataPath+"/lib")+" --exclude "+shellQuote(externalDataPath+"/cache")+" "+shellQuote(externalDataPath));
			cmds.add("cd " + shellQuote(storePath));
			cmds.add(busyboxPath + " tar cpf " + shellQuote(packageName + ".tar") + " " + shellQuote(packageName + ".internal.tar") + " "
					+ shellQuote(packageName + ".external.tar") + " " + dataDirCmd);
		} else {
			cmds.add("cd " + shellQuote(storePath));
			cmds.add(busyboxPath + " tar cpf " + shellQuote(packageName + ".tar") + " " + shellQuote(packageName + ".internal.tar") + " " + dataDirCmd);
		}
		// gzip replaces package.tar with package.tar.gz, the name that getDataFile and
		// isDataFileExists look for.
		cmds.add(busyboxPath + " gzip " + shellQuote(packageName + ".tar"));
		cmds.add("id");
		return cmds;
	}

	/**
	 * getDataDir holds comma-separated folder names relative to each SD root, e.g. "a,b/c" checks
	 * <root>/a and <root>/b/c. The internal root is skipped when it equals the external one, so
	 * the same folders are not archived twice.
	 */
	private void buildDataDir(LocalAppInfo appItem, List<String> cmds) {
		String dataDir = appItem.getDataDir();
		if (TextUtils.isEmpty(dataDir)) {
			return;
		}
		String[] dirs = dataDir.split(",");
		String externalPath = ExternalStorage.getExternalSDDirectory();
		buildExternalDataDirCmd(cmds, appItem, dirs, externalPath);
		String internalPath = ExternalStorage.getInternalSDDirectory();
		if (!TextUtils.equals(externalPath, internalPath)) {
			buildInternalDataDirCmd(cmds, appItem, dirs, internalPath);
		}
	}

	private void buildInternalDataDirCmd(List<String> cmds, LocalAppInfo appItem, String[] itemDirs, String rootPath) {
		buildDataDirCmd(INTERNAL_NAME, cmds, appItem, itemDirs, rootPath);
	}

	private void buildExternalDataDirCmd(List<String> cmds, LocalAppInfo appItem, String[] itemDirs, String rootPath) {
		buildDataDirCmd(EXTERNAL_NAME, cmds, appItem, itemDirs, rootPath);
	}

	/**
	 * Only folders that exist right now are added, each quoted and preceded by a space; if none
	 * exist, no tar is written for this root.
	 */
	private void buildDataDirCmd(String fileName, List<String> cmds, LocalAppInfo appItem, String[] itemDirs,
			String dataRootDir) {
		if (TextUtils.isEmpty(dataRootDir)) {
			return;
		}
		String packageName = appItem.getPackageName();
		StringBuilder existingDirs = new StringBuilder();
		for (String itemDir : itemDirs) {
			String externalPath = dataRootDir + File.separator + itemDir;
			File dataDirFile = new File(externalPath);
			if (dataDirFile.exists()) {
				existingDirs.append(" ").append(shellQuote(itemDir));
			}
		}
		if (existingDirs.length() > 0) {
			cmds.add("cd " + shellQuote(dataRootDir));
			cmds.add(busyboxPath + " tar cpf " + shellQuote(storePath + packageName + "." + fileName + ".tar") + existingDirs);
		}
	}

	/**
	 * A failed kill is only logged, and the restore goes ahead anyway.
	 */
	public synchronized boolean restoreDataFromSD(String packageName, int uid) throws IOException {
		try {
			killProcess(packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RootUtils.getInstance(mContext).runRootCommands(buildRestoreCommands(packageName, uid));
	}

	public synchronized boolean backupDataToSD(LocalAppInfo appItem) throws IOException {
		return RootUtils.getInstance(mContext).runRootCommands(buildBackupCommands(appItem));
	}

	public synchronized boolean unInstall(String packageName) throws IOException {
		String command = "pm uninstall " + shellQuote(packageName);
		return RootUtils.getInstance(mContext).runRootCommand(command);
	}

	/**
	 * Kills only the first process whose name equals the package exactly, so names like
	 * package:remote do not match; a null process list does nothing.
	 */
	public synchronized void killProcess(String packageName) throws IOException {
		ActivityManager aManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcess = aManager.getRunningAppProcesses();
		if (runningProcess != null) {
			for (ActivityManager.RunningAppProcessInfo app : runningProcess) {
				if (app.processName.equals(packageName)) {
					RootUtils.getInstance(mContext).runRootCommand("kill -9 " + app.pid);
					break;
				}
			}
		}
	}

}
