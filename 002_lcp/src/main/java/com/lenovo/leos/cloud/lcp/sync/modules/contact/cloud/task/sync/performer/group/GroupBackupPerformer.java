/*
 * Runs the group part of a backup through GroupV2SyncLocalPerformer unchanged. The phone's
 * memberships go up and nothing comes down. The contact checksum answer comes first and the group
 * answer second, matching the superclass order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;

/**
 * Backup of group memberships, phone to cloud, as in "local wins".
 */
public class GroupBackupPerformer extends GroupV2SyncLocalPerformer {

    public GroupBackupPerformer(Context context, StepProgressListener stepListener,
                                SyncChecksumResponse contactChecksumResponse,
                                SyncChecksumResponse groupChecksumResponse) {
        super(context, stepListener, contactChecksumResponse, groupChecksumResponse);
    }
}
