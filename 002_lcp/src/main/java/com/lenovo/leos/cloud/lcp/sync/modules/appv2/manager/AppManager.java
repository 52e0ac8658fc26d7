package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppDeleteResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Splits apps into status lists by comparing local apps with the cloud backup, deletes cloud
 * records, and reports the cloud counts and local data sizes.
 */
public interface AppManager {

	/**
	 * 查询本地数据, 与云端进行对比,根据对比结果 进行结果分类.
	 * 
	 * @param isShowDatalist . 仅仅获取apk 还是要获取data 列表
	 * @return
	 * @throws IOException
	 */
	Map<AppStatus, List<AppInfo>> queryCheksumAppList(boolean isShowDatalist)
			throws IOException;

	/**
	 * 查询云端的数据
	 * 
	 * @param isShowDataList
	 *            true 代表显示datalist; false 代表显示applist
	 * @return
	 * @throws IOException
	 */
	Map<AppStatus, List<AppInfo>> queryRestoreAppList(boolean isShowDataList)
			throws IOException;

	/**
	 * 查询云端的数据
	 * 
	 * @param isShowDataList
	 *            true 代表显示datalist; false 代表显示applist
	 * @param isShowSystemApp
	 *            是否显示系统应用
	 * @return
	 * @throws IOException
	 */
	Map<AppStatus, List<AppInfo>> queryRestoreAppList(boolean isShowDataList,
			boolean isShowSystemApp) throws IOException;

	/**
	 * 删除云端的apk 列表信息
	 * 
	 * @param appInfo
	 * @return
	 * @throws IOException
	 */
	AppDeleteResponse deleteAppList(List<AppInfo> appInfo) throws IOException;

	/**
	 * 删除云端的apk data信息
	 * 
	 * @param appInfo
	 * @return
	 * @throws IOException
	 */
	AppDeleteResponse deleteAppDataList(List<AppInfo> appInfo)
			throws IOException;

	/**
	 * 查询应用的数据大小
	 * 
	 * @return key- 包名; value-字节数
	 * @throws IOException
	 */
	Map<String, Long> queryAppDataSpaceSize() throws IOException;

	/**
	 * 获取本地应用列表
	 * 
	 * @param isShowDatalist
	 *            为true, 则表示需要计算应用data 数据大小;
	 * 
	 * @return
	 * @throws IOException
	 */
	List<AppInfo> queryLocalAppList(boolean isShowDatalist) throws IOException;

	/**
	 * 获取云端备份APP数量, 失败返回-1
	 * 
	 * @return
	 */
	int getCloudAppCount();

	/**
	 * 获取云端备份APPData数量, 失败返回-1
	 * 
	 * @return
	 */
	int getCloudAppDataCount();

}
