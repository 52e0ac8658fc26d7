/*
 * Restores a single app from the cloud in a fixed order. It first downloads the package unless the
 * installed version makes that unnecessary; a newer local copy may be uninstalled first. It then
 * downloads the data archive if the backup has data, installs silently, and restores the data
 * using the installed package's uid. Storage checks, HTTP download into a file with progress
 * callbacks, and result reporting through problemResolver live here, while subclasses supply the
 * progress callback. The shared fields result, progressBundle and isDownloadData carry state
 * between the steps, so the order of calls in singleDownloadAppData matters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.NoneEnoughSpaceException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.AbsAppTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeSyncSlientAppInstaller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * 应用恢复任务的抽象父类
 */
public abstract class ParentRestoreTask extends AbsAppTask {

	private static final String TAG = "ParentRestoreTask";

	// 公用的静态常量begin
	public static final String APP_INSTALLER_CLOUD_INFO = "APP_INSTALLER_CLOUD_INFO";
	public static final String APP_INSTALLER_RESULT_CODE = "APP_INSTALLER_RESULT_CODE";

	public static final String RESOLVER_UNINSTALL_CLOUD_APP_INFO = "RESOLVER_UNINSTALL_CLOUD_APP_INFO";
	public static final String RESOLVER_UNINSTALL_LOCAL_APP_INFO = "RESOLVER_UNINSTALL_LOCAL_APP_INFO";
	public static final String RESOLVER_UNINSTALL_VERSION_CODE = "RESOLVER_UNINSTALL_VERSION_CODE";

	public static final String PROBLEM_RETURN_INSTALL_STATE = "PROBLEM_RETURN_INSTALL_STATE";

	/**
	 * Minimum free space required on each storage path: 100 * 1024 * 1024 = 104,857,600 bytes.
	 */
	private static final long SDCARD_LOW_SIZE_100M = 1024 * 1024 * 100L; // 100M

	// 公用的静态常量end

	private AppInstallerProxy installer = new AppInstallerProxy();

	/**
	 * The app last seen by the progress callback; subclasses compare against it to detect a switch
	 * to a new item.
	 */
	protected AppInfo lastAppInfo;
	/**
	 * 判断是否下载数据标志位
	 */
	protected boolean isDownloadData = false;

	protected abstract void notifyFileDownloadProgress(AppInfo appInfo, long downloadedSize);

	public ParentRestoreTask(TaskID taskId, Context context) {
		super(taskId, context);

	}

	/**
	 * 下载单个应用的安装包及数据，然后安装并恢复数据
	 * 
	 * @param appItem
	 * @return 当前结果状态
	 * @throws IOException
	 */
	protected int singleDownloadAppData(CloudAppInfo appItem) throws IOException {
		/**
		 * 初始化判断下载的数据标志位
		 */
		isDownloadData = false;
		// Null when no download is needed, for example when the same version is installed or an
		// uninstall failed.
		File appPath = downloadAppFile(appItem);
		/**
		 * 下载完应用文件，为接下来的数据下载设置标志位
		 */
		isDownloadData = true;
		// Null when the backup holds no data for this app.
		File appDataFile = downloadAppDataFile(appItem);
		// A size of -1 tells the callback that the install phase has started.
		notifyFileDownloadProgress(appItem, -1L);
		installAppAndData(appItem, appPath, appDataFile);

		// Returns the field result, set by wrapResult and restoreAppData2SDCard. The state values
		// returned by the install and data steps are not used here.
		return result;
	}

	private void installAppAndData(CloudAppInfo appItem, File appPath, File appDataFile) throws IOException {
		int installState = 0;
		// With no package file, installState stays 0, so the data restore still runs against the
		// already installed version.
		if (appPath != null) {
			installState = installAppApkFile(appItem, appPath);
		}
		if (installState == 0) {
			restoreAppData2SDCard(appItem, appDataFile);
		}
	}

