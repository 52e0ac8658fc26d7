package com.lenovo.leos.cloud.lcp.common;

import android.os.Bundle;

/**
 * Receives a task's start, progress and finish; the bundles carry the task's state (result,
 * progressstate, ...) and may be null.
 */
public interface ProgressListener {
    void onStart(Bundle params);

    void onProgress(long current, long total, Bundle params);

    /**
     * Progress of a part within the overall progress reported by onProgress.
     */
    void onSubProgress(long current, long total, Bundle params);

    void onFinish(Bundle params);
}
