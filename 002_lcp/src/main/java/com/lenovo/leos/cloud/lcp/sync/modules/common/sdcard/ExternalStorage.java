/*
 * Finds internal and removable storage roots on Android and reports their free space by combining
 * three sources: fstab files under /system/etc (read by FstabReader), the StorageManager volume
 * list read through reflection, and vendor system properties plus hidden Environment methods.
 * FstabReader builds a list of StorageInfo mount points with no repeated paths. Each getStorages
 * call reloads the shared sStorageRemovabe path-to-removable map and tags every entry's diskType
 * from it. The path lookups mostly build a fresh FstabReader per call and fall back to
 * Environment.getExternalStorageDirectory when nothing matches. Reflective methods and whether
 * they exist are cached in static fields after the first probe.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.SystemPropertiesProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 外置存储相关操作封装
 */
public final class ExternalStorage {

	private static final String TAG = "ExternalStorage";
	/**
	 * Tri-state cache: null means not yet probed, true means both hidden extra-SD methods were
	 * found, false means the lookup threw.
	 */
	private static Boolean isCanGetExternalStorageStateExtraSd = null;
	private static Method getExternalStorageStateExtraSd = null;
	private static Method getExternalStorageDirectoryExtraSd = null;

	/**
	 * Holds -1 until checkGetVolumePathsMethod runs once, then YES or NO, so the reflective lookup
	 * happens only once.
	 */
	private static byte HAS_GETVOLUMEPATHS_METHOD = -1;
	public final static byte YES = 1;
	public final static byte NO = 0;

	private static Method GETVOLUMEPATHS_METHOD = null;

	/**
	 * Set to true after the first lookup attempt, whether or not it succeeded, so a missing method
	 * is not searched for again.
	 */
	private static boolean initIsExternalStorageRemovable = false;
	private static Method isExternalStorageRemovable = null;
	
	/**
	 * 应用数据根目录名
	 */
	public final static String ROOT_NAME = "LesyncDownload";
	
	/**
	 * Maps a volume path to its removable flag. It is cleared and refilled by every
	 * FstabReader.getStorages call, so it is empty until the first such call.
	 */
	private static Map<String, Boolean> sStorageRemovabe = new ConcurrentHashMap<String, Boolean>(); 