	/**
	 * 恢复应用程序数据
	 * 
	 * @param appItem
	 * @param appDataFile
	 * @return 结果状态
	 * @throws IOException
	 */
	private int restoreAppData2SDCard(CloudAppInfo appItem, File appDataFile) throws IOException {
		// For apps without data, downloadAppDataFile returned null, so this branch returns 8
		// without reporting anything.
		if (appDataFile != null && appDataFile.exists()) {
			if (appItem.getAppDataSize() > 0) {
				LocalAppInfo localAppInfo = LocalAppUtils.getAppInfoFromCache(mContext, appItem.getPackageName());
				// 应用未安装，将不再恢复数据
				if (localAppInfo == null) {
					return -1;
				}
				if (!restoreDataFromSD(appItem, appDataFile)) {
					result = 8;
				}
			}
			// The state is reported whether or not a data restore was attempted.
			returnInstallState(result, appItem);
		} else
			return 8; // 数据文件不存在

		return result;
	}

	/**
	 * 安装应用文件
	 * 
	 * @param appItem
	 * @param downloadFilePath
	 * @return 安装结果状态
	 */
	private int installAppApkFile(CloudAppInfo appItem, File downloadFilePath) {
		// 是否下载成功
		if (downloadFilePath != null && !downloadFilePath.exists()) {
			return 8; // 文件下载失败
		}
		checkThrowCancelException();
		int installState = 0;
		// Code 1 means success. Any other code becomes installState, increments notInstallCount
		// and is reported to the resolver.
		int resultCode = installApk(downloadFilePath);
		if (resultCode == 1) {
			// 安装成功
			/**
			 * 安装成功，应用安装文件需要删除，以释放存储空间
			 */
			LocalAppUtils.recycleAppFileSpace(appItem.getPackageName());
		} else {
			notInstallCount++;
			Log.w(TAG, appItem.getPackageName() + " installApp fail!");
			installState = resultCode; // 应用安装失败，结果状态需要返回到界面

		}
		returnInstallState(installState, appItem);
		return installState;
	}

	/**
	 * 应用数据下载
	 * 
	 * @param appItem
	 * @return 下载的数据文件，无数据时为null
	 * @throws IOException
	 */
	private File downloadAppDataFile(CloudAppInfo appItem) throws IOException {
		File tempFile = null;
		// 应用程序数据下载
		if (appItem.getAppDataSize() > 0) {
			tempFile = appDataDownloadExecute(appItem);
		}
		return tempFile;
	}

	/**
	 * 执行下载应用程序数据
	 * 
	 * @param app
	 * @return 数据文件
	 * @throws IOException
	 */
	private File appDataDownloadExecute(CloudAppInfo app) throws IOException {
		checkThrowCancelException();
		// Throws NoneEnoughSpaceException before any bytes are fetched.
		checkMemorySize(app);
		File file = buildDownAppDataFile(app);
		HttpResponse resp = getAppDataResponse(app);
		checkThrowCancelException();
		// The return value of wrapResult is the package path, so it is discarded here and the
		// prebuilt data file is returned instead.
		wrapResult(app, resp, file, true);
		checkThrowCancelException();
		return file;
	}

	/**
	 * 建立文件下载所需要存储在本地的文件
	 */
	public File buildDownAppDataFile(CloudAppInfo app) {
		File temp = backupUtil.getDataFile(app.getPackageName());
		// 当存在数据文件时，先把已有的数据文件删除，否则下载的数据将追加到已有的文件中，当其大小不匹配时恢复时将恢复不成功
		if (backupUtil.isDataFileExists(app.getPackageName())) {
			backupUtil.deleteDataFiles();
		}
		return temp;
	}

	/**
	 * 得到应用数据下载网络请求接口
	 * 
	 * @param app
	 * @return
	 * @throws IOException
	 */
	public HttpResponse getAppDataResponse(CloudAppInfo app) throws IOException {
		String downloadUrl = app.getDataurl();
		URIRoller roller = new URIRoller.DefaultURIRoller(downloadUrl);
		return getHttpMachine().get(roller);
	}

