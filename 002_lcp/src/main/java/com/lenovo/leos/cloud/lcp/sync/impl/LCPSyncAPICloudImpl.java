/*
 * Runs the SDK's cloud tasks. A static table maps each supported id to a factory. run looks up the
 * factory, claims the id in the running map and builds the task. It then gives the task the
 * resolver and a wrapper around the listener registered for that id, and starts it on a new thread
 * named after the id. The id is freed when the task reports its finish or when start returns or
 * throws, whichever comes first. Listeners and resolvers sit in concurrent maps and are read once,
 * at start.
 */
package com.lenovo.leos.cloud.lcp.sync.impl;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppDataBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.BookmarkSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.ContactBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.SmsDistributedController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cloud tasks by id: one line per id in FACTORIES. */
public final class LCPSyncAPICloudImpl implements LCPSyncAPI {

    /** Makes the task of an id. */
    interface TaskFactory {
        Task create(Context context);
    }

    /**
     * Filled once in the static block and afterwards only read, so one plain HashMap serves every
     * instance and thread.
     */
    private static final Map<TaskID, TaskFactory> FACTORIES = new HashMap<TaskID, TaskFactory>();

    static {
        // one line per id
        FACTORIES.put(BackupTaskID.SETTING, SettingBackupTask::new);
        FACTORIES.put(SyncTaskID.BOOKMARK, BookmarkSyncTask::new);
        FACTORIES.put(BackupTaskID.APP, AppDataBackupTask::new);
        // These tasks also take the id in their constructor, so a lambda is used instead of a
        // constructor reference.
        FACTORIES.put(BackupTaskID.SMS, context -> new SmsDistributedController(context, BackupTaskID.SMS));
        FACTORIES.put(BackupTaskID.CALLLOG, CalllogBackupTask::new);
        FACTORIES.put(SyncTaskID.CALENDAR, context -> new CalendarBackupTask(SyncTaskID.CALENDAR, context));
        FACTORIES.put(BackupTaskID.CONTACT, ContactBackupTask::new);
        FACTORIES.put(SyncTaskID.CONTACT, ContactSyncTask::new);
    }

    /**
     * Replaced by getInstance whenever the application context differs; read and written only
     * under getInstance's class lock.
     */
    private static LCPSyncAPICloudImpl instance;

    private final Context context;
    private final Map<TaskID, ProgressListener> listeners = new ConcurrentHashMap<TaskID, ProgressListener>();
    private final Map<TaskID, ProblemResolver> resolvers = new ConcurrentHashMap<TaskID, ProblemResolver>();
    /**
     * Ids whose task is running; a plain map, so every access holds the map's own lock.
     */
    private final Map<TaskID, Task> running = new HashMap<TaskID, Task>();

    private LCPSyncAPICloudImpl(Context context) {
        // Keeps the application context when there is one, so a short-lived context passed in is
        // not held.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /** One per application: a new application context (as each Robolectric test has) gets its own. */
    public static synchronized LCPSyncAPI getInstance(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Compared by identity. The same application context reuses the instance with its
        // listeners, resolvers and running tasks, while a different one gets a fresh, empty
        // instance.
        if (instance == null || instance.context != app) {
            instance = new LCPSyncAPICloudImpl(context);
        }
        return instance;
    }

    @Override
    public void setProgressListenter(TaskID taskId, ProgressListener listener) {
        // A null listener removes the entry; ConcurrentHashMap rejects null values.
        if (listener == null) {
            listeners.remove(taskId);
        } else {
            listeners.put(taskId, listener);
        }
    }

    @Override
    public void setProblemResolver(TaskID taskId, ProblemResolver resolver) {
        if (resolver == null) {
            resolvers.remove(taskId);
        } else {
            resolvers.put(taskId, resolver);
        }
    }

    @Override
    public void backup(BackupTaskID taskId) throws UnSupportedTaskTypeException, DuplicateTaskException {
        run(taskId);
    }

    @Override
    public void sync(SyncTaskID taskId) throws UnSupportedTaskTypeException, DuplicateTaskException {
        run(taskId);
    }

    private void run(final TaskID taskId) throws UnSupportedTaskTypeException, DuplicateTaskException {
        TaskFactory factory = FACTORIES.get(taskId);
        // Unsupported ids fail before the id is claimed, so no entry is left in running.
        if (factory == null) {
            throw new UnSupportedTaskTypeException("no task for " + taskId.getClass().getSimpleName() + "." + taskId);
        }
        final Task task;
        // Check and put under one lock: two callers racing with the same id get one task and one
        // DuplicateTaskException.
        synchronized (running) {
            if (running.containsKey(taskId)) {
                throw new DuplicateTaskException(taskId.getClass().getSimpleName() + "." + taskId + " is running");
            }
            // The factory runs inside the lock, and a constructor that throws leaves running
            // untouched because the put comes after it.
            task = factory.create(context);
            running.put(taskId, task);
        }
        // The listener and resolver are read now; changing them later does not reach a task that
        // has already started.
        final ProgressListener listener = listeners.get(taskId);
        task.setProblemResolver(resolvers.get(taskId));
        // The wrapper lets the task call each listener method with no null checks, and it ties the
        // release of the id to onFinish.
        task.setProgressListener(new ProgressListener() {
            @Override
            public void onStart(Bundle params) {
                if (listener != null) {
                    listener.onStart(params);
                }
            }

            @Override
            public void onProgress(long current, long total, Bundle params) {
                if (listener != null) {
                    listener.onProgress(current, total, params);
                }
            }

            @Override
            public void onSubProgress(long current, long total, Bundle params) {
                if (listener != null) {
                    listener.onSubProgress(current, total, params);
                }
            }

            @Override
            public void onFinish(Bundle params) {
                // The id is free again before the listener hears of the end, so that it may start
                // the next task of that id at once.
                finished(taskId, task);
                if (listener != null) {
                    listener.onFinish(params);
                }
            }
        });
        // The finally frees the id even when start throws or returns without calling onFinish.
        // When onFinish has already freed it, finished does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.start();
                } finally {
                    finished(taskId, task);
                }
            }
        }, "LCPSync-" + taskId).start();
    }

    private void finished(TaskID taskId, Task task) {
        synchronized (running) {
            // Only the task that claimed the id may free it. For example, task A finishes, task B
            // of the same id starts, and then A's thread reaches its finally; this identity check
            // keeps B registered.
            if (running.get(taskId) == task) {
                running.remove(taskId);
            }
        }
    }
}
