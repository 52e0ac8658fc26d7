/*
 * Restores MMS messages from the cloud into the local store. The task loads the local messages and
 * asks the server for a checksum comparison. When that returns result 0, it first applies the diff
 * entries as updates to matching local messages, then downloads each server-only message, unzips
 * it and inserts it. Progress is reported through numbered steps that notifySubProgress maps onto
 * fixed percentage bands, so each setProgressStep call must come before its notifySubProgress
 * calls. selectedMmsEntities is shared by the update and add passes, and when no selection was
 * given it is filled from the cloud phone list at most once.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.MmsRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.MmsTaskAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUpdateConversations;
import com.lenovo.leos.push.PsDeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreTask extends MmsTaskAdapter {
    private static final String TAG = "MmsRestoreTask";
    /**
     * Milliseconds each mock step pauses before it checks for cancellation.
     */
    private static final int MOCK_SLEEP_TIME = 800;

    public MmsRestoreTask(Context mContext) {
        super(mContext, TaskID.RestoreTaskID.MMS);
        MmsFileUtil.setApplicationContext(mContext);
    }

    /**
     * Limits the restore to the given entities; when this is null, the cloud phone list is fetched
     * and used instead.
     */
    public MmsRestoreTask(Context mContext,
            List<RequestMmsEntity> selectedRequestMmsEntities) {
        this(mContext);
        this.selectedMmsEntities = selectedRequestMmsEntities;
    }

    /**
     * Runs the whole restore. The finally block runs even on cancel or failure: it clears the uid
     * map, starts SmsUpdateConversations only when at least one message was inserted, drives
     * progress to 100, and records the result, the time taken and the number of added plus updated
     * messages.
     */
    @Override
    public void startTaskWithSmoothProgress() throws UserCancelException,
            IOException {
        start = System.currentTimeMillis();
        if (problemResolver != null) {
            getRequestEntityFromResover();
        }
        // Local messages are loaded once here, and save and needRestore pass this list to
        // mmsDao.exists to skip messages already present.
        this.localMmsEntities = mmsDao.getMmsEntities(mContext);
        try {
            setProgressStep(1);
            notifySubProgress(1);

            ChecksumResponse checksum = startCompareMms(false);

            // Only a successful comparison (result 0) goes on to write messages.
            if (result == 0) {
                startRestoreMms(checksum);
            }
        } finally {
            if (mmsUid2Id != null) {
                mmsUid2Id.clear();
            }
            if (countOfAdd != 0) {
                mContext.startService(new Intent(mContext,
                        SmsUpdateConversations.class));
            }
            setProgressStep(Integer.MAX_VALUE);
            notifySubProgress(1);
            cost = System.currentTimeMillis() - start;
            reaperRecord("LCPMms", "MMS_RESTORE", LSFUtil.getUserName(mContext), result, cost,
                    "1", countOfAdd + countOfUpdate);
        }
    }

    /**
     * Inserts one downloaded message unless it already exists locally. The zip at the temp path is
     * extracted into a sibling directory with a trailing "1" (for example /cache/a.zip becomes
     * /cache/a.zip1), which is handed to createMms. On IOException the partial data is removed and
     * the error is rethrown, which aborts the restore. On JSONException the partial data is
     * removed and the error is only logged, so the caller continues with the next message. The MMS
     * cache directory is deleted in every case.
     */
    private void save(RequestMmsEntity rme) throws IOException {
        try {
            if (mmsDao.exists(mContext, rme, this.localMmsEntities)) {
                return;
            }
            String zipDir = rme.getTmpFilepath() + "1";
            ZipManager zipManager = new ZipManager();
            zipManager.releaseZipToFile(rme.getTmpFilepath(), zipDir);
            File mmsDirectory = new File(zipDir);
            mmsDao.createMms(mContext, rme, mmsDirectory);
            countOfAdd++;
        } catch (IOException x) {
            mmsDao.removeDamagedDataAfterException(mContext, rme);
            throw x;
        } catch (JSONException e) {
            mmsDao.removeDamagedDataAfterException(mContext, rme);
            LogUtil.e(e);
        } finally {
            MmsFileUtil.deleteMmsCacheDir();
        }
    }

    /**
     * Applies one diff entry: if the entity matches an entry by address, date and type, the local
     * message with those values is updated and counted.
     */
    private void restoreDifferentMms(RequestMmsEntity rme,
            ChecksumResponse checksum) throws JSONException {
        JSONObject requestNeedUpdate = needUpdate(rme, checksum);
        if (requestNeedUpdate != null) {
            long date = requestNeedUpdate.getLong("date");
            int type = requestNeedUpdate.getInt("type");
            String address = requestNeedUpdate.getString("address");
            mmsDao.updateMms(mContext, date, type, address);
            countOfUpdate++;
        }
    }

    /**
     * Posts the restore body for one message, receives its metadata and zip, and saves it; a
     * failed download can hand save an entity without a temp path.
     */
    private void doAddRestoreMms(MmsRestoreRequest restoreRequest) throws IOException {
        SingleMmsDownloader smd = new SingleMmsDownloader(mContext,
                restoreRequest.getRequestBody(), getHttpMachine());
        RequestMmsEntity rme = smd.revert();
        save(rme);
    }

    private void startRestoreMms(ChecksumResponse checksum)
            throws UserCancelException, IOException {
        // Having nothing to add or update counts as a successful restore.
        if (!checksum.hasSAdd() && !checksum.hasDiff()) {
            this.result = 0;
            return;
        }

        mockEncrpyt();// fake
        mockGzip();// fake

        // Progress here divides by the number of diff entries; countOfUpdate counts the selected
        // entities that matched one. Without a selection the whole cloud list is taken.
        if (checksum.hasDiff()) {
            // Step 107 maps to 30-50%; with 4 diff entries and 2 updates done, sub-progress 0.5
            // gives 40%.
            setProgressStep(107);
            int diffLength = checksum.getDiff().length();
            if (selectedMmsEntities == null) {
                selectedMmsEntities = getCloudMmsList();
            }
            for (RequestMmsEntity mms : selectedMmsEntities) {
                try {
                    notifySubProgress((float) countOfUpdate / diffLength);
                    restoreDifferentMms(mms, checksum);
                    // Cancellation is checked after each entity, so the current update always
                    // finishes first.
                    if (isCancelled()) {
                        throw new UserCancelException();
                    }
                } catch (JSONException e) {
                    LogUtil.e(e);
                    throw new IllegalStateException(
                            "Unexcepted JSONException occured", e);
                }
            }
        }
        // The add pass runs after the updates. Step 105 maps to 50-98% using countOfAdd over the
        // request count; for example, 3 of 10 inserted gives 50 + 14 = 64.
        if (checksum.hasSAdd()) {
            // Requests are built before step 105 is set, so their per-entity progress falls in the
            // 107 band (30-50%) after a diff pass, and stays at 29% otherwise.
            List<MmsRestoreRequest> restoreRequests = this.buildMmsRestoreRequests(checksum);
            setProgressStep(105);
            final int size = restoreRequests.size();
            for (MmsRestoreRequest restoreRequest : restoreRequests) {
                // Cancellation is checked before each download, not during it.
                checkCancelOperation();
                notifySubProgress((float) countOfAdd / size);
                doAddRestoreMms(restoreRequest);
            }
        }
    }

    /**
     * Returns the server-add entry that matches the entity by address, date and type, or null when
     * none matches or the message is already local. The scan is linear for each entity, so
     * building requests costs entities times entries comparisons. A malformed entry raises
     * IllegalStateException.
     */
    private JSONObject needRestore(RequestMmsEntity mms,
            ChecksumResponse checksum) {
        JSONArray serverAddMsgs = checksum.getServerAdd();
        for (int i = 0; i < serverAddMsgs.length(); i++) {
            try {
                JSONObject json = serverAddMsgs.getJSONObject(i);
                if (mms.getAddress().equals(
                        json.getString("address"))
                        && mms.getDate() == json
                                .getLong("date")
                        && mms.getType() == json.getInt("type")) {
                    if (mmsDao.exists(mContext, mms, this.localMmsEntities)) {// 本地已经存在就不返回
                        continue;
                    }
                    return json;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(
                        "Unexcepted JSONException occured", e);
            }
        }
        return null;
    }

    /**
     * Returns the first diff entry that matches by address, date and type, or null; a
     * JSONException propagates to startRestoreMms, which wraps it.
     */
    private JSONObject needUpdate(RequestMmsEntity local,
            ChecksumResponse checksum) throws JSONException {
        JSONArray updateMsgs = checksum.getDiff();
        for (int i = 0; i < updateMsgs.length(); i++) {
            JSONObject json = updateMsgs.getJSONObject(i);
            if (local.getAddress().equals(
                    json.getString("address"))
                    && local.getDate() == json.getLong("date")
                    && local.getType() == json.getInt("type")) {
                return json;
            }
        }
        return null;
    }

    /**
     * Shows step 103 (28%) and pauses. An interrupt skips the cancel check and is only logged,
     * while a cancel seen after the pause throws UserCancelException.
     */
    private void mockEncrpyt() throws UserCancelException {
        try {
            setProgressStep(103);
            notifySubProgress(1);
            Thread.sleep(MOCK_SLEEP_TIME);
            checkCancelOperation();
        } catch (InterruptedException e) {
            Log.w(TAG, "mockEncrpyt InterruptedException", e);
        }
    }

    /**
     * Same pattern as mockEncrpyt, for step 104 (29%).
     */
    private void mockGzip() throws UserCancelException {
        try {
            setProgressStep(104);
            notifySubProgress(1);
            Thread.sleep(MOCK_SLEEP_TIME);
            checkCancelOperation();
        } catch (InterruptedException e) {
            Log.w(TAG, "mockGzip InterruptedException", e);
        }
    }

    /**
     * Builds one single-message request, with the device id and a fixed did of "-1", for each
     * selected entity that needRestore accepts. c runs one ahead of i so that sub-progress reaches
     * 1.0 on the last entity; for example, 5 entities report 0.2, 0.4 and so on up to 1.0.
     */
    private List<MmsRestoreRequest> buildMmsRestoreRequests(
            ChecksumResponse checksum) throws UserCancelException, IOException {
        if (selectedMmsEntities == null) {
            selectedMmsEntities = getCloudMmsList();
        }
        final String mid = PsDeviceInfo.getDeviceId(mContext);
        final String did = "-1";
        JSONObject json = null;
        List<MmsRestoreRequest> requests = new ArrayList<MmsRestoreRequest>();
        for (int i = 0, c = 1, len = selectedMmsEntities.size(); i < len; i++, c++) {
            RequestMmsEntity backupMms = selectedMmsEntities.get(i);
            json = this.needRestore(backupMms, checksum);
            if (json != null) {
                MmsRestoreRequest rr = new MmsRestoreRequest(mid, did);
                try {
                    rr.addRestoreBody(json);
                } catch (JSONException e) {
                    throw new IllegalStateException(
                            "Unexcepted JSONException occured", e);
                }
                requests.add(rr);
                if (isCancelled()) {
                    throw new UserCancelException();
                }
            }
            notifySubProgress((float) (c) / len);
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
        return requests;
    }

    /**
     * Fetches the full cloud message list. Request failures throw IOException, while an unparsable
     * reply yields an empty list.
     */
    private List<RequestMmsEntity> getCloudMmsList() throws IOException {
        String mmsResource = "phonelist?gzip=false";
        LenovoId user = LcpConfigHub.init(mContext).getLenovoId();
        BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer(mContext), mmsResource, user,
                "sync-service.example");
        return wapperResult(getForText(roller, false));
    }

    /**
     * Parses the "data" array into entities; a JSONException partway through is logged and the
     * entities parsed so far are returned.
     */
    private List<RequestMmsEntity> wapperResult(String text) {
        List<RequestMmsEntity> entities = new ArrayList<RequestMmsEntity>();
        try {
            JSONObject json = new JSONObject(text);
            JSONArray datas = json.getJSONArray("data");
            for (int i = 0; i < datas.length(); i++) {
                RequestMmsEntity mms = new RequestMmsEntity();
                mms.parseFromPhoneList(datas.getJSONObject(i));
                entities.add(mms);
            }
        } catch (JSONException e) {
            Log.w(TAG, "wapperResult unexcepted JSONException", e);
        }
        return entities;
    }

    /**
     * Maps the current step to an overall percentage: 1 gives 0, 101 gives 0-20, 102 gives 20-27,
     * 103 gives 28, 104 gives 29, 107 gives 30-50, 105 gives 50-98 and MAX_VALUE gives 100. Any
     * other step only logs an error.
     */
    @Override
    protected void notifySubProgress(float subProgress) {
        switch (getProgressStep()) {
        case 1:
            notifyProgress(0);
            break;
        case 101:
            notifyProgress((int) (20 * subProgress));
            break;
        case 102:
            notifyProgress(20 + (int) (7 * subProgress));
            break;
        case 103:
            notifyProgress(28);
            break;
        case 104:
            notifyProgress(29);
            break;
        case 105:
            notifyProgress(50 + (int) (48 * subProgress));
            break;
        case 107:
            notifyProgress(30 + (int) (20 * subProgress));
            break;
        case Integer.MAX_VALUE:
            notifyProgress(100);
            break;
        default:
            Log.e(TAG,
                    "MmsRestoreTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
        }
    }

}
