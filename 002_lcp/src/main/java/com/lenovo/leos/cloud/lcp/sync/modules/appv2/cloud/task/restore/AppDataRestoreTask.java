/*
 * Restores apps and their data from a cloud backup list. startTask reads the list from a task
 * parameter and adds up the expected byte total. It then hands each item in order to the parent's
 * singleDownloadAppData and stops at the first nonzero result. Elapsed time and success count are
 * recorded in a finally block whether or not the run throws. The parent's download callbacks
 * arrive in notifyFileDownloadProgress, which turns per-file byte counts into a running total and
 * an overall percentage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.util.List;

/**
 * 应用数据恢复类。
 */
public class AppDataRestoreTask extends ParentRestoreTask {

    public static final String PROBLEM_GET_APP_DATA_RESTORE_LIST = "PROBLEM_GET_APP_DATA_RESTORE_LIST";

    /**
     * Filled by resolveData and must be non-null before calculateSize, startActionTask and
     * notifyFileDownloadProgress run, since each of them iterates or indexes it.
     */
    private List<CloudAppInfo> backupList;

    public AppDataRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.APP, context);
    }

    @Override
    protected void startTask() throws UserCancelException, BusinessException, IOException {
        try {
            start = System.currentTimeMillis();
            resolveData();
            checkCancelOperation();
            calculateSize();
            checkCancelOperation();
            startActionTask();
        } finally {
            // Runs even when a cancel or download exception escapes, so the record gets the
            // elapsed time, the last result and the count reached so far.
            cost = System.currentTimeMillis() - start;
            reaperRecord("LCPApp", "APP_RESTORE",
                    getUserName(mContext), result, cost, "1", successCount);
        }
    }

    protected void calculateSize() {
        // Reset first so that a repeated call does not add the sizes on top of an earlier total.
        totalSize = 0;
        for (CloudAppInfo cloudAppInfo : backupList) {
            totalSize += getAppSize(cloudAppInfo);
        }
    }

    protected long getAppSize(AppInfo cloudAppInfo) {
        return getAppDataSize(cloudAppInfo);
    }

    private void startActionTask() throws UserCancelException, BusinessException, IOException {
        for (CloudAppInfo appInfo : backupList) {
            checkCancelOperation();
            // A new bundle for each app, so keys such as item_next_name from the previous app are
            // not carried over to the last item.
            progressBundle = new Bundle();
            result = singleDownloadAppData(appInfo);
            // The loop stops at the first failure, and result keeps that failing code for the
            // record written in startTask.
            if (result != 0) {
                break;
            } else {
                successCount++;
            }
        }
    }

    private void resolveData() {
        if (backupList == null) {
            Object obj = getParamList(PROBLEM_GET_APP_DATA_RESTORE_LIST);
            if (obj instanceof List) {
                backupList = (List<CloudAppInfo>) obj;
            }
        }
        // Reached when the parameter is missing or is not a List.
        if (backupList == null) {
            throw new IllegalArgumentException("argument bakcupList is null");
        }
    }

    protected long getAppDataSize(AppInfo appInfo) {
        try {
            if (!canDownloadApp(appInfo)) { // 本地已安装相同版本，则不再将应用下载体积加入到totalSize中
                return appInfo.getAppDataSize();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return appInfo.getSize() + appInfo.getAppDataSize();
    }

    @Override
    protected void notifyFileDownloadProgress(AppInfo appInfo, long downloadedSize) {
        checkThrowCancelException();
        // The previous byte count is reset when a new app starts or when the parent has switched
        // to the data phase, because wrapResult restarts its cumulative count at 0 for each
        // stream. The flag is then cleared so that only the first data callback resets the count.
        if (!appInfo.equals(lastAppInfo) || isDownloadData) {
            previousDownloadedSize = 0;
            lastAppInfo = appInfo;
            if (isDownloadData) {
                isDownloadData = false;
            }
        }

        AppInfo nextAppInfo = null;
        int position = backupList.indexOf(appInfo);
        if (backupList.size() > position + 1) {
            nextAppInfo = backupList.get(position + 1);
        }

        // The parent sends -1 after both downloads finish. Reusing previousDownloadedSize makes
        // the delta added at the currentSize update zero.
        if (downloadedSize == -1L) { // 应用正在安装中
            progressBundle.putBoolean("item_is_installing", true);
            downloadedSize = previousDownloadedSize;
            progressBundle.putLong("item_remain_size", 0);
        } else {
            progressBundle.putBoolean("item_is_installing", false);
            progressBundle.putLong("item_remain_size",
                    getAppDataSize(appInfo) - currentSize);
        }

        progressBundle.putString("item_name", appInfo.getName());
        progressBundle.putBoolean("item_is_highspeed", false);

        if (nextAppInfo != null) {
            progressBundle.putString("item_next_name",
                    nextAppInfo.getName());
        }

        // The callback receives a cumulative count for the current file, so only the difference is
        // added. For example, calls with 2048 and then 4096 add 2048 each.
        currentSize += (downloadedSize - previousDownloadedSize);
        previousDownloadedSize = downloadedSize;

        // Example: 50 MB done of a 200 MB total reports 25. An empty total reports 100.
        notifySubProgress(totalSize > 0 ? (int) (currentSize * 100L / totalSize) : 100, 100);
    }
}
