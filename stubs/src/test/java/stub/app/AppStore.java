/*
 * Stand-in for the app store (com.lenovo.leos.appstore) as the apps module's LeStoreAppInstaller
 * uses it, under Robolectric: its receiver of the install broadcast, which grants the install, has
 * the device (stub.Device) install the APK and broadcasts the outcome with the package, version
 * and result code.
 */
package stub.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.IOException;

import stub.Device;

public final class AppStore extends BroadcastReceiver {
    public static final String PACKAGE = "com.lenovo.leos.appstore";
    private static final String ACTION_INSTALL = "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL";
    private static final String ACTION_PREFIX = "com.lenovo.leos.cloud.sync.intent.";

    /** Installs the store with its install receiver. */
    public static void install(Context context) {
        ComponentName receiver = new ComponentName(PACKAGE, AppStore.class.getName());
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(ACTION_INSTALL));
        context.getApplicationContext().registerReceiver(new AppStore(), new IntentFilter(ACTION_INSTALL),
                Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("packagename");
        String versionCode = intent.getStringExtra("versioncode");
        context.sendBroadcast(new Intent(ACTION_PREFIX + "ACTION_PACKAGE_INSTALL_PERMISSION").putExtra("permission", 0));
        boolean installed;
        try {
            Device.install(context, new File(intent.getStringExtra("filepath")));
            installed = true;
        } catch (IOException e) {
            installed = false;
        }
        context.sendBroadcast(new Intent(ACTION_PREFIX + (installed ? "ACTION_PACKAGE_ADDED" : "ACTION_PACKAGE_INSTALL_FAIL"))
                .putExtra("packagename", packageName).putExtra("versioncode", versionCode)
                .putExtra("resultcode", installed ? 1 : -2));
    }
}
