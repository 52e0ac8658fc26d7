package com.lenovo.leos.cloud.lcp.common;

import android.os.Bundle;

/** Receives the steps of a long operation; answering false asks the operation to stop. */
public interface StepProgressListener {
    /**
     * Returning true lets the operation continue; data may carry the step's details.
     */
    boolean onStepProgress(int current, int total, Bundle data);
}
