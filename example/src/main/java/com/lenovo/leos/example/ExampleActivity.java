package com.lenovo.leos.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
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
                backup(BackupTaskID.SETTING);
            }

            @Override
            public void onFail(int code, String msg) {
                print("sign-in failed: " + code + " " + msg);
            }
        });
    }

    /** Runs a backup through the sync API and prints its end. */
    private void backup(final BackupTaskID id) {
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance(this);
        api.setProgressListenter(id, new Printer(id));
        try {
            api.backup(id);
        } catch (Exception e) {
            print(id + " backup refused: " + e);
        }
    }

    private class Printer implements ProgressListener {
        private final TaskID id;

        Printer(TaskID id) {
            this.id = id;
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
            print(id + " " + id.getClass().getSimpleName() + " finished: result " + params.getInt("result"));
        }
    }

    private void print(final String line) {
        System.out.println("[example] " + line);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                out.append(line + "\n");
            }
        });
    }

    public CharSequence printed() {
        return out.getText();
    }
}
