/*
 * Lists apps for cloud backup and restore, sorts them by state, deletes cloud entries and measures
 * app data sizes. The backup path builds a JSON list of local apps, posts it to v3/backupcheck and
 * files each returned package under EXISTS, NOT_EXISTS or BACKUPED, together with a data directory
 * looked up by package, version and pkmd5. The restore path reads v3/appquery and files each cloud
 * app under NOT_INSTALL, NEW_VERSION or NOT_EXISTS by comparing it with the installed copy and any
 * downloaded apk. Data sizes come from root busybox du runs. All methods share the context, HTTP
 * machine and busybox path set in the constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppDeleteResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerImpl implements AppManager {

	private static final String TAG = "AppManagerImpl";

	private Context context;

	private HttpRequestMachine httpMachine;

	/**
	 * Path of a busybox binary in the app's private files directory; every du command below runs
	 * through it as root, so the size queries need that file to be there.
	 */
	private String busyboxPath;

	public AppManagerImpl(Context context) {
		// Builds its own HttpRequestMachine; the second constructor takes one from the caller
		// instead.
		this(context, new HttpRequestMachine());
	}

	public AppManagerImpl(Context context, HttpRequestMachine httpMachine) {
		this.context = context;
		this.httpMachine = httpMachine;
		this.busyboxPath = context.getFilesDir().getAbsolutePath() + "/busybox";
	}

	@Override
	public Map<AppStatus, List<AppInfo>> queryCheksumAppList(
			boolean isShowDatalist) throws IOException {
		long start = System.currentTimeMillis();
		// Reads the whole local app list before any network call; the timings around each step are
		// only logged.
		String request = buildNearSmsListReq(isShowDatalist);
		long end = System.currentTimeMillis();
		LogUtil.d(TAG, "query local build request:" + (end - start));

		// Posts the request to v3/backupcheck; an IOException from the network goes straight to
		// the caller.
		AppChecksumResponse checksumResponse = getAppChecksumResp(request);
		long networkend = System.currentTimeMillis();
		LogUtil.d(TAG, "check response:" + (networkend - end));

		long parseAppStart = System.currentTimeMillis();
		Map<AppStatus, List<AppInfo>> resultAppMap = parseAppListForResp(checksumResponse);
		long parseAppEnd = System.currentTimeMillis();
		LogUtil.d(TAG, "catalog app:" + (parseAppEnd - parseAppStart));
		return resultAppMap;
	}

	@Override
	public List<AppInfo> queryLocalAppList(boolean isShowDatalist)
			throws IOException {
		List<AppInfo> localAppList = LocalAppUtils.localAppList(context, false,
				false);

		if (isShowDatalist) {
			// Sizes come from four root du runs, so they are only computed when the data list is
			// asked for.
			Map<String, Long> dataSizeMap = queryAppDataSpaceSize();

			if (localAppList != null) {
				for (AppInfo appInfo : localAppList) {

					// Each element of the local list must be a LocalAppInfo, or this cast throws
					// ClassCastException.
					putAppDataSize(dataSizeMap, (LocalAppInfo) appInfo);

				}

				return localAppList;
			}
		}

		// Returns whatever LocalAppUtils gave, null included, whether or not sizes were filled in.
		return localAppList;
	}

	private void putAppDataSize(Map<String, Long> dataSizeMap, LocalAppInfo app) {
		if (dataSizeMap != null) {
			// A package that du did not report gets a null size rather than zero.
			Long dataSize = dataSizeMap.get(app.getPackageName());
			app.setAppDataSize(dataSize);
		} else {
			// With no size map at all, the size is reset to zero and the data backup time is
			// cleared.
			app.setAppDataSize(0L);
			app.clearDataBackupTime();
		}
	}

	@Override
	public Map<AppStatus, List<AppInfo>> queryRestoreAppList(
			boolean isShowDataList) throws IOException {
		// Delegates with system apps hidden.
		return queryRestoreAppList(isShowDataList, false);
	}

	@Override
	public Map<AppStatus, List<AppInfo>> queryRestoreAppList(
			boolean isShowDataList, boolean isShowSystemApp) throws IOException {
		long start = System.currentTimeMillis();
		// 拼装URL地址
		String url = new StringBuilder().append("v3/appquery").append("?dl=")
				.append(isShowDataList).append("&lang=")
				.append(LocalAppUtils.getLanguage()).toString();

		// With isShowDataList true the request path is v3/appquery?dl=true&lang= followed by
		// LocalAppUtils.getLanguage().
		AppChecksumResponse checksumResponse = getAppRestoreChecksumResp(url);

		long checksum = System.currentTimeMillis();
		LogUtil.d(TAG, "v3/appquery checksum time:" + (checksum - start));

		Map<AppStatus, List<AppInfo>> parseRestoreAppListForResp = parseRestoreAppListForResp(
				checksumResponse, isShowDataList, isShowSystemApp);

		LogUtil.d(TAG, "parse time:" + (System.currentTimeMillis() - checksum));

		return parseRestoreAppListForResp;
	}

	/**
	 * 尝试获取app 如果能够获取, 说明已经安装,否则没有安装
	 * 
	 * @param appInfo
	 * @return
	 */
	private LocalAppInfo tryGetInstalledAppInfo(AppInfo appInfo) {
		// A null result means the package is not installed.
		return LocalAppUtils.tryToLoad(context, appInfo.getPackageName());
	}

	/**
	 * 判断云端的app 是否是新的app 通过对比本地的app信息
	 * 
	 * @return
	 */
	private boolean isAppNewer(CloudAppInfo appInfo) {
		LocalAppInfo temp = tryGetInstalledAppInfo(appInfo);

		// An app that is not installed counts as newer, so it lands in NEW_VERSION unless its apk
		// is already downloaded.
		if (temp == null) {
			return true;
		}

		// Strictly greater: a cloud copy with the same version code as the installed one is not
		// newer.
		if (appInfo.getVersionCode() > temp.getVersionCode()) {
			return true;
		}

		return false;
	}

	/**
	 * 判断app 是否已经下载
	 * 
	 * @param app
	 * @return
	 */
	private boolean isAppDownloaded(AppInfo app) {
		// Only an app that is not installed has its download file checked, so an installed app
		// never counts as downloaded even if the file exists.
		if (tryGetInstalledAppInfo(app) == null) {
			File file = LocalAppUtils.getDownloadFileApp(app.getPackageName());
			return file.exists();
		}

		return false;
	}

	/**
	 * 解析查询到的app信息
	 * 
	 * @param checksumResponse
	 * @param isShowDataList
	 * @param isShowSystemApp
	 * @return
	 */
	private Map<AppStatus, List<AppInfo>> parseRestoreAppListForResp(
			AppChecksumResponse checksumResponse, boolean isShowDataList,
			boolean isShowSystemApp) {
		// All three keys are put at the end even when their lists are empty, so callers can read
		// each status without a null check.
		Map<AppStatus, List<AppInfo>> restoreAppList = new HashMap<AppStatus, List<AppInfo>>();

		final List<AppInfo> updateableAppInfos = new ArrayList<AppInfo>();
		final List<AppInfo> notInstallAppInfos = new ArrayList<AppInfo>();
		final List<AppInfo> otherAppInfos = new ArrayList<AppInfo>();

		// 定义应用遍历接口
		AppChecksumResponse.Visitor appChecksumVisitor = new DefAppVisitor() {

			@Override
			public void onVisitPkname(float progress, String pkname) {
				try {
					// Each visited string holds one app as a JSON object; a malformed entry is
					// logged in the catch and skipped while the traversal goes on.
					CloudAppInfo appInfo = CloudAppInfo
							.fromJson(new JSONObject(pkname));

					// Only used for the system-app filter; isAppDownloaded and isAppNewer each
					// load the package again, so one app can be loaded up to three times.
					LocalAppInfo localAppInfo = LocalAppUtils.tryToLoad(
							context, appInfo.getPackageName());

					// 默认不显示系统应用
					if (!isShowSystemApp && localAppInfo != null
							&& LocalAppUtils.isSystemApp(localAppInfo
									.getAppInfo())) {
						// The filter needs a local copy, so a cloud app that is not installed is
						// kept even if it was a system app.
						return;
					}

					// 判断是否已经下载
					if (isAppDownloaded(appInfo)) {
						// Tested before isAppNewer because an uninstalled app would also pass that
						// test; this order keeps downloaded apks out of NEW_VERSION.
						notInstallAppInfos.add(appInfo);

						// 判断字段 是否是新应用
					} else if (isAppNewer(appInfo)) {
						updateableAppInfos.add(appInfo);

						// 其他非新应用, 非已下载(一般是已安装)
					} else {
						// Reached only by installed apps whose cloud version code is not higher
						// than the local one.
						otherAppInfos.add(appInfo);
					}

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}

			}
		};
		// The same visitor handles both lists; the flag only chooses which part of the response is
		// walked.
		if (isShowDataList) {
			checksumResponse.traverseResotoreAppDataList(appChecksumVisitor);
		} else {
			checksumResponse.traverseRestoreAppList(appChecksumVisitor);
		}

		restoreAppList.put(AppStatus.NEW_VERSION, updateableAppInfos);
		restoreAppList.put(AppStatus.NOT_INSTALL, notInstallAppInfos);
		restoreAppList.put(AppStatus.NOT_EXISTS, otherAppInfos);

		return restoreAppList;
	}

	/**
	 * 解析获取的列表信息
	 * 
	 * @param checksumResponse
	 * @return
	 */
	private Map<AppStatus, List<AppInfo>> parseAppListForResp(
			AppChecksumResponse checksumResponse) {
		// Built first so that each of the three fill steps can attach a data directory to the apps
		// it files.
		Map<String, String> checksumAppDataDirMap = getAppDataDirMap(checksumResponse);

		Map<AppStatus, List<AppInfo>> categoryAppList = new HashMap<AppStatus, List<AppInfo>>();

		fillExistApp2CategoryList(checksumResponse, categoryAppList,
				checksumAppDataDirMap);

		fillNoExistApp2CategoryList(checksumResponse, categoryAppList,
				checksumAppDataDirMap);

		fillBackupedApp2CategoryList(checksumResponse, categoryAppList,
				checksumAppDataDirMap);

		// Unlike the restore map, a status key exists here only if at least one app was filed
		// under it, so a missing category reads as null.
		return categoryAppList;
	}

	/**
	 * 获取数据目录Map, key格式: packageName+versionCode+pkmd5
	 * 
	 * @param checksumResponse
	 * @return
	 */
	private Map<String, String> getAppDataDirMap(
			AppChecksumResponse checksumResponse) {

		// 转换checksumResponse 对象， 以便直接从Map 查询
		return fillDataDirApp2CategoryList(checksumResponse);

	}

	private String getDataDirKey(LocalAppInfo localAppInfo) {
		return getDataDirKey(localAppInfo.getPackageName(),
				localAppInfo.getVersionCode(), localAppInfo.getPKMD5());
	}

	/**
	 * 获取key格式: packageName+versionCode+pkmd5
	 * 
	 * @param pn
	 * @param vc
	 * @param pk
	 * @return
	 */
	private String getDataDirKey(String pn, int vc, String pk) {
		// The parts are joined without a separator, e.g. package com.x, version 12 and pkmd5 ab
		// give the key com.x12ab.
		return new StringBuilder().append(pn).append(vc).append(pk).toString();
	}

	/**
	 * 转换为Map 存储
	 * 
	 * @param checksumResponse
	 * @return
	 */
	private Map<String, String> fillDataDirApp2CategoryList(
			AppChecksumResponse checksumResponse) {
		final Map<String, String> checksumAppDataDirMap = new HashMap<String, String>();

		checksumResponse.traverseAppDataDir(new DefAppVisitor() {
			@Override
			public void onVisitDataDir(float progress, String pn, int vc,
					String pk, String dir) {

				// 确保dir不为空
				if (TextUtils.isEmpty(dir)) {
					// Empty directories are never stored, so the lookup later gives null for those
					// apps.
					return;
				}

				// If the same key comes twice, the later directory replaces the earlier one.
				checksumAppDataDirMap.put(getDataDirKey(pn, vc, pk), dir);
			}
		});

		return checksumAppDataDirMap;
	}

	/**
	 * 将已备份的APP 填充到对应的分类列表中
	 * 
	 * @param checksumResponse
	 * @param categoryAppList
	 * @param checksumAppDataDirMap
	 */
	private void fillBackupedApp2CategoryList(
			AppChecksumResponse checksumResponse,
			final Map<AppStatus, List<AppInfo>> categoryAppList,
			final Map<String, String> checksumAppDataDirMap) {
		checksumResponse.traverseAppBackuped(new DefAppVisitor() {
			@Override
			public void onVisitBackuped(float progress, String pn, String dbt) {
				// Packages that the local cache cannot resolve are dropped without a trace.
				LocalAppInfo app = LocalAppUtils.getAppInfoFromCache(context,
						pn);

				if (app == null) {
					return;
				}

				putAppDataDir(checksumAppDataDirMap, app);

				app.setAppStatus(AppStatus.BACKUPED);
				// The backup time is stored as the raw string from the response.
				app.setDataBackupTime(dbt);

				// 存储
				List<AppInfo> existList = categoryAppList
						.get(AppStatus.BACKUPED);

				// The list is created on the first app, which is why the BACKUPED key is absent
				// when none are visited.
				if (existList == null) {
					existList = new ArrayList<AppInfo>();
				}

				existList.add(app);
				categoryAppList.put(AppStatus.BACKUPED, existList);
			}

		});
	}

	/**
	 * 空类，避免Override 过多所用
	 * 
	 */
	class DefAppVisitor implements AppChecksumResponse.Visitor {

		@Override
		public void onVisitPkname(float progress, String pkname) {
			// 默认不实现
		}

		@Override
		public void onVisitDataDir(float progress, String pn, int vc,
				String pk, String dir) {
			// 默认不实现
		}

		@Override
		public void onVisitBackuped(float progress, String pkname, String dbt) {
			// 默认不实现

		}

	}

	/**
	 * 将结果未安装的app 填充到对应的分类列表中
	 * 
	 * @param checksumResponse
	 * @param categoryAppList
	 * @param checksumAppDataDirMap
	 */
	private void fillNoExistApp2CategoryList(
			AppChecksumResponse checksumResponse,
			final Map<AppStatus, List<AppInfo>> categoryAppList,
			final Map<String, String> checksumAppDataDirMap) {
		// This traversal fires onVisitPkname once per package name; the other callbacks keep their
		// empty defaults.
		checksumResponse.traverseAppNotExist(new DefAppVisitor() {

			@Override
			public void onVisitPkname(float progress, String pkname) {

				LocalAppInfo app = LocalAppUtils.getAppInfoFromCache(context,
						pkname);

				if (app == null) {
					return;
				}

				putAppDataDir(checksumAppDataDirMap, app);

				// Same steps as the BACKUPED and EXISTS fills, but no backup time is set.
				app.setAppStatus(AppStatus.NOT_EXISTS);

				// 存储
				List<AppInfo> existList = categoryAppList
						.get(AppStatus.NOT_EXISTS);

				if (existList == null) {
					existList = new ArrayList<AppInfo>();
				}

				existList.add(app);
				categoryAppList.put(AppStatus.NOT_EXISTS, existList);
			}
		});
	}

	/**
	 * 将已安装的app 填充到对应的分类列表中
	 * 
	 * @param checksumResponse
	 * @param categoryAppList
	 * @param checksumAppDataDirMap
	 */
	private void fillExistApp2CategoryList(
			AppChecksumResponse checksumResponse,
			final Map<AppStatus, List<AppInfo>> categoryAppList,
			final Map<String, String> checksumAppDataDirMap) {
		// Fills EXISTS first; the three traversals run in a fixed order over the same response.
		checksumResponse.traverseAppExist(new DefAppVisitor() {

			@Override
			public void onVisitPkname(float progress, String pkname) {

				LocalAppInfo app = LocalAppUtils.getAppInfoFromCache(context,
						pkname);

				if (app == null) {
					return;
				}

				putAppDataDir(checksumAppDataDirMap, app);

				app.setAppStatus(AppStatus.EXISTS);

				// 存储
				List<AppInfo> existList = categoryAppList
						.get(AppStatus.EXISTS);

				if (existList == null) {
					existList = new ArrayList<AppInfo>();
				}

				existList.add(app);
				categoryAppList.put(AppStatus.EXISTS, existList);
			}

		});
	}

	/**
	 * 备份恢复下的 获取应用列表
	 * 
	 * @param url
	 * @return
	 * @throws IOException
	 */
	private AppChecksumResponse getAppRestoreChecksumResp(String url)
			throws IOException {
		long start = System.currentTimeMillis();
		// Turns the relative path into a URIRoller; the time taken is logged apart from the GET.
		URIRoller roller = AppUtil.getAppURIRoller(context, url);

		long checksum = System.currentTimeMillis();
		LogUtil.d(TAG, "getAppURIRoller time:" + (checksum - start));

		// Restore listing is a plain GET, while the backup check posts a body.
		String respStr = httpMachine.getForText(roller);

		LogUtil.d(TAG,
				" getForText time:" + (System.currentTimeMillis() - checksum));

		return new AppChecksumResponse(respStr);
	}

	/**
	 * 获取应用列表
	 * 
	 * @param req
	 * @return
	 * @throws IOException
	 */
	private AppChecksumResponse getAppChecksumResp(String req)
			throws IOException {

		// The backup check always posts to v3/backupcheck, with the JSON request sent as bytes.
		URIRoller roller = AppUtil.getAppURIRoller(context, "v3/backupcheck");
		String respStr = httpMachine.postForText(roller,
				AppUtil.getBytes(req));

		return new AppChecksumResponse(respStr);
	}

	/**
	 * 构造查询请求网络查询
	 * 
	 * @return
	 */
	private String buildNearSmsListReq(boolean isShowDatalist) {
		try {
			JSONObject json = new JSONObject();
			// The last flag here is true, unlike the false, false used by queryLocalAppList.
			List<AppInfo> localAppList = LocalAppUtils.localAppList(context,
					false, true);
			JSONArray array = new JSONArray();
			for (AppInfo appInfo : localAppList) {
				array.put(appInfo.asJson());
			}
			json.put("applist", array);
			json.put("datalist", isShowDatalist);
			// One flag drives both fields, so data directories are asked for only with the data
			// list; false gives {"applist":[...],"datalist":false,"datadir":false}.
			json.put("datadir", isShowDatalist);
			return json.toString();

		} catch (JSONException e) {
			// Wrapped in an unchecked exception so the method signature stays free of
			// JSONException.
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	/**
	 * 将记载到的应用生成key, 查询Map 是否含有值, 查找到赋予对应的值
	 * 
	 * 
	 * @param checksumAppDataDirMap
	 * @param app
	 */
	private void putAppDataDir(Map<String, String> checksumAppDataDirMap,
			LocalAppInfo app) {
		// 如果不为空,查询是否含有key对应值
		if (checksumAppDataDirMap != null) {
			// Looks up the directory by the installed package, version code and pkmd5; no match
			// leaves the data directory null.
			String dataDir = checksumAppDataDirMap.get(getDataDirKey(app));

			app.setDataDir(dataDir);
		} else {
			app.setDataDir("");
		}
	}

	/**
	 * 查询应用的数据占用空间, 此操作较为耗时。
	 * 
	 * @return key-value:单位：字节
	 * @throws IOException
	 */
	@Override
	public Map<String, Long> queryAppDataSpaceSize() throws IOException {
		// Whole-directory totals are added and lib and cache sizes taken away, e.g. du values of
		// 500 for the app, 120 for lib and 30 for cache give (500 - 120 - 30) * 1024 = 358400
		// bytes. Since fillCacheMap starts missing packages at zero, the order of the four steps
		// does not change the sums.
		Map<String, Long> dataSizeMap = new HashMap<String, Long>();

		// 获取内部数据占用空间大小
		long start = System.currentTimeMillis();
		getInsideDataSpace(dataSizeMap);
		long insideData = System.currentTimeMillis();
		LogUtil.d(TAG, "getInsideDataSpace:" + (insideData - start));

		// 获取内部数据浪费空间大小
		getInsideDataUselessSpace(dataSizeMap);
		long insideLessData = System.currentTimeMillis();
		LogUtil.d(TAG, "getInsideDataUselessSpace:"
				+ (insideLessData - insideData));

		// 获取外部数据空间大小
		getOutsideDataSpance(dataSizeMap);
		long outsideData = System.currentTimeMillis();
		LogUtil.d(TAG, "getOutsideDataSpance:" + (outsideData - insideLessData));

		// 获取外部数据无用空间(缓存)
		getOutsideDataUselessSpance(dataSizeMap);
		long outsideLessData = System.currentTimeMillis();
		LogUtil.d(TAG, "getOutsideDataUselessSpance:"
				+ (outsideLessData - outsideData));

		LogUtil.d(TAG,
				"queryAppDataSpaceSize total:" + (outsideLessData - start));
		return dataSizeMap;
	}

	/**
	 * 获取外部数据无用占用空间, 即Cache
	 * 
	 * @param dataSizeMap
	 */
	private void getOutsideDataUselessSpance(Map<String, Long> dataSizeMap)
			throws IOException {
		// du -s prints one line per matched cache directory; these sizes are subtracted from the
		// external totals.
		String command = busyboxPath + " du -s "
				+ Environment.getExternalStorageDirectory()
				+ "/Android/data/*/cache";
		String[] outsideCacheResult = RootUtils.getInstance(context)
				.runRootCommandForResult(command);

		// 去掉路径前缀 <外部存储目录>/Android/data/
		int cutSize = Environment.getExternalStorageDirectory()
				.getAbsolutePath().length() + 14;
		// "/Android/data/" is 14 characters, so with an external directory of /sdcard the cut is
		// 21 and /sdcard/Android/data/com.x/cache becomes com.x/cache, trimmed to com.x in
		// fillCacheMap.
		fillCacheMap(outsideCacheResult, cutSize, false, dataSizeMap);
	}

	/**
	 * 获取外部占用空间
	 * 
	 * @param dataSizeMap
	 */
	private void getOutsideDataSpance(Map<String, Long> dataSizeMap)
			throws IOException {
		String command = busyboxPath + " du -s "
				+ Environment.getExternalStorageDirectory()
				+ "/Android/data/*";

		// 去掉路径前缀 <外部存储目录>/Android/data/
		int cutSize = Environment.getExternalStorageDirectory()
				.getAbsolutePath().length() + 14;
		String[] outsideDataResult = RootUtils.getInstance(context)
				.runRootCommandForResult(command);
		// Adds each package's external data directory total.
		fillCacheMap(outsideDataResult, cutSize, true, dataSizeMap);
	}

	/**
	 * 获取内部数据无用占用空间， 此操作较为耗时
	 * 
	 * @param dataSizeMap
	 * @throws IOException
	 */
	private void getInsideDataUselessSpace(Map<String, Long> dataSizeMap)
			throws IOException {
		// lib and cache are measured in one run and both are taken from the internal total.
		String command = busyboxPath + " du -s "
				+ Environment.getDataDirectory() + "/data/*/lib "
				+ Environment.getDataDirectory() + "/data/*/cache";

		// 去掉路径前缀 "/data/data/"
		int cutSize = Environment.getDataDirectory().getAbsolutePath().length() + 6;
		String[] insideCacheResult = RootUtils.getInstance(context)
				.runRootCommandForResult(command);
		// "/data/" adds 6 characters, so with a data directory of /data the cut is 11 and
		// /data/data/com.x/lib becomes com.x/lib and then com.x.
		fillCacheMap(insideCacheResult, cutSize, false, dataSizeMap);
	}

	/**
	 * 获取内部数据占用空间大小
	 * 
	 * @param dataSizeMap
	 * @throws IOException
	 */
	private void getInsideDataSpace(Map<String, Long> dataSizeMap)
			throws IOException {
		String command = busyboxPath + " du -s "
				+ Environment.getDataDirectory() + "/data/*";

		// 去掉路径前缀 "/data/data/"
		int cutSize = Environment.getDataDirectory().getAbsolutePath().length() + 6;
		String[] insideDataResult = RootUtils.getInstance(context)
				.runRootCommandForResult(command);
		// Adds each package's whole internal data directory total.
		fillCacheMap(insideDataResult, cutSize, true, dataSizeMap);
	}

	/**
	 * 填充查询结果
	 * 
	 * @param result
	 *            du 命令的输出行
	 * @param cutSize
	 *            , 去掉路径前缀的字长
	 * @param increase
	 *            true 增加缓存占用点 false, 清除占用点
	 * @param dataSizeMap
	 *            key-value: String-Long, 包名-大小: 单位：字节
	 */
	private void fillCacheMap(String[] result, int cutSize, boolean increase,
			Map<String, Long> dataSizeMap) {
		// A null or empty result leaves the map unchanged.
		if (result != null && result.length > 0) {
			for (String aResult : result) {
				// Lines without a tab, or with only one field, are ignored.
				String[] data = aResult.split("\t"); // 返回格式为: 775252 /data/data/
				if (data != null && data.length >= 2) {
					// The path is taken to start with the measured prefix; whatever follows up to
					// the first slash is the package name.
					String packageName = data[1].substring(cutSize);
					if (packageName.contains("/")) {
						packageName = packageName.substring(0,
								packageName.indexOf('/'));
					}

					// 获取原始值
					Long currentSize = dataSizeMap.get(packageName);
					if (currentSize == null) {
						currentSize = 0L;
					}

					// 增加或缩减缓存占用空间
					if (increase) {
						// du sizes are in 1024-byte blocks, hence the factor; a size that is not a
						// number throws NumberFormatException and ends the whole fill.
						currentSize += Long.parseLong(data[0]) * 1024;
					} else {
						currentSize -= Long.parseLong(data[0]) * 1024;
					}
					dataSizeMap.put(packageName, currentSize);
				}
			}
		}
	}

	/**
	 * 检查busybox 是否存在以及设备是否已 Root
	 * 
	 * @return
	 */
	private boolean isSuccessRoot() {
		// Returns false if the busybox check throws (logged) or the device is not rooted; true
		// only when both checks pass.
		RootUtils rootUtils = RootUtils.getInstance(context);
		try {
			rootUtils.checkIfBusyboxExists(this.context);
		} catch (IOException e) {
			LogUtil.w(e);
			return false;
		}

		if (!rootUtils.isRooted()) {
			return false;
		}

		return true;
	}

	@Override
	public AppDeleteResponse deleteAppList(List<AppInfo> appInfo)
			throws IOException {
		// Both delete calls share getDeleteResp and differ only in the endpoint.
		return getDeleteResp("v3/removelink", appInfo);
	}

	@Override
	public AppDeleteResponse deleteAppDataList(List<AppInfo> appInfo)
			throws IOException {

		return getDeleteResp("v3/removedatalink", appInfo);
	}

	/**
	 * 获取删除响应
	 * 
	 * @param url
	 * @param appInfo
	 * @return
	 * @throws IOException
	 */
	private AppDeleteResponse getDeleteResp(String url, List<AppInfo> appInfo)
			throws IOException {
		URIRoller roller = AppUtil.getAppURIRoller(context, url);
		// For one app com.x the body is {"applist":["{\"pn\":\"com.x\"}"]}; an empty list gives
		// {"applist":[]}.
		String request = buildDeleteRequestBody(appInfo);

		String respStr = httpMachine.postForText(roller,
				AppUtil.getBytes(request));

		return new AppDeleteResponse(respStr);
	}

	/**
	 * 构建删除请求参数
	 * 
	 * @return
	 */
	private String buildDeleteRequestBody(List<AppInfo> appInfo) {
		try {
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for (AppInfo app : appInfo) {
				JSONObject jsonApp = new JSONObject();
				jsonApp.put("pn", app.getPackageName());
				// Each element is the app object written out as a JSON string, not a nested
				// object.
				array.put(jsonApp.toString());
			}
			json.put("applist", array);
			return json.toString();

		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	@Override
	public int getCloudAppCount() {
		// Asks with mc=true and reads the count field.
		URIRoller roller = AppUtil.getAppURIRoller(context,
				"v3/appcount?mc=true");

		try {
			String respStr = httpMachine.getForText(roller);
			JSONObject jsonResp = new JSONObject(respStr);
			// optInt gives 0 when result is missing, so a reply without a result field counts as
			// success.
			if (jsonResp.optInt("result") != 0) {
				return -1;
			}
			// A missing count also gives -1.
			return jsonResp.optInt("count", -1);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Network and parse errors are printed and turned into -1, so this method never throws a
		// checked exception.
		return -1;
	}

	@Override
	public int getCloudAppDataCount() {
		// Same request without mc=true, reading data_count instead of count.
		URIRoller roller = AppUtil.getAppURIRoller(context, "v3/appcount");

		try {
			String respStr = httpMachine.getForText(roller);
			JSONObject jsonResp = new JSONObject(respStr);
			if (jsonResp.optInt("result") != 0) {
				return -1;
			}
			return jsonResp.optInt("data_count", -1);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return -1;
	}

}
