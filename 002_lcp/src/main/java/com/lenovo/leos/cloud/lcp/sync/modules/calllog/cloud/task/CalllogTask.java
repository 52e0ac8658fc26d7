/*
 * Shared base for call log cloud tasks, running a checksum comparison before the subclass's own
 * work. startTask records the start time, builds a per-month summary of local records, posts it to
 * the checksum endpoint and, only if the result stays 0, passes the response to
 * onStartCalllogTask. While summarising, it removes consecutive duplicate records and fills uid2id
 * with each uid's local id, which subclasses read later. notifyProgress converts each step's 0..1
 * fraction into an overall percentage, and reaperRecord sends the outcome to the tracking service.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackServiceImpl;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalllogTask extends CloudTask {
    protected CalllogDao calllogDao;
    protected int countOfAdd = 0;
    protected int countOfUpdate = 0;
    protected List<String> blackList;
    protected long start;
    protected long cost;
    /**
     * Filled from local records during the checksum pass, keyed by uid with the local id as a
     * string; subclasses read it and add new entries.
     */
    protected Map<String, String> uid2id = new HashMap<String, String>();

    /**
     * These values double as progress steps and are the cases notifyProgress switches on.
     */
    public static final int STATUS_CALLLOG_NORMAL = 50;
    public static final int STATUS_CALLLOG_DIFF_DB = 51;
    public static final int STATUS_CALLLOG_DIFF_NET = 52;

    public static final int STATUS_CALLLOG_TASK_ENCRPYT = 53;
    public static final int STATUS_CALLLOG_TASK_GZIP = 54;
    public static final int STATUS_CALLLOG_TASK_DB = 55;

    public static final int STATUS_CALLLOG_TASK_NET = 56;

    public CalllogTask(TaskID taskId, Context context) {
        super(taskId, context);
        calllogDao = new CalllogDaoImpl();
    }

    @Override
    protected void startTask() throws UserCancelException, IOException {
        // Step 1 makes any progress report in this phase show 0%.
        setProgressStep(1);
        start = System.currentTimeMillis();
        try {
            CalllogChecksumResponse checksum = startCompareCalllog();
            // result is the inherited status; a failed checksum sets it to -2, so the subclass
            // step is skipped.
            if (result == 0) {
                onStartCalllogTask(checksum);
            }
        } finally {
            // Runs even on cancellation or IOException, moving to the step that notifyProgress
            // maps to 100%.
            setProgressStep(Integer.MAX_VALUE);
        }
    }

    protected abstract void onStartCalllogTask(CalllogChecksumResponse checksum) throws UserCancelException, IOException;

    protected CalllogChecksumResponse startCompareCalllog() throws UserCancelException, IOException {
        CalllogChecksumResponse checksumResponse = doCallogCompare();

        // Only a non-zero result is treated as failure here; the response is returned either way.
        if (checksumResponse.getResult() != 0) {
            result = -2;
        }
        return checksumResponse;
    }

    protected CalllogChecksumResponse doCallogCompare() throws IOException, UserCancelException {
        setProgressStep(STATUS_CALLLOG_DIFF_DB);
        CalllogChecksumRequest requestBody = buildGroupCheckSumRequest(mContext);
        String calllogUrl = "callhistory/api/v2/checksum?gzip=true";
        LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
        BizURIRoller roller = new BizURIRoller(
                LDSUtil.getCalllogServer(mContext), calllogUrl, lenovoId, "sms.cloud.example");

        setProgressStep(STATUS_CALLLOG_DIFF_NET);
        // The local summary is posted with the gzip flag, and the reply text is parsed into the
        // checksum response.
        String json = postForText(roller, requestBody.toBytes(), true);
        return new CalllogChecksumResponse(json);
    }

    protected CalllogChecksumRequest buildGroupCheckSumRequest(Context context)
            throws UserCancelException {
        String deviceId = LSFUtil.getDeviceId(mContext);
        final CalllogChecksumRequest requestBody = new CalllogChecksumRequest(deviceId);
        // The visitor keeps state across calls: records are grouped by yyyyMM month, and each
        // group is flushed into the request when the month changes or the last record is reached.
        calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {
            List<Calllog> calllogList = new ArrayList<Calllog>();
            String lastMonth = null;
            String curMonth = null;
            String lastCalllogUid = null;
            String curCalllogUid = null;

            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

            @Override
            public boolean onVisit(Calllog calllog, int cur, int total) {
                CalllogTask.this.notifyProgress(1.0f * (cur + 1) / total);
                curCalllogUid = calllog.uid();
                // A record whose uid equals the one directly before it is deleted locally and left
                // out of the summary; only adjacent repeats are caught.
                if (lastCalllogUid != null && lastCalllogUid.equals(curCalllogUid)) {
                    CalllogTask.this.calllogDao.delCalllog(context,calllog.id);
                } else {
                    CalllogTask.this.uid2id.put(calllog.uid(), String.valueOf(calllog.id));
                    curMonth = df.format(new Date(calllog.date));
                    // lastMonth still holds the previous month here, so the flushed group is
                    // labelled with its own month before the list restarts with this record.
                    if (lastMonth != null && !lastMonth.equals(curMonth)) {
                        buildRequest();
                        calllogList.clear();
                        calllogList.add(calllog);
                    } else {
                        calllogList.add(calllog);
                    }
                    lastMonth = curMonth;
                    lastCalllogUid = calllog.uid();
                }
                // The final flush runs on the last index even if that record was a deleted
                // duplicate, provided the list is not empty.
                checkbuildRequest(cur,total);
                // Returning false stops the traversal once the task is cancelled, and the
                // cancellation is thrown after traverseAllCalllog returns.
                return !CalllogTask.this.isCancelled();
            }

            private void checkbuildRequest(int cur,int total){
                if (cur == total - 1 && calllogList.size() > 0){
                    buildRequest();
                }
            }

            private void buildRequest() {
                // After sorting, consecutive records with the same number form one entry holding
                // the count and the sum of their dates. For example, numbers A, A, B with dates
                // 10, 20, 30 give A with 2 and 30, and B with 1 and 30.
                Collections.sort(calllogList, new Calllog.CalllogComparator());
                String lastAddr = null;
                int count = 0;
                long timesum = 0;
                int len = calllogList.size();
                for (int i = 0; i < len; i++) {
                    Calllog calllog = calllogList.get(i);
                    String curAddr = calllog.number;
                    if (lastAddr != null && !lastAddr.equals(curAddr)) {
                        requestBody.addMonthData(lastMonth, lastAddr, count, timesum, null);
                        count = 1;
                        timesum = calllog.date;
                    } else {
                        count++;
                        timesum += calllog.date;
                    }
                    lastAddr = curAddr;
                }
                // The last run of numbers is written here because the loop only writes a run when
                // the number changes.
                if (count > 0)
                    requestBody.addMonthData(lastMonth, lastAddr, count, timesum, null);
            }
        }, "date");

        if (isCancelled()) {
            throw new UserCancelException();
        }
        return requestBody;
    }

    @Override
    protected void notifyProgress(float current) {
        // Each case places the fraction inside a fixed band of the overall percentage, truncating
        // to a whole number; for example, DIFF_DB with 0.5 gives (int) 7.5 = 7%.
        switch (getProgressStep()) {
            case 1:
                super.notifyProgress(0f);
                break;
            case CalllogTask.STATUS_CALLLOG_DIFF_DB:
                //[0,1)*15%
                super.notifyProgress((int) (15f * current));
                break;
            case CalllogTask.STATUS_CALLLOG_DIFF_NET:
                //[0,1)*5%+15%
                super.notifyProgress(15 + (int) (5 * current));
                break;
            case CalllogTask.STATUS_CALLLOG_TASK_ENCRPYT:
                //加密和gzip压缩快速进行，均算成进度1%
                super.notifyProgress(21f);
                break;
            case CalllogTask.STATUS_CALLLOG_TASK_GZIP:
                //加密和gzip压缩快速进行，均算成进度1%
                super.notifyProgress(22f);
                break;
            case CalllogTask.STATUS_CALLLOG_TASK_DB:
                //[0,1)*1%+23%
                super.notifyProgress(23 + (int) (1 * current));
                break;
            case CalllogTask.STATUS_CALLLOG_TASK_NET:
                //[0,1)*75%+22%+2%（加密和gzip压缩）
                super.notifyProgress(24 + (int) (75 * current));
                break;
            case Integer.MAX_VALUE:
                super.notifyProgress(100f);
                break;
            // Any other step passes the value through unchanged.
            default:
                super.notifyProgress(current);
        }
    }


    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        bundle.putInt("add_num", countOfAdd);
        bundle.putInt("update_num", countOfUpdate);
        return bundle;
    }

    @Override
    protected void reaperRecord(String category, String action, String userName, int result,
                                long cost, String operateType, int changeNum) {
        ParamMap params = new ParamMap();
        params.put(1, "userName", userName);
        params.put(2, "calllogNum", String.valueOf(changeNum));
        params.put(5, "APPTOKEN", "YOUR_APP_TOKEN");
        // cost in milliseconds is narrowed to int for the event value; the result code is sent as
        // text.
        TrackServiceImpl.getInstance().trackEvent(category, action, String
                .valueOf(result), Long.valueOf(cost).intValue(), params);
    }
}
