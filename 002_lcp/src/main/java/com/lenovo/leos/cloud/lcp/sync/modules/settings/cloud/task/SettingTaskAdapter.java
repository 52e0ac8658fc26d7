/*
 * Base for the settings backup and restore tasks. It holds the current progress stage, the timing
 * fields and a SettingDao, and leaves the mapping of per-stage fractions to overall progress to
 * subclasses. setProgressStatus closes the old stage and opens the new one, and reaperRecord sends
 * one tracking event per run.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.SettingDao;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.impl.SettingDaoImpl;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

public abstract class SettingTaskAdapter extends CloudTask {
    /**
     * Stage codes for progressStatus; the subclasses also use 1 for the initial stage and
     * Integer.MAX_VALUE once finished.
     */
    public static final int STATUS_ONGOING = 100;
    public static final int STATUS_ONGOING_DIFF_DB = 101;
    public static final int STATUS_ONGOING_DIFF_NET = 102;
    public static final int STATUS_ONGOING_BACKUP_DB = 103;
    public static final int STATUS_ONGOING_BACKUP_NET = 104;
    protected int progressStatus;
    protected SettingDao settingDao;
    protected long start;
    protected long cost;

    public SettingTaskAdapter(TaskID taskId, Context context) {
        super(taskId, context);
        this.settingDao = new SettingDaoImpl(context);
    }

    protected abstract void notifySubProgress(float stepProgress);

    protected void setProgressStatus(int status) {
        // Reporting 1.0 under the old stage before switching makes each stage end at its full
        // share: leaving diff-db reports 5, and diff-net then starts at 5.
        notifySubProgress(1.0f);
        progressStatus = status;
        notifySubProgress(0.0f);

    }

    @Override
    protected void reaperRecord(String category, String action, String userName, int result, long cost, String operateType, int changeNum) {
        ParamMap params = new ParamMap();
        params.put(1, "userName", userName);
        params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
        // The result becomes the event's label text, and cost, in milliseconds, is narrowed to int
        // before it is passed.
        TrackServiceImpl.getInstance().trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue(), params);
    }
}