	/**
	 * Returns the removable flag of the first cached volume path (in map iteration order) that
	 * prefixes the given path, e.g. "/storage/sdcard1/a" under key "/storage/sdcard1". With no
	 * match, or an empty map, it returns whether the path lies under the primary external storage
	 * directory.
	 */
	public static boolean isExternalStorageDirectory(Context context, String path){
		if(path == null){
			return false;
		}
		try {
			Set<String> keySet = sStorageRemovabe.keySet();
			for(String key : keySet){
				if(path.startsWith(key)){
					boolean b = sStorageRemovabe.get(key);
					return b;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	/**
	 * 获取内置SD卡目录路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getInternalSDDirectory(Context context) {
		// The context is not used; this gives the same result as the no-argument overload.
		return findSDDirectory(StorageInfo.DISK_TYPE_EMULATED);
	}
	/**
	 * Resolves the internal card through three stages: vendor properties when StorageManager
	 * exposes volume paths with a USB OTG entry, then ODM mount points from fstab, then the
	 * emulated-disk lookup.
	 */
	public static String getInnerSDCard(Context context) {
		StorageManager storageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		if (checkGetVolumePathsMethod(storageManager)) {
			Log.d(TAG, "GetVolumePaths");
			String[] volumePaths = getVolumePathsByInvoke(storageManager);
			switch (getOTGType(volumePaths)) {
			// With OTG at index 2, the "persist.sys.emmc" property wins if it names a
			// /storage/sdcard or /mnt/sdcard path. Otherwise control falls into the fuse check
			// below.
			case 2:
				Log.d(TAG, "OTGType: 2");
				String emmc = SystemPropertiesProxy.get(context,
						"persist.sys.emmc");
				Log.d(TAG, "EMMC: " + emmc);
				if (emmc != null
						&& (emmc.startsWith("/storage/sdcard") || emmc
								.startsWith("/mnt/sdcard"))) {
					return emmc;
				}
				// falls through to the fuse check
			case 1:
				Log.d(TAG, "OTGType: 1");
				String fuse = SystemPropertiesProxy.get(context,
						"persist.sys.fuse");
				Log.d(TAG, "fuse: " + fuse);
				// A fuse value of "false" means no internal card and returns null, and "true"
				// picks the first volume path. Any other value leaves the switch and continues to
				// the fstab scan.
				if ("false".equals(fuse)) {
					return null;
				} else if ("true".equals(fuse)) {
					return volumePaths[0];
				}
				break;
			}
		}
		FstabReader fstabReader = new FstabReader();
		List<StorageInfo> storages = fstabReader.getStorages();
		for (StorageInfo entry : storages) {
			String temp = entry.rootPath;
			File f = new File(temp);
			if (f.exists() && f.isDirectory()) {
				// These two nested mount points, when present as directories, are returned
				// directly as the internal card.
				if ("/mnt/sdcard/sdcard2".equals(temp)
						|| "/mnt/sdcard/extra_sd".equals(temp)) {
					Log.d(TAG, "ODM");
					return temp;
				}
			}
		}
		Log.d(TAG, "getInternalSDDirectory");
		return getInternalSDDirectory(context);
	}

	/**
	 * 获取内置SD卡目录路径
	 * 
	 * @return
	 */
	public static String getInternalSDDirectory() {
		return findSDDirectory(StorageInfo.DISK_TYPE_EMULATED);
	}

	/**
	 * Returns the first fstab entry whose diskType equals the requested type, without checking
	 * that it exists on disk. Otherwise it returns the first entry that exists as a directory, and
	 * failing that the primary external storage path. diskType is only set by getStorages, which
	 * this calls.
	 */
	private static String findSDDirectory(int sdCardType) {
		FstabReader fstabReader = new FstabReader();
		List<StorageInfo> storages = fstabReader.getStorages();
		String defaultPath = null;
		for (StorageInfo entry : storages) {
			String temp = entry.rootPath;
			File f = new File(temp);
			if (defaultPath == null) {
				if (f.exists() && f.isDirectory()) {
					defaultPath = temp;
				}
			}
			if (entry.diskType == sdCardType) {
				return temp;
			}
		}
		return defaultPath == null ? Environment.getExternalStorageDirectory().getAbsolutePath()
				: defaultPath;
	}

	/**
	 * 获取外置SD卡目录路径
	 * 
	 * @return
	 */
	public static String getExternalSDDirectory() {
		// Because of the default-path fallback in findSDDirectory, this can return a non-removable
		// path when no removable volume is listed. getExternalSDNullDirectory returns null in that
		// case instead.
		return findSDDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
	}

	private ExternalStorage() {
	}

	public static boolean isStorageExist(Context context) {

		// When the primary storage is not mounted, any fstab mount point counts. FstabReader also
		// lists the primary directory as a fallback when no fstab files exist, so an existing but
		// unmounted directory still gives true.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}

		FstabReader fsReader = new FstabReader();
		if (fsReader.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * 获取应用数据存放的根目录
	 * @param context
	 * @return
	 */
	public static String getStorageRootPath(Context context) {
		String availableRootPath = getAvailableStorage(context);
		// Example: an available root "/storage/sdcard0" yields "/storage/sdcard0/LesyncDownload".
		return availableRootPath + File.separator + ROOT_NAME;
	}

	/**
	 * Get available storage path.
	 * 
	 * @param context
	 * @return
	 */
	public static String getAvailableStorage(Context context) {
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> storages = fsReader.getStorages();

		if (storages != null && storages.size() != 0) {
			for (StorageInfo st : storages) {
				// availableSpace is in KB, so dividing by 1024 gives whole MB, and the test needs
				// at least 11 MB. For example, 11264 KB gives 11 and passes, while 11263 KB gives
				// 10 and fails.
				if (st.availableSpace / 1024 > 10) {
					return st.rootPath;
				}
			}
			// When no storage has enough space, the first listed one is still returned rather than
			// null.
			return storages.get(0).rootPath;
		}
		return Environment.getExternalStorageDirectory() == null ? null
				: Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Get available storage info.
	 * 
	 * @param context
	 * @return
	 */
	public static StorageInfo getAvailableStorageInfo(Context context) {
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> storages = fsReader.getStorages();
		// Unlike getAvailableStorage, this returns null when no storage clears the 10 MB
		// threshold. The returned copy carries only the data-root path and availableSpace.
		if (storages.size() > 0) {
			for (StorageInfo st : storages) {
				if (st.availableSpace / 1024 > 10) {
					StorageInfo storageInfo = new StorageInfo();
					storageInfo.rootPath = st.rootPath + File.separator
							+ ROOT_NAME;
					storageInfo.availableSpace = st.availableSpace;
					return storageInfo;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 获取所有存储器总可用空间<br>
	 * 即 所有存储器可用空间的总和
	 * 
	 * @param context
	 * @return
	 */
	public static long getStorageAvailableSpace(Context context) {
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> storages = fsReader.getStorages();

		if (storages == null || storages.size() == 0) {
			// Falls back to the primary directory's free space, which is in KB like the summed
			// fstab values.
			return getSystemAvailableSize();
		}

		long availableSize = 0;
		for (StorageInfo st : storages) {
			// The sum is in KB, since each availableSpace is stored in KB.
			availableSize += st.availableSpace;
		}

		return availableSize;
	}
	
	/**
	 * 直接从系统获取可用空间
	 * @return
	 */
	public static long getSystemAvailableSize(){
		try{
			File path = Environment.getExternalStorageDirectory();
			if(path == null){
				return 0;
			}
			// 取得sdcard文件路径
			StatFs stat = new StatFs(path.getPath());
			// Both values are taken as long before multiplying, so large volumes do not overflow
			// int. The result is in KB.
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return (availableBlocks * blockSize/1024);
		}catch(Exception e){
		}
		return 0;
	}

	/**
	 * Scans mount points once, at construction. getStorages then re-tags the same StorageInfo
	 * objects with disk types on every call.
	 */
	public static final class FstabReader {

		List<StorageInfo> storages;

		public FstabReader() {
			init();
		}

		public int size() {
			return storages == null ? 0 : storages.size();
		}

		/**
		 * Refreshes the shared removable map first. A path whose flag is true becomes REMOVABLE
		 * and one whose flag is false becomes EMULATED. A path absent from the map becomes UNKNOWN
		 * when the map is empty and EMULATED otherwise.
		 */
		public List<StorageInfo> getStorages() {
			loadStorageVolumneList(sStorageRemovabe);
			for (StorageInfo si : storages) {
				Boolean b = sStorageRemovabe.get(si.rootPath);
				if(b == null){
					// 未在卷列表中的路径：卷列表非空时按内置存储处理
					si.diskType = (sStorageRemovabe.containsKey(si.rootPath) || sStorageRemovabe.isEmpty()) ? StorageInfo.DISK_TYPE_UNKNOWN : StorageInfo.DISK_TYPE_EMULATED;
					continue;
				}
				
				if (b) {
				    si.diskType = StorageInfo.DISK_TYPE_REMOVABLE;
					continue;
				}

				si.diskType = StorageInfo.DISK_TYPE_EMULATED;
				continue;
			}
			return storages;
		}

		private void init() {
			storages = getStorageInfoList();
		}

		private List<StorageInfo> getStorageInfoList() {
			final List<StorageInfo> storageList = new ArrayList<StorageInfo>();
			iterateFileSystem(new OnFsFoundListener() {

				@Override
				public void onFsFound(StorageInfo storage) {
					// StorageInfo equality compares only rootPath, so a mount point listed in
					// several fstab files, or twice in one, is kept once.
					if (!storageList.contains(storage)) {
						storageList.add(storage);
					}
				}
			});
			return storageList;
		}

		private String etcDirectoryPath = "/system/etc/";
		String fstabFileSubfix = ".fstab";

		private File[] findFstabFiles() {
			File etcDirectory = new File(etcDirectoryPath);
			// A null return here, or from listFiles, sends iterateFileSystem to the
			// default-storage fallback.
			if (!etcDirectory.exists() || etcDirectory.isFile()) {
				return null;
			}

			return etcDirectory.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					String fileName = file.getName();
					// A file is accepted only when its name ends with ".fstab" and has a
					// non-empty prefix.
					boolean isFstabFileFormat = (fileName != null)
							&& fileName.endsWith(fstabFileSubfix)
							&& fileName.length() > fstabFileSubfix.length();
					return isFstabFileFormat;
				}
			});

		}

		/**
		 * Without any *.fstab file, only the primary external directory is reported. Otherwise
		 * every fstab file is parsed in listing order.
		 */
		protected void iterateFileSystem(OnFsFoundListener listener) {
			File[] fstabFiles = findFstabFiles();
			if (fstabFiles == null || fstabFiles.length == 0) {
				browseDefaultStorage(listener);
				return;
			}
			for (File fstabFile : fstabFiles) {
				browseFstabFile(listener, fstabFile);
			}
		}

		public void browseDefaultStorage(OnFsFoundListener listener) {
			File externalStorageFile = Environment.getExternalStorageDirectory();
			// Nothing is reported when the primary directory is null or missing, which leaves the
			// storage list empty.
			if (null == externalStorageFile || (!externalStorageFile.exists())) {
				return;
			}
			String absolutePath = externalStorageFile.getAbsolutePath();

			StatFs stat = new StatFs(absolutePath);
			StorageInfo storage = new StorageInfo();
			storage.availableBlocks = stat.getAvailableBlocks();
			// Sizes are converted to KB. The long cast prevents int overflow, e.g. 1,000,000
			// blocks of 4096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
			storage.availableSpace = ((long) stat.getAvailableBlocks() * stat
					.getBlockSize()) / 1024;
			storage.totalSpace = ((long) stat.getBlockCount() * stat
					.getBlockSize()) / 1024;
			storage.rootPath = absolutePath;
			listener.onFsFound(storage);
		}

		private void browseFstabFile(OnFsFoundListener listener, File fstabFile) {
			if (!fstabFile.exists()) {
				return;
			}

			// Parses "dev_mount" lines and reports each readable and writable mount point with its
			// sizes in KB.
			BufferedReader br = null;
			InputStreamReader reader = null;
			try {

				reader = new InputStreamReader(new FileInputStream(fstabFile),
						"UTF-8");
				if (reader != null) {
					br = new BufferedReader(reader);

					String s = br.readLine();
					while (s != null) {
						if (s.startsWith("dev_mount")) {
							// Splits on single whitespace characters, so tokens[2] is the mount
							// point. For "dev_mount sdcard /mnt/sdcard auto /devices/x" that is
							// "/mnt/sdcard".
							String[] tokens = s.split("\\s");
							// dev_mount <label> <mount_point> <part>
							// <sysfs_path> # <options>
							if (tokens == null || tokens.length < 3) {
								s = br.readLine();
								continue;
							}
							String path = tokens[2];
							// StatFs is built before the access check, so any exception it throws
							// jumps to the catch and ends parsing of the rest of this file.
							// Entries already reported are kept.
							StatFs stat = new StatFs(path);

							File rootPath = new File(path);
							// TODO Better way for dealing access problem
							if (rootPath.canRead() && rootPath.canWrite()) {
								StorageInfo storage = new StorageInfo();

								storage.availableBlocks = stat
										.getAvailableBlocks();
								storage.availableSpace = ((long) stat
										.getAvailableBlocks() * stat
										.getBlockSize()) / 1024;
								storage.totalSpace = ((long) stat
										.getBlockCount() * stat.getBlockSize()) / 1024;
								storage.rootPath = path;

								listener.onFsFound(storage);
							}
						}
						s = br.readLine();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both the reader and the buffered wrapper are closed whether parsing succeeded or
				// threw.
				IOUtil.close(reader);
				IOUtil.close(br);
			}
		}

		public interface OnFsFoundListener {
			void onFsFound(StorageInfo storage);
		}
	}

	/**
	 * Reads "persist.sys.switch_storage" through Build's private static getString. The value must
	 * have the form "name,flag": e.g. "sdcard,1" returns "sdcard", while "sdcard,0" or a value
	 * without exactly one comma returns null.
	 */
	private static String getSwitchStorage() {
		try {
			Method method = Build.class.getDeclaredMethod("getString",
					String.class);
			if (method == null) {
				return null;
			}
			method.setAccessible(true);
			String characteristics = (String) method.invoke(null,
					"persist.sys.switch_storage");
			if (characteristics == null) {
				return null;
			}
			String[] sp = characteristics.split(",");
			if (sp.length != 2) {
				return null;
			}
			if ("0".equals(sp[1])) {
				return null;
			}
			return sp[0];
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return null;
	}
	
	/**
	 * Storage info.
	 * 
	 */
	public static class StorageInfo {
		/**
		 * Mount point path. It is also the sole identity used by equals and hashCode.
		 */
		public String rootPath;
		/**
		 * Total space, kb.
		 */
		public long totalSpace;
		/**
		 * Free space in KB, computed from StatFs as available blocks times block size divided by
		 * 1024.
		 */
		public long availableSpace;
		public int availableBlocks;
		/**
		 * One of the DISK_TYPE constants below, assigned by FstabReader.getStorages. It stays 0
		 * (UNKNOWN) until then.
		 */
		public int diskType;
		
		public static final int DISK_TYPE_UNKNOWN = 0;
		public static final int DISK_TYPE_EMULATED = 1;
		public static final int DISK_TYPE_REMOVABLE = 2;

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			if (other instanceof StorageInfo == false) {
				return false;
			}
			StorageInfo otherStorageInfo = (StorageInfo) other;
			// Two entries are equal when their rootPath values are both null or equal strings.
			// Sizes and disk type are ignored.
			if ((this.rootPath == otherStorageInfo.rootPath || (this.rootPath != null && this.rootPath
					.equals(otherStorageInfo.rootPath))) == false) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Appending to a StringBuilder turns a null rootPath into "null", so null paths hash
			// alike and stay consistent with equals.
			StringBuilder sb = new StringBuilder();
			sb.append(rootPath);
			return sb.toString().hashCode();
		}
	}

	/**
	 * Looks up the hidden Environment extra-SD methods once and caches them.
	 */
	private static boolean initGetExternalStorageStateExtraSd() {
		// The flag ends up true only when both lookups succeed. If the state method is found but
		// the directory method is missing, the exception resets it to false.
		if (isCanGetExternalStorageStateExtraSd == null) {
			try {
				/**
				 * check getExternalStorageStateExtraSd exist
				 */
				Method getExternalStorageStateExtraSdMethod = Environment.class
						.getDeclaredMethod("getExternalStorageStateExtraSd");
				if (getExternalStorageStateExtraSdMethod != null) {
					getExternalStorageStateExtraSdMethod.setAccessible(true);
					getExternalStorageStateExtraSd = getExternalStorageStateExtraSdMethod;
					isCanGetExternalStorageStateExtraSd = true;
					Log.d(TAG, "init getExternalStorageStateExtraSd yes");
				} else {
					Log.d(TAG, "init getExternalStorageStateExtraSd no");
				}
				
				Method getExternalStorageDirectoryExtraSdMethod = Environment.class
						.getDeclaredMethod("getExternalStorageDirectoryExtraSd");
				if (getExternalStorageDirectoryExtraSdMethod != null) {
					getExternalStorageDirectoryExtraSdMethod.setAccessible(true);
					getExternalStorageDirectoryExtraSd = getExternalStorageDirectoryExtraSdMethod;
					Log.d(TAG, "init getExternalStorageDirectoryExtraSd yes");
				} else {
					Log.d(TAG, "init getExternalStorageDirectoryExtraSd no");
				}
			} catch (Exception e) {
				isCanGetExternalStorageStateExtraSd = false;
				Log.d(TAG, "init getExternalStorageDirectoryExtraSd|getExternalStorageDirectoryExtraSd exception",e);
			}
		}
		return isCanGetExternalStorageStateExtraSd;
	}

	/**
	 * call getExternalStorageStateExtraSd
	 */
	private static boolean isMountedByGetExternalStorageStateExtraSd() {
		try {
			// Requires initGetExternalStorageStateExtraSd to have returned true first, since that
			// fills the cached Method. Any invocation failure counts as not mounted.
			String res = (String) getExternalStorageStateExtraSd.invoke(null);
			return "mounted".equalsIgnoreCase(res);
		} catch (Exception e) {
			Log.d(TAG,"isMountedByGetExternalStorageStateExtraSd",e);
			return false;
		}
	}
	
	private static String getExternalSDCardByGetExternalStorageDirectoryExtraSd() {
		try {
			Object returnObj = getExternalStorageDirectoryExtraSd.invoke(null);
			File file = (File) returnObj;
			// A null or nonexistent directory gives null rather than a path.
			if (file == null || file.exists() == false) {
				return null;
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.d(TAG,"getExternalSDCardByGetExternalStorageDirectoryExtraSd",e);
		}
		return null;
	}

	private static boolean checkGetVolumePathsMethod(StorageManager storageManager) {
		if (HAS_GETVOLUMEPATHS_METHOD == YES) {
			return true;
		} else if (HAS_GETVOLUMEPATHS_METHOD == NO) {
			return false;
		}
		try {
			// getMethod returns only public methods, including inherited ones. Any outcome other
			// than finding one caches NO.
			Method method = storageManager.getClass().getMethod("getVolumePaths");

			if (Modifier.isPublic(method.getModifiers())) {
				GETVOLUMEPATHS_METHOD = method;
				method.setAccessible(true);
				HAS_GETVOLUMEPATHS_METHOD = YES;
				return true;
			}
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "checkGetVolumePathsMethod exception:", e);
		}
		HAS_GETVOLUMEPATHS_METHOD = NO;
		return false;
	}

	private static String[] getVolumePathsByInvoke(StorageManager storageManager) {
		try {
			// Relies on checkGetVolumePathsMethod having cached the Method. It returns null on
			// failure, which getOTGType maps to 0.
			return (String[]) GETVOLUMEPATHS_METHOD.invoke(storageManager);
		} catch (Exception e) {
			Log.d(TAG, "getVolumePathsByInvoke exception:", e);
		}
		return null;
	}

	/**
	 * Classifies where a "usbotg" volume sits.
	 * ["/storage/sdcard0","/storage/sdcard1","/storage/usbotg"] gives 2,
	 * ["/storage/sdcard0","/storage/usbotg"] gives 1, and null or no match gives 0. Index 2 is
	 * checked first.
	 */
	public static int getOTGType(String[] volumePaths) {
		if (volumePaths != null) {
			if (volumePaths.length > 2&& volumePaths[2].contains("usbotg")) {
				return 2;
		   }
		    else if(volumePaths.length > 1 && volumePaths[1].contains("usbotg")) {
			return 1;
			}
		}
		return 0;
	}

	/**
	 * Tries the hidden extra-SD Environment methods first, then the vendor volume path and
	 * property rules, then ODM fstab mount points, and finally the first existing removable fstab
	 * directory. index records which volume the property rules chose: -1 none, 0 first volume
	 * path, 1 the path held in emmc.
	 */
	public static String getExternalSDCard(Context context) {
		String emmc = null;
		String fuse = null;
		int index = -1;
		String[] volumePaths = null;
		if (initGetExternalStorageStateExtraSd()) {
			// When the hidden methods exist, their mounted state is decisive: unmounted returns
			// null without trying the other sources.
			if (isMountedByGetExternalStorageStateExtraSd() == false) {
				return null;
			}
			if(getExternalStorageDirectoryExtraSd != null){
			    return getExternalSDCardByGetExternalStorageDirectoryExtraSd();
			}
		}
		StorageManager storageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);

		if (checkGetVolumePathsMethod(storageManager)) {
			Log.d(TAG, "GetVolumePaths");
			volumePaths = getVolumePathsByInvoke(storageManager);
			switch (getOTGType(volumePaths)) {
			case 0:
				// With no OTG volume, the primary directory counts as the external card only if
				// the system reports it removable and it appears in the volume list.
				if (volumePaths != null && volumePaths.length > 0) {
					String localDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
					if(Build.VERSION.SDK_INT >= 9){
						if(!initIsExternalStorageRemovable){
							try {
	                            Method enMethod = Environment.class.getMethod("isExternalStorageRemovable");
	                            if(Modifier.isPublic(enMethod.getModifiers()) && Modifier.isStatic(enMethod.getModifiers())){
	                                isExternalStorageRemovable = enMethod;
	                            }
	                        } catch (Exception e){
	                        } finally{
	                            initIsExternalStorageRemovable = true;
	                        }
						}
						if(isExternalStorageRemovable != null){
							try {
								boolean isExternal = (Boolean)isExternalStorageRemovable.invoke(null);
								if(isExternal){
									for(String p : volumePaths){
										if(localDirectory.equals(p)){
											return p;
										}
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
                            }
						}
					}
				}
				break;
			case 2:
				Log.d(TAG, "OTGType: 2");
				emmc = SystemPropertiesProxy.get(context, "persist.sys.emmc");
				Log.d(TAG, "EMMC: " + emmc);
				// The emmc property names the internal card, so the external one is its sibling.
				// For example, "/storage/sdcard1" maps to "/storage/sdcard0" and "/mnt/sdcard"
				// maps to "/mnt/sdcard1". Control then falls into the fuse check.
				if ("/storage/sdcard1".equals(emmc)
						|| "/mnt/sdcard2".equals(emmc)) {
					index = 1;
					if (emmc.startsWith("/mnt/")) {
						emmc = "/mnt/sdcard0";
					} else {
						emmc = "/storage/sdcard0";
					}
				} else if ("/storage/sdcard0".equals(emmc)
						|| "/mnt/sdcard".equals(emmc)) {
					index = 1;
					if (emmc.startsWith("/mnt/")) {
						emmc = "/mnt/sdcard1";
					} else {
						emmc = "/storage/sdcard1";
					}

				}
				// falls through to the fuse check
			case 1:
				Log.d(TAG, "OTGType: 1");
				fuse = SystemPropertiesProxy.get(context, "persist.sys.fuse");
				Log.d(TAG, "fuse: " + fuse);
				// A fuse value of "false" selects the first volume path and overrides any index
				// set in case 2. A value of "true" means no external card.
				if ("false".equals(fuse)) {
					index = 0;
				} else if ("true".equals(fuse)) {
					return null;
				}
				break;
			}

		}

		// For index 0 the first volume path is used, and for index 1 the rewritten emmc path is
		// used. A chosen path that does not exist yields null without trying the fstab fallback.
		if (index != -1 && index < 3) {
			if (index != 1) {
				emmc = volumePaths[index];
			}
			if (emmc != null) {
				File file = new File(emmc);
				if (!file.exists()) {
					return null;
				}
			}
			return emmc;
		}

		FstabReader fstabReader = new FstabReader();
		List<StorageInfo> storages = fstabReader.getStorages();
		for (StorageInfo entry : storages) {
			String temp = entry.rootPath;
			File f = new File(temp);
			if (f.exists() && f.isDirectory()) {
				if ("/mnt/sdcard/sdcard2".equals(temp)
						|| "/mnt/sdcard/extra_sd".equals(temp)) {
					Log.d(TAG, "ODM");
					// When an ODM sub-mount exists, the external card is reported as "/mnt/sdcard"
					// itself rather than the sub-mount.
					return "/mnt/sdcard";
				}
			}
		}
		Log.d(TAG, "getExternalSDNullDirectory");
		return getExternalSDNullDirectory(context);
	}

	/**
	 * Unlike findSDDirectory, this requires the entry to exist as a directory and returns null
	 * instead of a default path.
	 */
	private static String findSDNullDirectory(int sdCardType) {
		FstabReader fstabReader = new FstabReader();
		List<StorageInfo> storages = fstabReader.getStorages();
		for (StorageInfo entry : storages) {
			String temp = entry.rootPath;
			if (temp == null) {
				continue;
			}
			File f = new File(temp);
			if (f.exists() && f.isDirectory()) {
				if (entry.diskType == sdCardType) {
					return temp;
				}
			}
		}
		return null;
	}

	public static String getExternalSDNullDirectory(Context context) {
		return findSDNullDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
	}
	
	/**
	 * Builds a new StorageManager from its Looper constructor using the main looper, and returns
	 * null if any reflective step fails.
	 */
	private static Object getStorageManager(){
	    try {
            Class<?> storageManagerClass = Class.forName("android.os.storage.StorageManager");
            Constructor<?> storageManagerConstructor = storageManagerClass.getConstructor(Looper.class);
            return storageManagerConstructor.newInstance(Looper.getMainLooper());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
	    return null;
	}
	
	private static void loadStorageVolumneList(Map<String, Boolean> storageList){
	    // The shared map is emptied first, so a failed lookup below leaves it empty and
	    // getStorages then tags every entry UNKNOWN.
	    storageList.clear();
	    
	    // When the switch-storage property names "sdcard", the primary directory is recorded as
	    // the only, removable, volume and the volume list is not read.
	    if ("sdcard".equalsIgnoreCase(getSwitchStorage())) {
	    	storageList.put(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
	    	return;
	    }
	    
	    Object sm = getStorageManager();
	    Method method = null;
	    if(sm != null){
    	    Method[] methods = sm.getClass().getDeclaredMethods();
    		for(Method m : methods){
    		    if("getVolumeList".equals(m.getName())){
    		        method = m;
    		        break;
    		    }
    		}
	    }
		
		try {
			if(method != null){
				method.setAccessible(true);
				Object[] volums = (Object[])method.invoke(sm);
				for(Object sv : volums){
				    String path = null;
				    Boolean mRemovable = null;
					// Reads the private mPath (String or File) and mRemovable fields of each
					// volume object. Volumes lacking either field, or whose path contains "usb",
					// are left out of the map.
					for(Field field : sv.getClass().getDeclaredFields()){
					    String name = field.getName();
					    if("mPath".equals(name)){
					        field.setAccessible(true);
					        Object p = field.get(sv);
                            if (p == null) {
                                continue;
                            } else if (p instanceof String) {
					            path = (String)p;
					        } else if (p instanceof File) {
                                path = ((File)p).getAbsolutePath();
                            } else {
					            Log.d("DEBUG", "Unsupport this type: " + p.getClass());
					        }
					    }
					    if("mRemovable".equals(name)){
					        field.setAccessible(true);
					        mRemovable = (Boolean) (field.get(sv));
					    }
					}
					if (path != null && mRemovable != null && !path.contains("usb")) {
					    storageList.put(path, mRemovable);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取可用存储目录的可用大小
	 * @param context
	 * @return
	 */
	public static long getAvailableSize(Context context){ 
		// An empty or null available path falls back to the primary external storage directory.
		String path = ExternalStorage.getAvailableStorage(context);
        if(path == null || "".equals(path)){
        	path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
		StatFs stat = new StatFs(path); 
        long blockSize = stat.getBlockSize();  
        long availableBlocks = stat.getAvailableBlocks();  
        // Unlike the other size methods here, this result is in bytes, not KB.
        return availableBlocks * blockSize; 
    }
}