	/**
	 * 从SD卡中读取备份数据
	 * 
	 * @param app
	 * @throws IOException
	 */
	private boolean restoreDataFromSD(CloudAppInfo app, File temp) throws IOException {
		// An empty or missing archive counts as a failed restore.
		if (temp == null || !temp.exists() || temp.length() == 0)
			return false;
		PackageManager pm = mContext.getPackageManager();
		if (pm == null)
			return false;
		try {
			ApplicationInfo appInfo;
			appInfo = pm.getApplicationInfo(app.getPackageName(), 0);
			// Passes the uid assigned to the installed package along with its name.
			if (!backupUtil.restoreDataFromSD(app.getPackageName(), appInfo.uid)) {
				return false;
			}
			Thread.sleep(500);
		} catch (InterruptedException e) {
			LogUtil.w(e);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.w(e);
			return true;
		} finally {
			backupUtil.deleteDataFiles();
		}
		return true;
	}

	/**
	 * 应用下载
	 * 
	 * @param appItem
	 * @return 安装包文件，无需下载时为null
	 * @throws IOException
	 */
	protected File downloadAppFile(CloudAppInfo appItem) throws IOException {
		// canUnInstallApp may uninstall a newer local version as a side effect. It returns true
		// only when the package must be downloaded.
		if (canUnInstallApp(appItem)) {
			checkThrowCancelException();
			checkMemorySize(appItem);
			return appDownloadExecute(appItem);
		}
		return null;
	}

	/**
	 * 下载前进行存储检查
	 * 
	 * @param appInfo
	 * @throws NoneEnoughSpaceException
	 */
	private void checkMemorySize(CloudAppInfo appInfo) throws NoneEnoughSpaceException {
		// Each storage path that exists must have more free space than package plus data and also
		// more than 100 MB. For example, 150 MB free passes for an 80 MB app but fails for a 160
		// MB app.
		long appTotalSize = (appInfo.getSize() + appInfo.getAppDataSize());
		String externalPath = ExternalStorage.getExternalSDDirectory();
		if (!TextUtils.isEmpty(externalPath)) {
			long externalSize = getSDCardSizeByPath(externalPath);
			chechLowMemoryBySDCard(externalSize, appTotalSize);
		}
		String internalPath = ExternalStorage.getInternalSDDirectory();
		if (!TextUtils.isEmpty(internalPath)) {
			long internalSize = getSDCardSizeByPath(internalPath);
			chechLowMemoryBySDCard(internalSize, appTotalSize);
		}
		// When neither storage path is available, the download is refused.
		if (TextUtils.isEmpty(externalPath) && TextUtils.isEmpty(internalPath)) {
			throw new NoneEnoughSpaceException();
		}
	}

	/**
	 * 进行存储大小比较，如果当前存储大小大于应用体积且存储大于
	 * SDCARD_LOW_SIZE_100M则表示正常，反之不能下载，必须抛出
	 * NoneEnoughSpaceException
	 * 
	 * @param currentExternal
	 * @param userCurrentSpace
	 * @throws NoneEnoughSpaceException
	 */
	private void chechLowMemoryBySDCard(long currentExternal, long userCurrentSpace) throws NoneEnoughSpaceException {
		if (currentExternal > userCurrentSpace && currentExternal > SDCARD_LOW_SIZE_100M) {
			return;
		}
		throw new NoneEnoughSpaceException();
	}

	/**
	 * 获取指定路径的可用存储大小
	 * 
	 * @param path
	 * @return 可用字节数
	 */
	private long getSDCardSizeByPath(String path) {
		StatFs stat = new StatFs(path);
		// The block count is cast to long before multiplying. Otherwise 1,000,000 blocks × 4096
		// bytes = 4,096,000,000 would overflow int.
		long externalSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		return externalSize;
	}

