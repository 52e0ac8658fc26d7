/*
 * Installs an apk through a platform package installer session. instatll copies the file into a
 * new session as base.apk, registers a receiver for an action unique to that session and commits
 * with a broadcast PendingIntent for that action. When the platform answers, the receiver
 * unregisters itself, maps the status to an AppInstaller code and notifies observers. instatll
 * returns right after the commit, so the result comes only through observers. uninstall uses the
 * same receiver and PendingIntent pair but blocks on a latch for the answer.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Observable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Silent install and uninstall through the platform package installer (needs INSTALL_PACKAGES or
 * DELETE_PACKAGES). When an install ends, observers get a Bundle whose int "resultCode" holds an
 * AppInstaller result code.
 */
public class PackageInstaller extends Observable {

    private static final String ACTION_DONE = "com.lenovo.leos.cloud.lcp.appv2.INSTALL_DONE";
    /**
     * Upper bound for the uninstall wait; install does not wait.
     */
    private static final int WAIT_SECONDS = 60;

    private final Context context;

    public PackageInstaller(Context context) {
        // Receivers are registered on this context, so the application context is kept rather than
        // the caller's.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public void instatll(String filePath, String packageName) throws SecurityException, IllegalArgumentException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final android.content.pm.PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        File apk = new File(filePath);
        try {
            int sessionId = installer.createSession(params);
            android.content.pm.PackageInstaller.Session session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(apk);
            OutputStream out = session.openWrite("base.apk", 0, apk.length());
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // fsync makes the written bytes durable before the commit reads them.
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            // The session id in the action keeps answers of concurrent installs apart, so each
            // receiver hears only its own session.
            final String action = ACTION_DONE + "." + sessionId;
            register(action, new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Unregisters first, so the receiver handles one broadcast only.
                    c.unregisterReceiver(this);
                    // A missing status counts as a failure.
                    int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                            android.content.pm.PackageInstaller.STATUS_FAILURE);
                    Bundle result = new Bundle();
                    result.putInt("resultCode", toResultCode(status));
                    // Observable notifies only after setChanged; without it observers would hear
                    // nothing.
                    setChanged();
                    notifyObservers(result);
                }
            });
            // The receiver is registered before the commit, so an answer cannot arrive with no one
            // listening.
            session.commit(pendingIntent(action, sessionId).getIntentSender());
            session.close();
        } catch (IOException e) {
            // Failures while reading the apk or writing the session reach the caller as an
            // IllegalArgumentException that wraps the IOException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Blocks until the platform answers, for at most a minute.
     */
    public boolean uninstall(String packageName) {
        // Without DELETE_PACKAGES nothing is asked of the platform and false is returned at once.
        if (context.checkCallingOrSelfPermission("android.permission.DELETE_PACKAGES") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the receiver set the answer. The latch's countDown follows the
        // write, so the waiting thread sees the value after await.
        final boolean[] success = new boolean[1];
        // The package name in the action keeps uninstalls of different packages apart.
        String action = ACTION_DONE + ".uninstall." + packageName;
        register(action, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                c.unregisterReceiver(this);
                success[0] = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                        android.content.pm.PackageInstaller.STATUS_FAILURE) == android.content.pm.PackageInstaller.STATUS_SUCCESS;
                done.countDown();
            }
        });
        try {
            // The request code comes from the package name's hash. Since the actions already
            // differ, the PendingIntents stay distinct even when two hashes match.
            context.getPackageManager().getPackageInstaller().uninstall(packageName,
                    pendingIntent(action, packageName.hashCode()).getIntentSender());
            // False when no answer comes within WAIT_SECONDS or when the status is anything but
            // success.
            return done.await(WAIT_SECONDS, TimeUnit.SECONDS) && success[0];
        } catch (SecurityException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Four platform statuses get their own AppInstaller code: success, invalid apk, storage and
     * conflict.
     */
    static int toResultCode(int status) {
        switch (status) {
            case android.content.pm.PackageInstaller.STATUS_SUCCESS:
                return AppInstaller.INSTALL_RESULT_SUCCESS;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID:
                return AppInstaller.INSTALL_RESULT_FAILED_INVALID_APK;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE:
                return AppInstaller.INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT:
                return AppInstaller.INSTALL_RESULT_FAILED_CONFLICTING_PROVIDER;
            // Any other status, such as STATUS_FAILURE or STATUS_FAILURE_ABORTED, is reported as
            // the security failure code.
            default:
                return AppInstaller.INSTALL_RESULT_FAILED_SECURITY;
        }
    }

    private void register(String action, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the export flag is passed, and not exported limits senders of this action to
        // this app and the system.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private PendingIntent pendingIntent(String action, int requestCode) {
        // setPackage makes the broadcast explicit, so it is delivered only to this app.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // From API 31 a PendingIntent must state its mutability; mutable lets the installer add
        // EXTRA_STATUS and its other extras to the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
