/*
 * Builds lists of app infos for installed packages and for apk files found in the app data
 * directories. A static map of weak references keyed by package name caches infos for non-system
 * installed apps. localAppList fills it and getAppInfoFromCache reads it, dropping entries whose
 * info was collected or whose size is 0. getInstallAppList scans three directories, keeps the
 * highest version of each package, and returns the apks that are not installed or are newer than
 * the installed app.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用信息加载类(享元设计模式)
 */
public final class AppInfoLoader {

	/**
	 * Weak references let cached infos be garbage collected; a collected entry is removed on its
	 * next lookup.
	 */
	private static Map<String, WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();

	private AppInfoLoader() {
	}

	/**
	 * Non-system apps only; apps reporting size 0 are left out.
	 */
	public static List<AppInfo> localAppInfos(Context context) {
		List<AppInfo> result = new ArrayList<AppInfo>();
		List<AppInfo> appList = localAppList(context, false);
		for (AppInfo appInfo : appList) {
			if (appInfo.getSize() == 0) {
				continue;
			}
			result.add(appInfo);
		}
		return result;
	}

	public static List<LocalAppInfo> loadLocalApp(Context context,
			boolean containSysApp) {
		List<LocalAppInfo> result = new ArrayList<LocalAppInfo>();
		List<AppInfo> appList = localAppList(context, containSysApp);
		for (AppInfo appInfo : appList) {
			if (appInfo.getSize() == 0) {
				continue;
			}
			// The cast holds because localAppList adds only LocalAppInfo instances.
			result.add((LocalAppInfo) appInfo);
		}
		return result;
	}

	public static List<AppInfo> localAppList(Context context,
			boolean containSysApp) {
		PackageManager packageManager = context.getPackageManager();
		// Returns null, not an empty list, when there is no PackageManager.
		if (packageManager == null) {
			return null;
		}
		List<ApplicationInfo> list = packageManager
				.getInstalledApplications(0x0000);
		List<AppInfo> result = new ArrayList<AppInfo>();
		for (ApplicationInfo info : list) {
			boolean systemFlag = LocalAppUtils.isSystemApp(info);
			LocalAppInfo localAppInfo = null;
			// A cached lookup may still reload the app through tryToLoad when the cached entry was
			// stale.
			if (apps.containsKey(info.packageName)) {
				localAppInfo = getAppInfoFromCache(context, info.packageName);
			} else {
				localAppInfo = LocalAppInfo.newAppInfo(context, info);
			}
			if (localAppInfo == null) {
				continue;
			}
			// Only non-system apps are cached; system apps are added to the result only when
			// containSysApp is true, and never cached.
			if (!systemFlag) {
				result.add(localAppInfo);
				String pName = localAppInfo.getPackageName();
				if (!apps.containsKey(pName)) {
					addCache(pName, localAppInfo);
				}
			} else if (containSysApp) {
				result.add(localAppInfo);
			}
		}
		return result;
	}

	private static void addCache(String pName, LocalAppInfo localAppInfo) {
		apps.put(pName, new WeakReference<LocalAppInfo>(localAppInfo));
	}

	/**
	 * A size of 0 is treated as moved, and such an info is evicted from the cache.
	 */
	public static boolean isMoved(LocalAppInfo app) {
		if (app.getSize() == 0) {
			return true;
		}
		return false;
	}

	public static LocalAppInfo getAppInfoFromCache(Context context,
			String pName) {

		// A missing referent, a moved app or a null reference removes the entry before a reload is
		// tried.
		if (apps.containsKey(pName)) {
			WeakReference<LocalAppInfo> ref = apps.get(pName);
			if (ref != null) {
				LocalAppInfo app = ref.get();
				if (app == null || isMoved(app)) {
					apps.remove(pName);
				} else {
					return app;
				}
			} else {
				apps.remove(pName);
			}
		}
		// With a null context, a cache miss returns null without asking the package manager.
		if (context != null) {
			LocalAppInfo tryToLoad = tryToLoad(context, pName);
			if (tryToLoad != null) {
				addCache(pName, tryToLoad);
				return tryToLoad;
			}
		}
		return null;
	}

