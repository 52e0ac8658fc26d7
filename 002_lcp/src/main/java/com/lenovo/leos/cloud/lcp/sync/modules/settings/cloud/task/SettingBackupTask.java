/*
 * Backs up device settings to the cloud as a zip package plus a JSON metadata block. startTask
 * creates the package writer and SettingService, and has the service collect every setting key
 * into JSON while it writes the package. The package file and the JSON are then wrapped in a
 * FileEntity and uploaded through ProfilesFileAPIImpl, and the upload's answer is mapped into the
 * task's result code. Progress moves through the stages inherited from SettingTaskAdapter. The
 * finally block closes and deletes the package and logs the run, even when an exception is thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.service.SettingService;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class SettingBackupTask extends SettingTaskAdapter {
    private static final String TAG = "SettingBackupTask";
    private SettingService service;
    private SettingPackageFileWriter writer;

    public SettingBackupTask(Context context) {
        super(TaskID.BackupTaskID.SETTING, context);
    }

    @Override
    public void startTask() throws UserCancelException, IOException {
        start = System.currentTimeMillis();
        // Writer and service are created per run, before the try block, because
        // buildSettingUploadEntity and the finally block both rely on the writer.
        writer = new SettingPackageFileWriter(mContext);
        service = new SettingService(mContext);
        setProgressStatus(1);
        try {
            setProgressStatus(STATUS_ONGOING_DIFF_DB);
            FileEntity<ProfilesMetaInfo> settingUploadEntity = buildSettingUploadEntity();

            setProgressStatus(STATUS_ONGOING_DIFF_NET);
            ProfilesFileAPIImpl<Entity<ProfilesMetaInfo>> appConfigApi = ProfilesFileAPIImpl
                    .getInstance(mContext);
            setProgressStatus(STATUS_ONGOING_BACKUP_DB);
            result = appConfigApi.upload(uploadListener, settingUploadEntity);
            // The upload answers 1 server, 2 network, 3 sign-in, 4 cancelled: told here in CloudTask's codes.
            result = isCancelled() ? 1 : result == 1 ? 500 : result == 2 ? 3 : result == 3 ? 4 : result == 4 ? 1 : result;
            // Example: an upload answer of 2 becomes 3, and any answer given while cancelled
            // becomes 1; values outside 1–4, such as 0, pass through unchanged.
            Log.d("####", "upload result:" + result);
            setProgressStatus(STATUS_ONGOING_BACKUP_NET);
        } finally {
            // Runs even when building or uploading throws, so the temporary package does not
            // outlive the task; cost is measured from the start set at the top of startTask.
            writer.close();
            writer.removePackageFile();
            cost = System.currentTimeMillis() - start;
            reaperRecord("LCPSetting", "SETTING_BACKUP", getUserName(mContext), result, cost, "0", 0);
        }
        // Only result 0 or 110 drives progress to its final stage; any other result leaves it
        // where it stopped.
        if (result == 0 || result == 110) {
            setProgressStatus(Integer.MAX_VALUE);
        }
    }

    private FileEntity<ProfilesMetaInfo> buildSettingUploadEntity()
            throws IOException {

        ProfilesMetaInfo meta = new ProfilesMetaInfo(
                "settingAppConfig");
        // The service fills the package through the writer and returns the settings JSON; closing
        // the writer next finishes the file whose path is then wrapped for upload.
        JSONObject json = service.buildAllSettingKey(writer);
        writer.close();
        // Progress is still in the diff-db stage here, so 0.5 reports 2.5 percent (5 × 0.5).
        notifySubProgress(0.5f);
        meta.set("data", json);
        File file = new File(writer.getPackageFilePath());
        return new FileEntity<ProfilesMetaInfo>(file, meta,
                "application/zip");
    }

    /**
     * Only sub-progress is forwarded, and it arrives during the backup-db stage: half the bytes
     * sent reports 15 + 80 × 0.5 = 55 percent.
     */
    private ProgressListener uploadListener = new ProgressListener() {
        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
            notifySubProgress((float) current / total);
        }

        @Override
        public void onFinish(Bundle bundle) {
        }
    };

    /**
     * Maps a 0–1 fraction of the current stage onto 0–100. Diff-db spans 0–5, diff-net 5–15 and
     * backup-db 15–95, while backup-net jumps to 100; any other status only logs.
     */
    @Override
    protected void notifySubProgress(float stepProgress) {
        // compute total progress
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
