/*
 * Runs the group part of a restore through GroupV2SyncCloudPerformer unchanged. The server's
 * memberships come down and nothing goes up. The two checksum answers keep their order: contact
 * first, then group.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

/**
 * Restore of group memberships, cloud to phone, as in "cloud wins".
 */
public class GroupRestorePerformer extends GroupV2SyncCloudPerformer {

    public GroupRestorePerformer(Context context, StepProgressListener stepListener,
                                 SyncChecksumResponse contactChecksumResponse,
                                 SyncChecksumResponse groupChecksumResponse) {
        super(context, stepListener, contactChecksumResponse, groupChecksumResponse);
    }
}
