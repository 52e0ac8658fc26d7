package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

/**
 * One app of a backup check answer: its package, its cloud state and, for backed-up data, the
 * data backup time (yyyy-MM-dd HH:mm:ss).
 */
public class BackupStatus {

    private final String packageName;
    private final Status status;
    private final String dbt;

    public BackupStatus(String packageName, Status status) {
        // For apps without backed-up data; dbt stays null.
        this(packageName, status, null);
    }

    public BackupStatus(String packageName, Status status, String dbt) {
        this.packageName = packageName;
        this.status = status;
        this.dbt = dbt;
    }

    public Status getStatus() {
        return status;
    }
}
