package com.lenovo.leos.cloud.lcp.sync.modules.common;

/** Names a kind of task: what it does (backup, restore, sync) to which data. */
public interface TaskID {

    enum BackupTaskID implements TaskID {
        /**
         * Backup and restore cover the same six kinds; sync covers a different three.
         */
        CONTACT, SMS, CALLLOG, MMS, APP, SETTING
    }

    enum RestoreTaskID implements TaskID {
        CONTACT, SMS, CALLLOG, MMS, APP, SETTING
    }

    enum SyncTaskID implements TaskID {
        CONTACT, CALENDAR, BOOKMARK
    }
}
