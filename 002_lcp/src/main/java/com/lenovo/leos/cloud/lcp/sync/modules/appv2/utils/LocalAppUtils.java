/*
 * Collects device and app facts once per process, lists and caches installed apps, and picks where
 * downloaded APKs, icons and update files are stored. checkOrInit fills the static fields that the
 * getters read. It also stores the application context that the external-storage helpers pass to
 * ExternalStorage, so it must run before those helpers. Installed-app details are built as
 * LocalAppInfo objects and kept in a weakly referenced per-package map that localAppList and
 * getAppInfoFromCache share. Download paths are relative names, resolved first under the phone's
 * data directory and, when that copy is absent, under external storage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.ZipUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.Version;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalAppUtils {
    private static final String TAG = "AppManagerImpl";
    /**
     * Set by the first checkOrInit call and never cleared, so every later call returns at once.
     */
    private static boolean inited = false;
    private static int sdk;
    /**
     * dpi keeps "mdpi" until checkOrInit sorts the display into a bucket; the other fields stay
     * null until then.
     */
    private static String dpi = "mdpi", deviceId, deviceModel, screen;
    private static String packageName, channel;
    private static int versionCode;
    private static String versionName;
    private static String userId;

    private static int iconWidth = 48, iconHeight = 48;

    private static Context sApplicationContext;

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        LocalAppUtils.userId = userId;
    }

    public static int getSdk() {
        return sdk;
    }

    public static String getDpi() {
        return dpi;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getScreen() {
        return screen;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static int getIconWidth() {
        return iconWidth;
    }

    public static int getIconHeight() {
        return iconHeight;
    }

    /**
     * Null until checkOrInit has run; the external-storage helpers below pass this value to
     * ExternalStorage.
     */
    public static Context getsApplicationContext() {
        return sApplicationContext;
    }

    public static void checkOrInit(Context context) {
        if (inited) {
            return;
        }
        // The flag is raised before any lookup, so a failure further down still counts as
        // initialised and is never retried.
        inited = true;
        // Keeping the application context rather than the caller's context stops a short-lived
        // component from being held by a static field.
        sApplicationContext = context.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        // If the package lookup fails, versionName stays null and versionCode stays 0, and the
        // rest of the setup still runs.
        try {
            packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;

            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
        } catch (Exception e) {
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony service may be absent or the phone-state permission missing; deviceId then
        // stays null and the remaining fields are still filled.
        if (tm != null) {
            try {
                deviceId = tm.getDeviceId(); // 获取智能设备唯一编号
            } catch (SecurityException e) {
            }
        }
        deviceModel = Build.MODEL; // 设备型号
        sdk = Build.VERSION.SDK_INT;

        try {
            Resources resources = context.getResources();
            DisplayMetrics m = resources.getDisplayMetrics();
            if (m != null) {
                // Width comes first, so a 1080x1920 portrait display gives "1080*1920".
                screen = String.format("%d*%d", m.widthPixels, m.heightPixels);
                // Compares densityDpi with the 160/240/320 constants: 213 is below 240 and maps to
                // "mdpi", while 480 falls through to "xhdpi".
                if (m.densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
                    dpi = "ldpi";
                } else if (m.densityDpi < DisplayMetrics.DENSITY_HIGH) {
                    dpi = "mdpi";
                } else if (m.densityDpi < DisplayMetrics.DENSITY_XHIGH) {
                    dpi = "hdpi";
                } else {
                    dpi = "xhdpi";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading the display metrics resets the bucket to the default.
            dpi = "mdpi";
        }
    }

    public static String getLanguage() {
        return getLanguage(Locale.getDefault());
    }

    /**
     * Uses the locale from the Context's configuration and turns "zh_CN" into "zh-CN"; on any
     * exception it returns the "zh-CN" default.
     */
    static String getLanguage(Context context) {
        String lang = "zh-CN";
        try {
            Configuration configuration = context.getResources().getConfiguration();
            lang = configuration.locale.toString().replace('_', '-');
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lang;
    }

    /**
     * Deletes the stored APK for the package when it exists as a regular file; every exception is
     * swallowed, so the caller gets no signal of failure.
     */
    public static void recycleAppFileSpace(String packageName) {
        try {
            File apk = getDownloadFileApp(packageName);
            if (apk.exists() && apk.isFile()) {
                apk.length();
                String path = apk.getPath().toLowerCase();
                boolean isInPhone = path.startsWith(Environment.getDataDirectory().getPath());
                isInPhone = true;
                if (isInPhone) {
                    apk.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Joins language and country with a hyphen: Locale("en","US") gives "en-US", and a locale with
     * no country gives just "en".
     */
    public static String getLanguage(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? language : language + "-" + country;
    }

    /**
     * Returns the free bytes on primary external storage, or 0 when it is not mounted.
     */
    public static Long getExternalAvailable() {
        Long AvailableSize = 0l;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dir = Environment.getExternalStorageDirectory();
            AvailableSize = getFileSize(dir);
        }
        return AvailableSize;
    }

    private static Long getFileSize(File file) {
        if (file != null) {
            StatFs stat = new StatFs(file.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both factors are long, so the product does not overflow int: 1,000,000 blocks of
            // 4096 bytes gives 4,096,000,000.
            return availableBlocks * blockSize;
        } else {
            return 0l;
        }
    }

    private LocalAppUtils() {
    }

    public static List<AppInfo> localAppList(Context context, boolean containSysApp) {
        return localAppList(context, containSysApp, false);
    }

    /**
     * Lists installed apps as AppInfo, leaving out this app itself and, unless containSysApp is
     * true, system apps. With useCache, a package already in the weak cache is served through
     * getAppInfoFromCache, which may reload it. Other packages are built fresh and are not added
     * to the cache here.
     */
    public static List<AppInfo> localAppList(Context context, boolean containSysApp, boolean useCache) {
        long start = System.currentTimeMillis();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
        long queryend = System.currentTimeMillis();
        LogUtil.d(TAG, "query local app:" + (queryend - start));
        List<AppInfo> result = new ArrayList<AppInfo>();
        for (ApplicationInfo info : list) {
            boolean systemApp = isSystemApp(info);
            LocalAppInfo localAppInfo = null;
            if (apps.containsKey(info.packageName) && useCache) {
                localAppInfo = getAppInfoFromCache(context, info.packageName);
            } else {
                localAppInfo = LocalAppInfo.newAppInfo(context, info);
            }
            // A null LocalAppInfo is skipped rather than added to the result.
            if (localAppInfo != null && (!systemApp || containSysApp)
                    && !localAppInfo.getPackageName().equals(context.getPackageName())) {
                result.add(localAppInfo);
            }
        }
        long end = System.currentTimeMillis();
        LogUtil.d(TAG, "filter local app:" + (end - queryend));
        return result;
    }

    /**
     * Check whether the application is installed
     */
    public static boolean isAppInstalled(Context context, String packageName, String versionCode) {
        // A null versionCode accepts any installed version. Otherwise the installed code must
        // match as a decimal string, so "12" matches 12 but "012" does not.
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return false;
            }

            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo == null
                    || (versionCode != null && !String.valueOf(packageInfo.versionCode).equals(versionCode))) {
                return false;
            }

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("AppManagerImpl", "APP not installed");
            return false;
        }
    }

    /**
     * Values are weak references, so the garbage collector may clear an entry's target at any
     * time, and readers treat a cleared reference as a miss. ConcurrentHashMap allows reads and
     * writes from several threads.
     */
    private static Map<String, WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();

    private static void addCache(String pName, LocalAppInfo localAppInfo) {
        apps.put(pName, new WeakReference<LocalAppInfo>(localAppInfo));
    }

    /**
     * 系统应用
     * 
     * @param applicationInfo
     * @return true:系统应用
     */
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // An app counts as a system app when it carries FLAG_SYSTEM or when its public APK path
        // starts with "/vendor", even without the flag.
        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        } else if (!TextUtils.isEmpty(applicationInfo.publicSourceDir)
                && applicationInfo.publicSourceDir.startsWith("/vendor")) {
            return true;
        }
        return false;
    }

    /**
     * Returns a cached LocalAppInfo when its reference is still live and isMoved is false.
     * Otherwise it drops the entry and, given a non-null context, rebuilds the info from
     * PackageManager and caches it. Both hit paths reset the app data size to 0 before returning.
     * Null means the app is neither cached nor loadable.
     */
    public static LocalAppInfo getAppInfoFromCache(Context context, String pName) {
        if (apps.containsKey(pName)) {
            WeakReference<LocalAppInfo> ref = apps.get(pName);
            if (ref != null) {
                LocalAppInfo app = ref.get();
                if (app != null && !isMoved(app)) {
                    app.setAppDataSize(0L);
                    return app;
                } else {
                    apps.remove(pName);
                }
            } else {
                apps.remove(pName);
            }
        }
        if (context != null) {
            LocalAppInfo tryToLoad = tryToLoad(context, pName);
            if (tryToLoad != null) {
                addCache(pName, tryToLoad);
                tryToLoad.setAppDataSize(0L);
                return tryToLoad;
            }
        }
        return null;
    }

    public static boolean isMoved(LocalAppInfo app) {
        // A recorded size of 0 is taken to mean the app is no longer where it was, so
        // getAppInfoFromCache discards that cache entry.
        if (app.getSize() == 0) {
            return true;
        }
        return false;
    }

    public static double getMBSize(long size) {
        BigDecimal byteSize = new BigDecimal(size);
        // Dividing by 2^20 always gives a finite decimal, so divide without a rounding mode cannot
        // throw. The result is then rounded half-up to two places: 1,572,864 bytes gives 1.50, and
        // 1,053,000 bytes (about 1.004) gives 1.00.
        double mb = byteSize.divide(new BigDecimal(1024 * 1024)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return mb;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static LocalAppInfo tryToLoad(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return LocalAppInfo.newAppInfo(context, info);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A relative path, resolved by the helpers below under the phone data directory or under an
     * external storage root.
     */
    private static final String DIRECTORY_DOWNLOADS = "data/com.lenovo.leos.cloud.sync/apps";

    private static final String APP_ICON = "/icon";

    /**
     * Prefers the internal copy. If that copy does not exist and fileSize is below the free
     * external space, it switches to the external location, which falls back to the internal file
     * when no external path is available.
     */
    public static File getDownloadFile(String packageName, long fileSize) {
        String filename = packageName + ".apk";
        File file = getInternalFile(DIRECTORY_DOWNLOADS, filename);
        if (!file.exists()) {
            // With storage unmounted the free size is 0, so any non-negative fileSize keeps the
            // internal path.
            if (fileSize < getExternalAvailable()) {
                file = getExternalFile(DIRECTORY_DOWNLOADS, filename, file);
            }
        }
        return file;
    }

    public static File getDownloadFileApp(String packageName) {
        String filename = packageName + ".apk";
        return getDownloadFile(DIRECTORY_DOWNLOADS, filename);
    }

    public static File getDownloadAppIconFile(String packageName) {
        String filename = packageName + ".png";
        return getDownloadFile(DIRECTORY_DOWNLOADS + APP_ICON, filename);
    }

    /**
     * Uses the internal file unless it is missing or empty; in that case the external candidate is
     * returned even if it does not exist yet.
     */
    public static File getDownloadFile(String dirName, String fileName) {
        File file = getInternalFile(dirName, fileName);
        if (!file.exists() || file.length() == 0) {
            file = getExternalFile(dirName, fileName, file);
        }
        return file;
    }

    /**
     * Creates the parent directory as a side effect, so callers can write straight to the returned
     * File.
     */
    private static File getInternalFile(String dirName, String filename) {
        File dir = getPhoneDirectory(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, filename);
    }

    /**
     * Returns defaultFile when ExternalStorage reports no path or the directory cannot be created.
     */
    public static File getExternalFile(String dirName, String fileName, File defaultFile) {
        String path = ExternalStorage.getAvailableStorage(sApplicationContext);
        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path, dirName);
            if (dir.exists() || dir.mkdirs()) {
                return new File(dir, fileName);
            }
        }
        return defaultFile;
    }

    public static File getPhoneDirectory(String dirName) {
        return new File(Environment.getDataDirectory(), dirName);
    }

    public static File getPhoneAppDataDirectory() {
        return getPhoneDirectory(DIRECTORY_DOWNLOADS);
    }

    /**
     * Returns null when external storage is not mounted.
     */
    public static File getExternalAppDataDirectory() {
        String state = Environment.getExternalStorageState();
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, state)) {
            return Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
        }
        return null;
    }

    public static File getAvailableAppDataDirectory() {
        String path = ExternalStorage.getAvailableStorage(sApplicationContext);
        if (!TextUtils.isEmpty(path)) {
            return new File(path, DIRECTORY_DOWNLOADS);
        }
        return null;
    }

    /**
     * Follows the same placement rule as getDownloadFile, but for the .apktemp partial-download
     * name.
     */
    public static File getTempDownloadFile(String packageName, long fileSize) {
        String filename = packageName + ".apktemp";
        File file = getInternalFile(DIRECTORY_DOWNLOADS, filename);
        if (!file.exists()) {
            if (fileSize < getExternalAvailable()) {
                file = getExternalFile(DIRECTORY_DOWNLOADS, filename, file);
            }
        }
        return file;
    }

    /**
     * Treats the APK as fully downloaded only when its byte length equals the version's size, so a
     * partial file reads as not downloaded.
     */
    public static boolean isDownload(AppInfo app, Version version) {
        File file = getDownloadFileApp(app.getPackageName());
        if (file.exists() && file.length() == version.getSize()) {

            return true;
        } else {
            return false;
        }
    }

    private static final String SUS_DOWNLOAD_PATH = "/SUSDownload";

    public static File getDownloadAutoUpdataAppFile(String name) {
        return getDownloadFile(DIRECTORY_DOWNLOADS + SUS_DOWNLOAD_PATH, name);
    }

    public static String getDownloadAutoUpdataDir() {
        return DIRECTORY_DOWNLOADS + SUS_DOWNLOAD_PATH;
    }

    public static void clearDownloadAutoUpdataAppFile() {
        clearTempFileByPath(DIRECTORY_DOWNLOADS + SUS_DOWNLOAD_PATH);
    }

    /**
     * Empties the directory in both the phone data location and the current external storage
     * location, because getDownloadFile may have put files in either.
     */
    public static void clearTempFileByPath(String dirPath) {
        File phoneDir = getPhoneDirectory(dirPath);
        if (phoneDir.exists()) {
            ZipUtil.delAllFile(phoneDir.getAbsolutePath());
        }
        String externalPath = ExternalStorage.getAvailableStorage(sApplicationContext);
        if (!TextUtils.isEmpty(externalPath)) {
            File externalDir = new File(externalPath, dirPath);
            if (externalDir.exists()) {
                ZipUtil.delAllFile(externalDir.getAbsolutePath());
            }
        }
    }

    /**
     * Returns true when at least one broadcast receiver resolves the action; a null PackageManager
     * gives false.
     */
    public static boolean isReceiverAvailable(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> list = null;
        if (packageManager != null) {
            list = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_ACTIVITIES);
        }
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }
}
