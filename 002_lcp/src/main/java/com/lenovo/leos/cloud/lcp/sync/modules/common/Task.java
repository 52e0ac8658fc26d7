package com.lenovo.leos.cloud.lcp.sync.modules.common;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;

/** A backup, restore or sync job: started once, tells its listener how it goes. */
public interface Task {
    void start();

    void cancel();

    /**
     * SyncStep polls this before each POST, so a cancel takes effect between requests.
     */
    boolean isCancelled();

    int getResult();

    void setResult(int result);

    Bundle getParams();

    TaskID getTaskId();

    void setProgressListener(ProgressListener listener);

    void setProblemResolver(ProblemResolver resolver);
}
