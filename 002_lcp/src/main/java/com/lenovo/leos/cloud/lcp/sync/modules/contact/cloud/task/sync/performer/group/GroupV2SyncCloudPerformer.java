package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;

import org.json.JSONArray;

/**
 * "Cloud wins" for group memberships: only a restore runs, and it also fetches the server's titles
 * of the contacts whose groups changed on the phone.
 */
public class GroupV2SyncCloudPerformer extends GroupV2SyncPerformer {

    public GroupV2SyncCloudPerformer(Context context, StepProgressListener stepListener,
                                     SyncChecksumResponse contactChecksumResponse,
                                     SyncChecksumResponse groupChecksumResponse) {
        super(context, stepListener, contactChecksumResponse, groupChecksumResponse);
    }

    @Override
    protected void startSubTask() throws IOException, BusinessException {
        // Only the restore runs, so nothing of the phone's groups is uploaded.
        doRestore();
    }

    @Override
    protected void buildSubRestoreRequest(JSONArray allRestoreGroups) {
        // Groups changed on the phone are fetched too, so the server's titles overwrite the
        // phone's edits.
        appendRestoreSids2Json(groupChecksumResponse.getGroupCDiff(), allRestoreGroups);
    }
}