	public File appDownload(CloudAppInfo appItem) throws IOException {
		String downloadUrl = appItem.getVersion().getUrl();
		URIRoller roller = new URIRoller.DefaultURIRoller(downloadUrl);
		checkThrowCancelException();
		HttpResponse resp = getHttpMachine().get(roller);
		// The package is written to this temporary file and moved to the final download path only
		// after the length check in wrapResult.
		File file = LocalAppUtils.getTempDownloadFile(appItem.getPackageName(), appItem.getSize());
		checkThrowCancelException();
		return wrapResult(appItem, resp, file, false);
	}

	private File wrapResult(CloudAppInfo appInfo, HttpResponse resp, File file, boolean isAppData) throws IOException {
		StatusLine statusline = resp.getStatusLine();
		File downloadedFile = LocalAppUtils.getDownloadFileApp(appInfo.getPackageName());
		// A status other than 200 throws before any file is opened.
		if (statusline.getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("download failed: " + statusline);
		}

		InputStream istream = null;
		FileOutputStream fos = null;

		try {
			// Decompresses the body when the response is gzip-encoded.
			istream = AndroidHttpClient.getUngzippedContent(resp.getEntity());
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[2 * 1024];
			int len;
			int writeLen = 0;
			// The expected size is narrowed to int to compare with writeLen, which is also an int.
			int appsize = (int) appInfo.getSize();
			if (isAppData) {
				// 应用数据进度
				appsize = appInfo.getAppDataSize().intValue();
			}
			while ((len = istream.read(buffer)) > -1) {
				fos.write(buffer, 0, len);
				writeLen += len;
				realFlow += len;
				// Passes the cumulative byte count; the subclass computes the increment.
				notifyFileDownloadProgress(appInfo, writeLen);
			}
			// Success requires the exact expected byte count. A shorter or longer stream throws
			// IOException and leaves result unchanged. Both the package and data paths return the
			// package location.
			if (writeLen == appsize) { // 文件完全下载成功后才将结果置为成功
				result = 0;
				if (!isAppData) {
					file.renameTo(downloadedFile);
				}
				return downloadedFile;
			} else {
				Log.e(TAG, "downloaded file length mismatching!");
				throw new IOException("download file has not been completed!");
			}
		} finally {
			// Both streams are closed on success and on failure.
			IOUtil.asynchronousClose(istream, fos);
		}
	}

	/**
	 * 执行应用下载
	 * 
	 * @param appItem
	 * @return 安装包文件
	 * @throws IOException
	 */
	private File appDownloadExecute(CloudAppInfo appItem) throws IOException {
		// 文件下载进度
		notifyFileDownloadProgress(appItem, 0);
		// Reuses a package that LocalAppUtils reports as already downloaded for this version.
		if (LocalAppUtils.isDownload(appItem, appItem.getVersion())) {
			return LocalAppUtils.getDownloadFileApp(appItem.getPackageName());
		} else {
			return appDownload(appItem);
		}
	}

	/**
	 * 执行安装
	 * 
	 * @param downloadFilePath
	 * @return 安装结果码
	 */
	private int installApk(File downloadFilePath) {
		// The result code is also stored in progressBundle so that the UI can read it through
		// getSubParams.
		int resultCode = installer.slientInstallApk(mContext, downloadFilePath);
		// 应用安装
		progressBundle.putInt(APP_INSTALLER_RESULT_CODE, resultCode);
		return resultCode;
	}

	/**
	 * 安装结果状态回传
	 * 
	 * @param resultCode
	 * @param appItem
	 */
	private void returnInstallState(int resultCode, CloudAppInfo appItem) {
		// Without a resolver, the state is dropped silently.
		if (problemResolver != null) {
			Map<String, Object> problemValue = new HashMap<String, Object>();
			problemValue.put(APP_INSTALLER_RESULT_CODE, resultCode);
			problemValue.put(APP_INSTALLER_CLOUD_INFO, appItem);
			problemResolver.resolve(PROBLEM_RETURN_INSTALL_STATE, problemValue);
		}
	}

