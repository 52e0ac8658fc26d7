/*
 * Wraps PsAuthenServiceL for one Activity: it checks login status, reads the service token for a
 * fixed realm and reports the outcome through Callback. The two public check methods start a
 * worker thread that queries status or token synchronously. Results are posted to the UI thread by
 * onOnline or onOffline. When no usable token exists, onAuthConfirm moves to the UI thread and
 * starts the listener-based token request, whose result goes to onLsfGetSTFinished. Any result is
 * dropped if the activity is null or finishing.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import android.app.Activity;
import android.util.Log;

import com.lenovo.leos.push.PsAuthenServiceL;

public class LCPAccount {
    static final String TAG = "LCPAccount";
    /**
     * Realm passed to every token call here; accountGUI passes the same literal directly instead
     * of this field.
     */
    String realmId = "contact.cloud.lps.lenovo.com";
    Activity activity;
    public LCPAccount(Activity activity) {
        this.activity = activity;
    }
    /**
     * Codes delivered through onFail: CANCEL when the token listener returns "cancel", SERVER for
     * other failed requests, NONE when statusCheckThenDo sees status 1.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_CONNECT = 1;
    public static final int CODE_ERROR_CANCEL = 2;
    public static final int CODE_ERROR_SERVER = 3;

    public static final int CODE_ERROR_NONE = 4;
    /**
     * Both methods are run on the activity's UI thread via runOnUiThread.
     */
    public interface Callback {
        public void onSuccess(String lpsust);
        public void onFail(int code, String msg);
    }

    /**
     * 先检查账号是否登录，如果未登录先登录，登录完成（成功或失败）则认证账号，认证完成则去读取账号认证凭据，回调授权结果；
     * 如果账号已登录则直接跳过登录步骤，直接去认证，后序步骤与上述一致；
     * 如果账号已登录+已授权认证，则跳过登录、认证步骤，直接读取凭据，然后回调结果；
     * @param callback
     */
    public void checkLoginAndAuthThenDo(Callback callback) {
        final Callback cb = callback;
        final String rid = realmId;
        // The status and token calls are synchronous, so they run on this thread rather than the
        // caller's.
        new Thread() {
            @Override
            public void run() {
                statusCheckAndConfimThenDo(cb);
            }
        }.start();
    }

    /**
     * 先检查lcp用户是否已经登陆了, 如果已经登录直接回调登录成功结果；
     * 如果未登陆则回调失败结果；此流程不会触发授权验证
     * @param callback
     */
    public void checkLoginThenDo(Callback callback) {
        final Callback cb = callback;
        new Thread() {
            @Override
            public void run() {
                statusCheckThenDo(cb);
            }
        }.start();
    }

    public boolean isOnline() {
        int status = PsAuthenServiceL.getStatus(activity);
        // Only a status of 2 counts as online; every other value returns false.
        if(2 == status) return true;
        else return false;
    }

    public void accountGUI() {
        PsAuthenServiceL.showAccountPage(activity, "contact.cloud.lps.lenovo.com");
    }

    public String lpust() {return PsAuthenServiceL.getStData(activity, realmId);}

    /**
     * forceUpdate is passed straight through to getStData.
     */
    public String lpust(boolean forceUpdate) {  return PsAuthenServiceL.getStData(activity, realmId, forceUpdate); }

    public String userId() {
        return PsAuthenServiceL.getUserName(activity);
    }

    void authConfirm(Callback callback) {
        Log.d(TAG, "loginRequired");
        // The trailing false is forwarded unchanged to this getStData overload.
        PsAuthenServiceL.getStData(activity, realmId, new PsAuthenServiceL.OnAuthenListener() {
            @Override
            public void onFinished(boolean getStDataOK, String st) {
                Log.d(TAG, "getStData onFinished, getStData ok = " + getStDataOK);
                onLsfGetSTFinished(callback, getStDataOK, st);
            }
        }, false);
    }

    void onLsfGetSTFinished(Callback callback, boolean getStDataOK, String st) {
        // The "cancel" check comes first, so a "cancel" token yields CODE_ERROR_CANCEL even when
        // getStDataOK is true.
        if("cancel".equals(st)) {
            onOffline(CODE_ERROR_CANCEL, "", callback);
        } else if(getStDataOK) {
            onOnline(st, callback);
        } else {
            String errStr = PsAuthenServiceL.getLastErrorString(activity);
            // A null error string becomes "", so onFail gets a non-null message here.
            onOffline(CODE_ERROR_SERVER, null != errStr ? errStr : "", callback);
        }
    }

    void statusCheckAndConfimThenDo(Callback callback) {
        String st = PsAuthenServiceL.getStData(activity, realmId, false);
        // A token counts as valid only when it is non-null and at least 10 characters long. For
        // example, null or a 9-character string goes to onAuthConfirm instead.
        if(null != st && st.length() >= 10) {
            onOnline(st, callback);
        } else {
            onAuthConfirm(callback);
        }
    }
    void statusCheckThenDo(Callback callback) {
        int status = PsAuthenServiceL.getStatus(activity);
        // Status 1 fails with CODE_ERROR_NONE. Any other status reports success with whatever
        // getStData returns, which can be null.
        if(1 == status) {
            onOffline(CODE_ERROR_NONE, "", callback);
        } else {
            String st = PsAuthenServiceL.getStData(activity, realmId, false);
            onOnline(st, callback);
        }
    }


    void onOnline(final String st, final Callback callback) {
        // If the activity is gone or finishing, the callback is never called.
        if(null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(st);
                }
            });
        }
    }

    void onOffline(final int code, final String msg, final Callback callback) {
        if(null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFail(code, msg);
                }
            });
        }
    }
    /**
     * Switches from the worker thread to the UI thread before authConfirm starts the
     * listener-based request. If the activity is finishing, nothing further happens and no
     * callback fires.
     */
    void onAuthConfirm(final Callback callback) {
        if(null != activity && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    authConfirm(callback);
                }
            });
        }
    }
}
