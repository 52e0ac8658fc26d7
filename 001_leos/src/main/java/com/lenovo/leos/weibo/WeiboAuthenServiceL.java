/*
 * Sends three form-encoded POST requests to the user server for a third-party account: unbind,
 * fetch token and store token. Each request builds its URL from the "uss" server base plus a fixed
 * path. Each body carries the ticket from PsUserServerToolkitL along with source and language. All
 * calls share one static request object. An HTTPS call that returns code -1 is sent once more, and
 * HTTP calls are not retried. Only status 200 counts as success. OnAuthenListener is declared for
 * callers but is not invoked here.
 */
package com.lenovo.leos.weibo;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.push.PsDeviceInfo;
import com.lenovo.leos.push.PsPushHttpRequest;
import com.lenovo.leos.push.PsPushHttpReturn;
import com.lenovo.leos.push.PsServerInfo;
import com.lenovo.leos.push.PsUserServerToolkitL;

/**
 * Weibo authentication service.
 */
public class WeiboAuthenServiceL {
    /**
     * This is the log tag for success messages, and WEIBOERROR is the tag for failure messages.
     */
    public static final String WEIBOINFO = "WeiboInfo";
    public static final String WEIBOERROR = "WeiboError";
    private static final String CONTENTTYPE = "application/x-www-form-urlencoded";
    /**
     * A single request instance is shared by every method and every thread that calls them.
     */
    private static PsPushHttpRequest mRequest = new PsPushHttpRequest(true);

    /**
     * Unbind the weibo account on the user server.
     */
    public static boolean unbindWeibo(Context context, String appKey) {
        // The server base from PsServerInfo is concatenated directly with the path, so it must end
        // with a slash.
        String uri = PsServerInfo.queryServerUrl(context, "uss")
                + "thirdparty/1.2/user3rd/unbind";

        // The third-party name is fixed here, whereas setWeiboTokenToServer receives it as a
        // parameter.
        String thirdName = "sina";
        String language = PsDeviceInfo.getLanguage(context);
        String sourceId = PsDeviceInfo.getSource(context);
        String lpsuTgt = PsUserServerToolkitL.getTgtData(context);

        // Parameter values are appended exactly as given, so they must already be safe for a
        // form-encoded body.
        String postData = "lpsutgt=" + lpsuTgt + "&thirdname=" + thirdName + "&appkey="
                + appKey + "&source=" + sourceId + "&lang=" + language;

        try {
            PsPushHttpReturn r = null;
            if (uri.startsWith("https://")) {
                r = mRequest.executeHttpsPost(context, uri, postData, CONTENTTYPE);
                // Only one retry is made, and the second response is used whatever its code.
                if (r.code == -1) {
                    r = mRequest.executeHttpsPost(context, uri, postData, CONTENTTYPE);
                }
            } else {
                r = mRequest.executeHttpPost(context, uri, postData, CONTENTTYPE);
            }

            // Any code other than 200, including a second -1, is logged with its body and reported
            // as false.
            if (r.code == 200) {
                Log.i(WEIBOINFO, "unbindWeibo(): success");
                return true;
            } else {
                Log.i(WEIBOERROR, "unbindWeibo(): response error status code: " + r.code);
                Log.i(WEIBOERROR, "unbindWeibo(): response error body: " + r.body);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get the weibo token from the user server.
     * 
     * @return the response body on success, otherwise "-1"
     */
    public static String getWeiboTokenFromServer(Context context, String appKey) {
        // On status 200 the response body is returned unchanged as the token. Otherwise "-1" is
        // returned, so callers compare against "-1"; a body that is literally "-1" cannot be told
        // apart from failure.
        String uri = PsServerInfo.queryServerUrl(context, "uss")
                + "thirdparty/1.2/user3rd/gettoken";

        String thirdName = "sina";
        String lpsuTgt = PsUserServerToolkitL.getTgtData(context);
        String language = PsDeviceInfo.getLanguage(context);
        String sourceId = PsDeviceInfo.getSource(context);

        // This body uses the same fields as unbindWeibo and differs only in the path it is posted
        // to.
        String postData = "lpsutgt=" + lpsuTgt + "&thirdname=" + thirdName + "&appkey="
                + appKey + "&source=" + sourceId + "&lang=" + language;

        try {
            PsPushHttpReturn r = null;
            if (uri.startsWith("https://")) {
                r = mRequest.executeHttpsPost(context, uri, postData, CONTENTTYPE);
                if (r.code == -1) {
                    r = mRequest.executeHttpsPost(context, uri, postData, CONTENTTYPE);
                }
            } else {
                r = mRequest.executeHttpPost(context, uri, postData, CONTENTTYPE);
            }

            // The body is not parsed here, so any format it has is left for the caller to handle.
            if (r.code == 200) {
                Log.i(WEIBOINFO, "getWeiboTokenFromServer(): success");
                String accessToken = r.body;
                return accessToken;
            } else {
                Log.i(WEIBOERROR, "getWeiboTokenFromServer(): response error status code: "
                        + r.code);
                Log.i(WEIBOERROR, "getWeiboTokenFromServer(): response error body: " + r.body);
                return "-1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * Set the weibo token on the user server.
     */
    public static void setWeiboTokenToServer(Context context, String accessToken,
            String accessSecret, String uidIn3rd, String thirdSiteName, String appKey) {
        // Nothing is returned, so the caller cannot tell whether storing succeeded; failures
        // appear only in the log.
        String uri = PsServerInfo.queryServerUrl(context, "uss")
                + "thirdparty/1.2/user3rd/settoken";

        String lpsuTgt = PsUserServerToolkitL.getTgtData(context);
        String language = PsDeviceInfo.getLanguage(context);
        String sourceId = PsDeviceInfo.getSource(context);

        // The token, secret, third-party user ID and site name come before the fields shared with
        // the other requests.
        String postData = "lpsutgt=" + lpsuTgt + "&accesstoken=" + accessToken + "&tokensecret="
                + accessSecret + "&uidin3rd=" + uidIn3rd + "&thirdname=" + thirdSiteName
                + "&appkey=" + appKey + "&source=" + sourceId + "&lang=" + language;

        try {
            PsPushHttpReturn r = null;
            if (uri.startsWith("https://")) {
                r = mRequest.executeHttpsPost(context, uri, postData, CONTENTTYPE);
                // Like the other two methods, this retries an HTTPS post once on code -1, while
                // the HTTP branch makes a single attempt.
                if (r.code == -1) {
                    r = mRequest.executeHttpsPost(context, uri, postData, CONTENTTYPE);
                }
            } else {
                r = mRequest.executeHttpPost(context, uri, postData, CONTENTTYPE);
            }

            if (r.code == 200) {
                Log.i(WEIBOINFO, "setWeiboTokenToServer(): success");
            } else {
                Log.i(WEIBOERROR, "setWeiboTokenToServer(): response error status code: "
                        + r.code);
                Log.i(WEIBOERROR, "setWeiboTokenToServer(): response error body: " + r.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listen User Weibo Authentication finished
     */
    public interface OnAuthenListener {
        /**
         * Event occurs when User Weibo Authentication finished
         * 
         * @param success
         *            true: Authentication finished success; false:
         *            Authentication finished failure.
         * @param token
         *            : user Weibo token.
         */
        public void onFinished(boolean success, String token);
    }
}
