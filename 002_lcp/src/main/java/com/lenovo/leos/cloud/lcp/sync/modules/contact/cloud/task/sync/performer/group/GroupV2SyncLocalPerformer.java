/*
 * Replaces the sub-task with a backup alone and widens it to the contacts whose groups the server
 * changed or added. The count and the request are both enlarged from the same two lists, so
 * progress totals match what is sent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

import java.io.IOException;

import org.json.JSONArray;

/**
 * "Local wins" for group memberships: only a backup runs, and it also sends the phone's titles of
 * the contacts whose groups changed or appeared on the server.
 */
public class GroupV2SyncLocalPerformer extends GroupV2SyncPerformer {

    public GroupV2SyncLocalPerformer(Context context, StepProgressListener stepListener,
                                     SyncChecksumResponse contactChecksumResponse,
                                     SyncChecksumResponse groupChecksumResponse) {
        super(context, stepListener, contactChecksumResponse, groupChecksumResponse);
    }

    @Override
    protected void startSubTask() throws IOException, BusinessException {
        // No restore follows, so nothing from the server is written to the phone.
        doBackup();
    }

    @Override
    protected int getBackupCount() {
        // Example: a base count of 3, with 2 server-changed and 1 server-added entries, gives 6.
        return super.getBackupCount() + groupChecksumResponse.getGroupSDiff().size()
                + groupChecksumResponse.getGroupSAdd().size();
    }

    @Override
    protected void buildSubBackupRequest(JSONArray allBackupGroups) {
        // Both lists go into the same array the superclass builds, server-changed entries before
        // server-added ones.
        appendSids2Json(groupChecksumResponse.getGroupSDiff(), allBackupGroups);
        appendSids2Json(groupChecksumResponse.getGroupSAdd(), allBackupGroups);
    }
}
