/*
 * Uploads and downloads files in one storage bucket for the signed-in user, with each call going
 * through run. run sends onStart with a taskId, loads the addresses, signs in, runs the job, maps
 * any exception to a result code and sends onFinish. The taskId is the calling thread's id; cancel
 * marks that id and turns off its requests, and check calls between steps turn the mark into code
 * 4. Each call blocks its thread.
 */
package com.lenovo.leos.cloud.lcp.file.impl.simple;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.LCPFileAPI;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;
import com.lenovo.leos.cloud.lcp.file.pilot2.CosObject;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Files of one bucket of the object storage, sent and fetched as the signed-in user. Result codes:
 * 0 done, 1 server refused, 2 network, 3 not signed in, 4 cancelled.
 */
public final class LCPFileAPIImpl<T extends Entity<?>> implements LCPFileAPI<T> {
    /**
     * The realm used both for the service token and for the storage login.
     */
    private static final String REALM = "realm.service.example";

    private final Context context;
    private final String bucket;
    private final LenovoId lenovoId;
    /**
     * Synchronized because cancel is called from a different thread than the one running the task.
     */
    private final Set<Long> cancelled = Collections.synchronizedSet(new HashSet<Long>());

    private LCPFileAPIImpl(Context context, String bucket) {
        this.context = context;
        this.bucket = bucket;
        // getInstance builds a new instance on every call, and each instance takes its LenovoId
        // from LcpConfigHub at construction.
        this.lenovoId = LcpConfigHub.init(context).getLenovoId();
    }

    public static <T extends Entity<?>> LCPFileAPIImpl<T> getInstance(Context context, String bucket) {
        return new LCPFileAPIImpl<T>(context, bucket);
    }

    private interface Job {
        void run(PilotAPI pilot) throws Exception;
    }

    /** Signs in, runs the job and tells the listener; answers the result code. */
    private int run(ProgressListener listener, Job job) {
        long taskId = Thread.currentThread().getId();
        // Clears a cancel mark left over from an earlier task on the same thread, since the thread
        // id repeats for every call made on that thread.
        cancelled.remove(taskId);
        Bundle start = new Bundle();
        start.putLong("taskId", taskId);
        if (listener != null) {
            listener.onStart(start);
        }
        int result;
        try {
            // Checked both before and after sign-in, so a cancel that arrives during setup ends
            // the task without running the job.
            check(taskId);
            PilotUtils.loadPilotParameter(context);
            PilotAPI pilot = PilotAPI.getInstance(bucket);
            pilot.ensureLogin(REALM, lenovoId.getSt(REALM));
            check(taskId);
            job.run(pilot);
            result = 0;
        } catch (UserCancelException e) {
            result = 4;
        } catch (AuthenticationException e) {
            result = 3;
        } catch (IOException e) {
            // An IOException while the task is marked cancelled counts as 4; otherwise it counts
            // as 2, a network failure.
            result = cancelled.contains(taskId) ? 4 : 2;
        } catch (Exception e) {
            // Any other failure, such as the IllegalStateException thrown for an unwritten object,
            // becomes 1.
            LogUtil.w(e);
            result = 1;
        } finally {
            // Clears the cancel mark and turns requests back on for this thread id, so the next
            // task on this thread starts clean.
            cancelled.remove(taskId);
            HttpRequestMachine.turnOnRequest(taskId);
        }
        if (listener != null) {
            Bundle finish = new Bundle();
            finish.putInt("result", result);
            listener.onFinish(finish);
        }
        return result;
    }

    private void check(long taskId) throws UserCancelException {
        if (cancelled.contains(taskId)) {
            throw new UserCancelException();
        }
    }

    @Override
    public int upload(final ProgressListener listener, final List<T> entities) {
        return run(listener, new Job() {
            @Override
            public void run(PilotAPI pilot) throws Exception {
                for (int i = 0; i < entities.size(); i++) {
                    // Checked before each file, so a cancel stops between files; files sent
                    // earlier are not undone here.
                    check(Thread.currentThread().getId());
                    CosObject object = pilot.upload(entities.get(i).getInputPipe(), null);
                    if (!object.isWritten()) {
                        throw new IllegalStateException("not written: " + object.getKey());
                    }
                    if (listener != null) {
                        // Progress counts files, not bytes: with 3 entities the listener hears
                        // 1/3, 2/3, then 3/3.
                        listener.onProgress(i + 1, entities.size(), null);
                    }
                }
            }
        });
    }

    @Override
    public int upload(ProgressListener listener, T entity) {
        // A single entity goes through as a one-item list, so it gets the same sign-in, cancel and
        // result handling.
        return upload(listener, Collections.singletonList(entity));
    }

    @Override
    public void cancel(long taskId) {
        cancelled.add(taskId);
        HttpRequestMachine.turnOffRequest(taskId);
    }

    @Override
    public BatchResult batchUpload(ProgressListener listener, final List<T> entities) {
        final List<BatchResult.ResultObject> stored = new ArrayList<BatchResult.ResultObject>();
        int result = run(listener, new Job() {
            @Override
            public void run(PilotAPI pilot) throws Exception {
                List<InputPipe> pipes = new ArrayList<InputPipe>();
                for (T entity : entities) {
                    pipes.add(entity.getInputPipe());
                }
                List<CosObject> objects = pilot.batchUpload(pipes);
                // Results are paired with entities by index, and only written objects are
                // recorded, so the list can be shorter than entities while the job still ends as
                // 0.
                for (int i = 0; i < objects.size() && i < entities.size(); i++) {
                    if (objects.get(i).isWritten()) {
                        stored.add(new BatchResult.ResultObject(entities.get(i).getName(), objects.get(i).getKey(),
                                pipes.get(i).contentLength()));
                    }
                }
            }
        });
        // The list is empty when the failure came from pilot.batchUpload or from an earlier step.
        return new BatchResult(result, stored);
    }

    @Override
    public int batchDownload(final List<String> identifiers, final ProgressListener listener,
            final BatchResult.BatchDownloadVisitor visitor) {
        return run(listener, new Job() {
            @Override
            public void run(PilotAPI pilot) throws Exception {
                // The listener and the visitor go straight to the pilot, so download progress and
                // content come from it, not from run.
                pilot.batchDownload(identifiers, listener, visitor);
            }
        });
    }
}
