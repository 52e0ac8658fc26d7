/*
 * Each call starts a new thread that looks up the server, posts a form with the package, version,
 * type, channel and device id, and reports through INetworkResult: the body on status 200,
 * otherwise the body, or "no server" when the lookup finds nothing.
 */
package com.lenovo.leos.license;

import android.content.Context;

import com.lenovo.leos.push.PsDeviceInfo;
import com.lenovo.leos.push.PsPushHttpRequest;
import com.lenovo.leos.push.PsPushHttpReturn;
import com.lenovo.leos.push.PsServerInfo;

/**
 * Asks the app store's licence server, on a thread of its own, whether this device may run a
 * package; its address comes from the address lookup (service id "ams").
 */
public class NetworkUtils {

    /**
     * Both methods run on the worker thread, not on the thread that made the call.
     */
    public interface INetworkResult {
        void onError(String data);

        void onSuccess(String data);
    }

    public static void checkInstallPermissionP(final Context context, final String packageName,
            final String versionCode, final String type, final String channel, final INetworkResult result) {
        new Thread() {
            @Override
            public void run() {
                String server = PsServerInfo.queryServerUrl(context, "ams");
                if (server == null) {
                    result.onError("no server");
                    return;
                }
                String body = "pn=" + packageName + "&vc=" + versionCode + "&type=" + type + "&channel=" + channel
                        + "&did=" + PsDeviceInfo.getDeviceId(context);
                // The path is appended with no separator, so the looked-up address has to end in
                // '/' for the URL to be well formed.
                PsPushHttpReturn ret = new PsPushHttpRequest(true).executeHttpPost(context,
                        server + "license/checkinstallpermission", body, "application/x-www-form-urlencoded");
                // Any other status, including other 2xx codes, goes to onError with the response
                // body.
                if (ret.code == 200) {
                    result.onSuccess(ret.body);
                } else {
                    result.onError(ret.body);
                }
            }
        }.start();
    }
}
