/*
 * Signs the user in through LCPAccount, then chains the SDK's jobs. A settings backup, a contact
 * sync and an SMS backup run one after another, each started from the previous job's onFinish, and
 * last the automatic backup is switched on and started. Every event goes through print, both to
 * standard output and to the on-screen text that printed returns.
 */
package com.lenovo.leos.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.AppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.biz.AutoSyncParameter;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.biz.AutoSyncParameter.ParameterName;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.biz.LCPAutoSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.cloud.lcp.wrap.LCPAccount;

/** The example app: signs in through the SDK, then runs the SDK's jobs, printing what each returns. */
public class ExampleActivity extends Activity {
    private TextView out;
    private LCPAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        out = new TextView(this);
        setContentView(out);
        account = new LCPAccount(this);
        account.checkLoginAndAuthThenDo(new LCPAccount.Callback() {
            @Override
            public void onSuccess(String lpsust) {
                print("signed in as " + account.userId());
                // Each run passes the next step as the Printer's follow-up, so a step starts only
                // after the one before reports onFinish.
                run(BackupTaskID.SETTING, () -> run(SyncTaskID.CONTACT, () -> run(BackupTaskID.SMS, () -> autoBackup())));
                // This prints as soon as the first run call returns, not after the chain, so it
                // can appear between job lines.
                print("apps backed up in the cloud: " + new AppManagerImpl(ExampleActivity.this).getCloudAppCount());
            }

            @Override
            public void onFail(int code, String msg) {
                print("sign-in failed: " + code + " " + msg);
            }
        });
    }

    /** Runs a backup or sync through the sync API, prints its end, then runs the next step. */
    private void run(final TaskID id, Runnable then) {
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance(this);
        // The listener is set before the job starts so that its onStart and onFinish reach this
        // Printer.
        api.setProgressListenter(id, new Printer(id, then));
        try {
            if (id instanceof BackupTaskID) {
                api.backup((BackupTaskID) id);
            } else {
                api.sync((SyncTaskID) id);
            }
        } catch (Exception e) {
            // then is not run here, so a job that fails to start ends the chain.
            print(id + " refused: " + e);
        }
    }

    /** The automatic backup with the user's switches on: runs the modules changed since their last run. */
    private void autoBackup() {
        // Switches on the user's auto settings for the same three modules registered below.
        for (String key : new String[] {"ONLINE_CONTACT_AUTO_BACKUP_KEY", "ONLINE_SMS_AUTO_BACKUP_KEY", "ONLINE_CALENDAR_AUTO_SYNC_KEY"}) {
            SettingTools.saveBoolean(this, key, true);
        }
        for (TaskID id : new TaskID[] {SyncTaskID.CONTACT, BackupTaskID.SMS, SyncTaskID.CALENDAR}) {
            // These listeners have no follow-up, so each module's finish is only printed.
            LCPAutoSyncTask.put(id, new Printer(id, null));
        }
        LCPAutoSyncTask auto = LCPAutoSyncTask.getIntance(this);
        auto.setAutoSyncParameter(new AutoSyncParameter().set(ParameterName.CONTACT, true).set(ParameterName.SMS, true)
                .set(ParameterName.CALENDAR, true));
        // Prints what startCheckAndBackup returns; the test expects true.
        print("automatic backup started: " + auto.startCheckAndBackup());
    }

    private class Printer implements ProgressListener {
        private final TaskID id;
        private final Runnable then;

        Printer(TaskID id, Runnable then) {
            this.id = id;
            this.then = then;
        }

        @Override
        public void onStart(Bundle params) {
            print(id + " " + id.getClass().getSimpleName() + " started");
        }

        @Override
        public void onProgress(long current, long total, Bundle params) {
        }

        @Override
        public void onSubProgress(long current, long total, Bundle params) {
        }

        @Override
        public void onFinish(Bundle params) {
            // Reads the outcome from the result int in params; the test expects 0 for every job.
            print(id + " " + id.getClass().getSimpleName() + " finished: result " + params.getInt("result"));
            if (then != null) {
                then.run();
            }
        }
    }

    private void print(final String line) {
        System.out.println("[example] " + line);
        // The append is posted to the UI thread because the view belongs to it, while print is
        // also called from listener callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                out.append(line + "\n");
            }
        });
    }

    /**
     * ExampleRunTest polls this to wait for and check the job lines.
     */
    public CharSequence printed() {
        return out.getText();
    }
}