	/**
	 * Returns null when the package is not installed or no PackageManager exists.
	 */
	public static LocalAppInfo tryToLoad(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			if (pm == null) {
				return null;
			}
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			return LocalAppInfo.newAppInfo(context, info);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static List<AppInfo> getInstallAppList(Context context,
			boolean isRestoreAppData) {
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		List<AppInfo> all = getAllInstallAppList(context);
		LocalAppInfo temp = null;
		boolean isInstall = false;
		int updataValue = 0;
		// When isRestoreAppData is true, the loop is skipped and an empty list is returned.
		if (!isRestoreAppData) { // 不还原apk数据
			for (AppInfo info : all) {
				temp = LocalAppUtils.tryToLoad(context, info.getPackageName());
				if (temp != null) {
					isInstall = true;
					updataValue = compareToVersionCode(info, temp);
				} else {
					isInstall = false;
				}
				// For example, installed version 5 and apk version 7 compare to 1 and the apk is
				// added. Equal versions give 0 and the apk's space is recycled. An older apk gives
				// a negative value and is neither added nor recycled.
				if (isInstall == false || updataValue > 0) {// 加入，新安装的，更新的
					appInfos.add(info);
				} else {
					if (updataValue == 0) {
						LocalAppUtils.recycleAppFileSpace(info.getPackageName());
					}
				}
			}
		}
		return appInfos;
	}

	private static List<AppInfo> getAllInstallAppList(Context context) {
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		Map<String, AppInfo> map = new HashMap<String, AppInfo>();
		List<AppInfo> temp = new ArrayList<AppInfo>();
		// The available directory is scanned first. Apks from the phone and external directories
		// replace an entry only when strictly newer, so ties keep the first one seen. The result
		// follows HashMap iteration order.
		File dir = LocalAppUtils.getAvailableAppDataDirectory();
		temp.addAll(getApkByDirFile(context, dir));
		for (AppInfo app : temp) {
			map.put(app.getPackageName(), app);
		}
		temp.clear();
		dir = LocalAppUtils.getPhoneAppDataDirectory();
		temp.addAll(getApkByDirFile(context, dir));
		dir = LocalAppUtils.getExternalAppDataDirectory();
		temp.addAll(getApkByDirFile(context, dir));
		for (AppInfo app : temp) {
			AppInfo appTemp = map.get(app.getPackageName());
			if (appTemp == null) {
				map.put(app.getPackageName(), app);
				continue;
			}
			if (AppInfoLoader.isNewVersion(app, appTemp)) {
				map.put(app.getPackageName(), app);
			}
		}
		temp.clear();
		Set<Map.Entry<String, AppInfo>> set = map.entrySet();
		for (Iterator<Map.Entry<String, AppInfo>> it = set.iterator(); it.hasNext();) {
			Map.Entry<String, AppInfo> entry = it.next();
			appInfos.add(entry.getValue());
		}
		return appInfos;

	}

	/**
	 * Only names ending in ".apk" are read; an apk that LocalAppInfo can't parse is logged and
	 * skipped.
	 */
	private static List<AppInfo> getApkByDirFile(final Context context, File dir) {

		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		if (dir != null && dir.exists() && dir.isDirectory()) {

			File[] apks = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().endsWith(".apk")) {
						return true;
					}

					return false;
				}
			});

			if (apks != null && apks.length >= 0) {
				for (File apk : apks) {
					// A zero-length apk is deleted and skipped; the scan goes on with the next.
					if (apk.length() == 0) {
						apk.delete();
						continue;
					}
					try {
						AppInfo info = new LocalAppInfo(context, apk);
						appInfos.add(info);
					} catch (Exception e) {
						LogUtil.e(e);
					}

				}
			}

		}
		return appInfos;

	}

	public static boolean isNewVersion(AppInfo newAppInfo,
			AppInfo localAppInfo) {
		if (compareToVersionCode(newAppInfo, localAppInfo) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Positive when the new version code is higher, 0 when equal, negative when lower.
	 */
	public static int compareToVersionCode(AppInfo newAppInfo,
			AppInfo localAppInfo) {
		Integer localVersionCode = localAppInfo.getVersionCode();
		Integer newVerionCode = newAppInfo.getVersionCode();
		return newVerionCode.compareTo(localVersionCode);
	}

}