	/**
	 * 安装包是否需要下载
	 * 
	 * @param appInfo
	 * @return
	 * @throws IOException
	 */
	protected boolean canDownloadApp(AppInfo appInfo) throws IOException {
		// Used only for size estimates. It has no side effects, and unlike canUnInstallApp it
		// treats a newer local version as needing a download.
		String pn = appInfo.getPackageName();
		LocalAppInfo localInfo = LocalAppUtils.tryToLoad(mContext, pn);

		if (localInfo == null) { // 若未安装，则需要下载
			return true;
		} else if (localInfo.getVersionCode() == appInfo.getVersionCode()) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * 卸载规则校验入口方法
	 * 
	 * @param appInfo
	 * @return
	 * @throws IOException
	 */
	protected boolean canUnInstallApp(AppInfo appInfo) throws IOException {
		String pn = appInfo.getPackageName();
		LocalAppInfo localInfo = LocalAppUtils.tryToLoad(mContext, pn);

		if (localInfo == null) { // 若未安装，则需要下载
			return true;
		} else {
			return compareVCWithLocalCloud(appInfo, pn, localInfo);
		}

	}

	/**
	 * 比较版本号
	 * 
	 * @param appInfo
	 * @param pn
	 * @param localInfo
	 * @return
	 * @throws IOException
	 */
	private boolean compareVCWithLocalCloud(AppInfo appInfo, String pn, LocalAppInfo localInfo) throws IOException {
		// When the local version is newer, the package is downloaded only if the uninstall
		// succeeds.
		if (localInfo.getVersionCode() > appInfo.getVersionCode()) { // 若本地应用版本大于云备份版本进行卸载程序
			return unInstallApp(appInfo, pn, localInfo);
		} else if (localInfo.getVersionCode() == appInfo.getVersionCode()) { // 如果与云备份版本相同则不需要下载
			return false;
		} else { // 如果云备份版本高于本地版本号，则直接覆盖升级
			return true;
		}
	}

	/**
	 * 调用静默安装器卸载程序，未卸载成功时调用备份系统自有卸载程序
	 * 
	 * @param appInfo
	 * @param pn
	 * @param localInfo
	 * @return
	 */
	private boolean unInstallApp(AppInfo appInfo, String pn, LocalAppInfo localInfo) throws IOException {
		LeSyncSlientAppInstaller appInstaller = new LeSyncSlientAppInstaller(mContext);
		// The silent installer is tried first, then backupUtil. The resolver is told only after
		// one of them succeeds.
		if (!appInstaller.unInstatll(pn)) {
			if (backupUtil.unInstall(pn)) {
				uninstallDifferentVersionCode(appInfo, localInfo);
				return true;
			} else {
				return false;
			}
		} else {
			uninstallDifferentVersionCode(appInfo, localInfo);
		}
		return true;
	}

	/**
	 * 卸载应用回调的方法
	 * 
	 * @param appInfo
	 * @param localInfo
	 */
	private void uninstallDifferentVersionCode(AppInfo appInfo, LocalAppInfo localInfo) {
		if (problemResolver != null) {
			Map<String, Object> problemValue = new HashMap<String, Object>();
			problemValue.put(RESOLVER_UNINSTALL_CLOUD_APP_INFO, appInfo);
			problemValue.put(RESOLVER_UNINSTALL_LOCAL_APP_INFO, localInfo);
			problemResolver.resolve(RESOLVER_UNINSTALL_VERSION_CODE, problemValue);
		}
	}

	@Override
	protected Bundle getSubParams() {
		// Returns the bundle the subclass creates fresh for each app, holding the latest item
		// progress and install result.
		return progressBundle;
	}
}
