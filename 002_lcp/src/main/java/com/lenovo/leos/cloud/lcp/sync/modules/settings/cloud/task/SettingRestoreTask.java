/*
 * Restores device settings from a cloud backup. startTask gets the chosen backup description from
 * the problem resolver and fetches that backup's record by data id. It parses the record's JSON
 * settings, downloads the attached zip package if the record names one, and hands both to
 * SettingService.putSettingValue. The package reader is state shared between restoreTask and the
 * finally block of startTask, which closes it and removes the package file. Download progress is
 * reported as sub-progress of the backup-db stage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.protocol.SettingProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.service.SettingService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRestoreTask extends SettingTaskAdapter {

    private static final String TAG = null;

    /**
     * Key passed to the problem resolver to obtain the ProfilesBackupInfo to restore.
     */
    public static final String PROBLEM_GET_SETTING_CLOUD_BEAN = "PROBLEM_GET_SETTING_CLOUD_BEAN";
    private SettingService service;
    /**
     * Cached after the first successful resolve, so later calls reuse it.
     */
    private ProfilesBackupInfo restoreSetting;
    /**
     * Stays null when the backup has no attachment; then putSettingValue receives null, and the
     * finally block has nothing to close.
     */
    private SettingPackageFileReader reader;

    public SettingRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.SETTING, context);
    }

    @Override
    protected void startTask() throws BusinessException, IOException {
        start = System.currentTimeMillis();
        setProgressStatus(1);
        try {
            setProgressStatus(STATUS_ONGOING_DIFF_DB);
            service = new SettingService(mContext);
            Long dataId = getSettingCloudBean().getDataId();
            setProgressStatus(STATUS_ONGOING_DIFF_NET);
            JSONObject resp = getSettingDataById(dataId);
            restoreTask(resp);
            setProgressStatus(STATUS_ONGOING_BACKUP_NET);
        } catch (JSONException e) {
            Log.w(TAG, "build json error :" + e.getMessage(), e);
        } finally {
            if (reader != null) {
                reader.close();
                reader.removePackageFile();
            }
            cost = System.currentTimeMillis() - start;
            reaperRecord("LCPSetting", "SETTING_RESTORE", getUserName(mContext), result, cost, "1", 0);
        }
        // As in the backup task, only result 0 or 110 moves progress to its final stage.
        if (result == 0 || result == 110) {
            setProgressStatus(Integer.MAX_VALUE);
        }


    }

    private void restoreTask(JSONObject dataByIdJson) throws JSONException, IOException {
        String dataValue = dataByIdJson.optString(SettingProtocol.ITEM_DATA_VALUE);
        // An empty or missing data_value stops the restore before anything is downloaded or
        // applied.
        if (TextUtils.isEmpty(dataValue))
            throw new IllegalArgumentException("dataValue don't null");

        String attachment = dataByIdJson.optString(SettingProtocol.ITEM_ATTACHMENT);
        // optLong gives 0 when size is absent; the value serves only as the divisor for download
        // progress.
        Long contextLength = dataByIdJson.optLong(SettingProtocol.ITEM_SIZE);
        // The stage is set before the download, so fromTo's progress falls in the 15–95 band.
        setProgressStatus(STATUS_ONGOING_BACKUP_DB);
        JSONObject data = new JSONObject(dataValue);
        // allSetting is null if the parsed value has no data object, and it is passed on as is.
        JSONObject allSetting = data.optJSONObject(SettingProtocol.ITEM_DATA);
        if (!TextUtils.isEmpty(attachment)) {
            String packageFilePath = doDownload(attachment, contextLength);
            reader = new SettingPackageFileReader(packageFilePath);
        }
        service.putSettingValue(allSetting, reader);
    }

    private String doDownload(String url, Long contextLength) throws IOException {
        URIRoller.DefaultURIRoller roller = new URIRoller.DefaultURIRoller(url);
        HttpResponse httpResponse = getHttpMachine().get(roller);
        HttpEntity httpEntity = httpResponse.getEntity();

        // getUngzippedContent returns the entity's stream, gunzipped when the response declares
        // gzip encoding, so the saved package holds the uncompressed bytes.
        InputStream io = AndroidHttpClient.getUngzippedContent(httpEntity);
        // FileOutputStream truncates, so any earlier file at the package path is overwritten.
        String packageFilePath = SettingFileUtil.getPackageFilePath(mContext);
        FileOutputStream os = new FileOutputStream(packageFilePath);
        // fromTo copies until end of stream and passes both streams to IOUtil.close when done.
        fromTo(io, os, contextLength);
        return packageFilePath;
    }

    private void fromTo(InputStream is, OutputStream os, long contextLength) throws IOException {
        if (is == null || os == null) return;
        try {
            // 2 << 10 is 2048 bytes per read.
            int bufferSize = 2 << 10;
            byte[] buffer = new byte[bufferSize];
            long readCountSize = 0L;
            // Reading stops at the first non-positive count, which is -1 at end of stream.
            for (int size = is.read(buffer, 0, bufferSize); size > 0; size = is.read(buffer, 0, bufferSize)) {
                readCountSize += size;
                os.write(buffer, 0, size);
                // Example: after 1024 of 4096 bytes the fraction is 0.25, reported as 15 + 80 ×
                // 0.25 = 35 percent.
                notifySubProgress(readCountSize / (float)contextLength);
            }
            os.flush();
        } finally {
            IOUtil.close(is, os);
        }
    }

    private JSONObject getSettingDataById(Long dataId) throws IOException, JSONException {
        // The data id from the chosen backup selects one stored record; restoreTask reads
        // data_value, attachment and size from the response.
        String url = "v1/getdata?data_id=" + dataId;
        LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
        BizURIRoller roller = new BizURIRoller(LDSUtil.getAppConfigServer(mContext), url, lenovoId, "contact.cloud.example");
        String responseString = getForText(roller, false);
        return new JSONObject(responseString);
    }

    private ProfilesBackupInfo getSettingCloudBean() {
        // The resolver is asked only while nothing is cached; if no resolver is set, or it returns
        // null, the restore cannot proceed.
        if (restoreSetting == null && problemResolver != null)
            restoreSetting = (ProfilesBackupInfo) problemResolver.resolve(PROBLEM_GET_SETTING_CLOUD_BEAN, null);

        if (restoreSetting == null)
            throw new IllegalArgumentException("Cant find SettingCloudBean, can't do restore task!");
        return restoreSetting;
    }

    /**
     * Uses the same stage bands as the backup task: diff-db 0–5, diff-net 5–15, backup-db 15–95
     * and backup-net 100.
     */
    @Override
    protected void notifySubProgress(float stepProgress) {
        switch (progressStatus) {
            case 1:
                notifyProgress(0.0f);
                break;
            case SettingTaskAdapter.STATUS_ONGOING_DIFF_DB:
                notifyProgress((5.0f * stepProgress));
                break;
            case SettingTaskAdapter.STATUS_ONGOING_DIFF_NET:
                notifyProgress((5.0f + (10.0f) * stepProgress));
                break;
            case SettingTaskAdapter.STATUS_ONGOING_BACKUP_DB:
                notifyProgress((15.0f + (80f) * stepProgress));
                break;
            case SettingTaskAdapter.STATUS_ONGOING_BACKUP_NET:
                notifyProgress(100.0f);
                break;
            default:
                Log.w(TAG, "notifyStepProgress stepProgress paramter ERROR");
                break;
        }
    }

}
