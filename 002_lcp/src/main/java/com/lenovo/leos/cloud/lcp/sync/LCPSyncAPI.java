package com.lenovo.leos.cloud.lcp.sync;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;

/**
 * Starts the SDK's tasks by id. Each runs on its own thread and reports to the listener set for
 * its id; the resolver set for its id answers its questions.
 */
public interface LCPSyncAPI {
    /**
     * A null listener clears the one for that id; the cloud implementation reads it when a task
     * starts.
     */
    void setProgressListenter(TaskID taskId, ProgressListener listener);

    void setProblemResolver(TaskID taskId, ProblemResolver resolver);

    /**
     * Returns once the task's thread is started; fails when no task exists for the id or one of
     * that id is still running.
     */
    void backup(BackupTaskID taskId) throws UnSupportedTaskTypeException, DuplicateTaskException;

    void sync(SyncTaskID taskId) throws UnSupportedTaskTypeException, DuplicateTaskException;
}
