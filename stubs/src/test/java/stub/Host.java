/*
 * The host's part under Robolectric, shared by the tests and the example: starts the loopback server
 * stand-in, registers the stand-in providers of the other apps and the device, and points the SDK's
 * address lookup (DataCache/lds) at the server.
 */
package stub;

import android.content.Context;
import android.provider.Settings;

import com.lenovo.leos.push.PsPushUserData;

import java.io.IOException;

import org.robolectric.Robolectric;

import stub.app.AccountApp;
import stub.provider.AppStoreProvider;
import stub.provider.BrowserProvider;
import stub.provider.CalendarProvider;
import stub.provider.CallLogProvider;
import stub.provider.ContentManagerProvider;
import stub.provider.ContactsProvider;
import stub.provider.PushSettingProvider;
import stub.provider.TelephonyProvider;
import stub.server.LoopbackServer;

public final class Host {
    private static LoopbackServer server;

    private Host() {
    }

    public static synchronized LoopbackServer setUp(Context context) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = LoopbackServer.start();
        Robolectric.setupContentProvider(PushSettingProvider.class, "com.android.provider.pushsetting");
        Robolectric.setupContentProvider(PushSettingProvider.class, "com.android.provider.pushconf");
        Robolectric.setupContentProvider(PushSettingProvider.class, "com.android.provider.pushsettingNew");
        Robolectric.setupContentProvider(ContentManagerProvider.class, "com.android.providers.ContentManager");
        Robolectric.setupContentProvider(AppStoreProvider.class, "com.lenovo.provider.appstore.appinfo");
        Robolectric.setupContentProvider(AppStoreProvider.class, "com.lenovo.provider.appstore.appinfo1");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyProvider.class, "mms");
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        // A fixed ANDROID_ID is written here, while a real device has its own generated value, so
        // every test sees the same ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PsPushUserData.setValue(context, PsPushUserData.SID_DATA, "lds", server.url());
        AccountApp.install(context);
        return server;
    }
}
