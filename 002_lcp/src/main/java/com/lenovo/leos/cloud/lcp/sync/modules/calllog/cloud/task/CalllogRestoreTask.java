/*
 * Restores call log records from the cloud into the phone's local call log. The inherited checksum
 * pass supplies a response describing server-side additions and differences. doRestoreRequest
 * turns that response into a revert request, posts it and parses the reply. save then writes each
 * returned record, updating it when the checksum pass already mapped its uid to a local id and
 * inserting it otherwise. Progress steps advance ENCRPYT, GZIP, DB, NET in that order so the base
 * class can place each fraction in the overall percentage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class CalllogRestoreTask extends CalllogTask {
    public CalllogRestoreTask(Context context) {
        super(TaskID.RestoreTaskID.CALLLOG, context);
    }

    @Override
    protected void onStartCalllogTask(CalllogChecksumResponse checksum) throws UserCancelException, IOException {
        // A null response means there was nothing to restore. result is already 0, so the method
        // returns without saving and without a tracking event.
        CalllogRestoreResponse restoreResponse = doRestoreRequest(checksum);
        if (restoreResponse == null)
        	return ;
        // A non-zero server result marks the task failed with -2, which also keeps save below from
        // running.
        if (restoreResponse.getResult() != 0) {
            result = -2;
        }
        if (result == 0 && restoreResponse.getResult() == 0) {
            setProgressStep(STATUS_CALLLOG_TASK_NET);
            save(restoreResponse);
        }
        // cost counts from the start time set in startTask, and the tracking event reports added
        // plus updated records.
        cost = System.currentTimeMillis() - start;
		reaperRecord("LCPCalllog", "CALLLOG_RESTORE",
				LSFUtil.getUserName(mContext), result, cost, "1", countOfAdd + countOfUpdate);
    }

    /**
     * Walks the returned records, decides per uid between insert and update using uid2id, and
     * counts each outcome. It checks for cancellation before every record.
     */
    private void save(CalllogRestoreResponse restoreResponse)
            throws UserCancelException {
        List<Calllog> calllogAllLocal = restoreResponse
                .getAllCalllog();
        int cur = 0;
        int total = calllogAllLocal.size();
        // The counters are reset so that only this run's outcome is reported by getParams and the
        // tracking event.
        countOfAdd = 0;
        countOfUpdate = 0;
        for (Calllog calllog : calllogAllLocal) {
            if (isCancelled()) {
                throw new UserCancelException();
            }
            try {
                // Any type outside 1..3 is forced to 1 before it is written.
                if (calllog.type > 3 || calllog.type < 1){
                    calllog.type = 1;
                }
                // Under the NET step this maps into 24..99%; for example, with 4 records and cur 1
                // the fraction is 0.5, giving 24 + 37 = 61%.
                notifyProgress(1.0f * (cur + 1) / total);
                if (uid2id.get(calllog.uid()) == null) {
                    String value = calllogDao.createCalllog(mContext, calllog);
                    // An empty id means the insert did not yield a row, so the record is neither
                    // counted nor mapped, and cur does not advance.
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                    // Recording the new id means a later record with the same uid in this response
                    // is treated as an update.
                    uid2id.put(calllog.uid(), value);
                    countOfAdd++;
                } else {
                    // uid2id stores ids as strings; a non-numeric value throws here and is handled
                    // by the catch below.
                    calllog.id = Integer.valueOf(uid2id.get(calllog.uid()));
                    calllogDao.updateCalllog(mContext, calllog);
                    countOfUpdate++;
                }
                cur++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        // These keys are added alongside add_num and update_num, which the superclass puts with
        // the same counts.
        params.putInt("countOfAdd", countOfAdd);
        params.putInt("countOfUpdate", countOfUpdate);
        return params;
    }

    private CalllogRestoreRequest buildRestoreRequest (CalllogChecksumResponse checksum)
            throws UserCancelException {
        String deviceId = LSFUtil.getDeviceId(mContext);
        CalllogRestoreRequest requestBody = new CalllogRestoreRequest(deviceId);
        // The step is still GZIP at this point, so both progress calls map to a fixed 22%.
        notifyProgress(0.5F);
        buildSmsRestoreRequest(requestBody, checksum);
        notifyProgress(1.0F);
        return requestBody;
    }

    private CalllogRestoreResponse doRestoreRequest(CalllogChecksumResponse checksum)
            throws UserCancelException, IOException {
        //没有信息需要拉取或合并时直接返回
        if (!checksum.hasSAdd() && ! checksum.hasDiff()){
            result = 0;
            return null;
        }
        // Only advances the step to ENCRPYT and pauses; the following call therefore reports 21%.
        mockEncrpyt();
        notifyProgress(1.0F);
        String calllogUrl = "callhistory/api/v2/revert?gzip=true";
        LenovoId lenovoId = LcpConfigHub.init(mContext).getLenovoId();
        BizURIRoller roller = new BizURIRoller(
                LDSUtil.getCalllogServer(mContext), calllogUrl, lenovoId, "sms.cloud.example");
        // Same as above for the GZIP step, which reports 22%.
        mockGzip();
        notifyProgress(1.0F);
        CalllogRestoreRequest requestBody = buildRestoreRequest(checksum);
        // Even when the checksum flagged changes, an empty request body ends the task as
        // successful without a network call.
        if (!requestBody.hasRestoreData()){
            result = 0;
            return null;
        }
        // The step switches to DB before the post so that progress during the upload maps to
        // 23..24%.
        setProgressStep(STATUS_CALLLOG_TASK_DB);
        String json = postForText(roller, requestBody.toBytes(), true);
        return new CalllogRestoreResponse(json);
    }

    private void mockEncrpyt() {
        setProgressStep(STATUS_CALLLOG_TASK_ENCRPYT);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void mockGzip() {
        setProgressStep(STATUS_CALLLOG_TASK_GZIP);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void buildSmsRestoreRequest(CalllogRestoreRequest request,CalllogChecksumResponse checksum)
            throws UserCancelException {
        if (isCancelled()) {
            throw new UserCancelException();
        }
        try {
            // Server-side additions are appended before differences, in one request body.
            request.addRestoreBody(checksum.getSAdd());
            request.addRestoreBody(checksum.getDiff());
        } catch (JSONException e) {
            // A JSON failure while building the body is rethrown unchecked rather than as
            // IOException.
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
}
