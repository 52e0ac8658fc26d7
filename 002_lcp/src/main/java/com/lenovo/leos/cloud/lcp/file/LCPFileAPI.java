package com.lenovo.leos.cloud.lcp.file;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.BatchResult;

import java.util.List;

/**
 * Sends files to the cloud. The upload methods answer a result code (0 done); the listener's
 * onStart bundle carries the "taskId" that cancel takes.
 */
public interface LCPFileAPI<T extends Entity<?>> {
    int upload(ProgressListener listener, List<T> entities);

    int upload(ProgressListener listener, T entity);

    /**
     * The id is the "taskId" from the onStart bundle of the task to stop.
     */
    void cancel(long taskId);

    /**
     * The result lists the files that were stored, whatever the result code.
     */
    BatchResult batchUpload(ProgressListener listener, List<T> entities);

    /**
     * The visitor receives each downloaded object's key and bytes.
     */
    int batchDownload(List<String> identifiers, ProgressListener listener, BatchResult.BatchDownloadVisitor visitor);
}
