/*
 * Wraps calls to a remote account and authentication service whose base URL PsServerInfo returns
 * for "uss". Each static method builds a URL plus a form body or query string from its arguments,
 * values stored in PsPushUserData and device fields from PsDeviceInfo. It then sends the request
 * through the one shared PsPushHttpRequest and maps the reply to a return value. The configured
 * URL's scheme picks https or plain http, and each method either retries https once or falls back
 * to plain http depending on the failure code. Methods returning int give 0 for HTTP 200 and
 * otherwise a number from a "USS-" fault code or the raw HTTP code; methods returning String give
 * the parsed token or a "USS-" code string.
 */
package com.lenovo.leos.push;

import android.content.Context;

import java.net.URLEncoder;

/**
 * Holds no instance state apart from the shared request object, so all methods are static and
 * independent of one another. They are linked only through what PsPushUserData has stored, such as
 * TgtData and the bind credentials.
 */
public class PsUserServerRequestL {

    /**
     * Sent as the content type of every POST, matching the bodies built below as key=value pairs
     * joined by "&".
     */
    private static final String CONTENTTYPE = "application/x-www-form-urlencoded";
    /**
     * Used as the query parameter name when the account contains "@".
     */
    private static final String ACCOUNT_EMAIL = "email";
    /**
     * Used as the query parameter name for any account without "@".
     */
    private static final String ACCOUNT_MSISDN = "msisdn";

    /**
     * One static instance is shared by every method and every caller, so all requests from this
     * class go through the same PsPushHttpRequest object.
     */
    private static PsPushHttpRequest mRequest = new PsPushHttpRequest(true);

    /**
     * Returns 0 on success. Returns 201 when no device id is available. Otherwise it returns the
     * number from a "USS-" fault code, or the HTTP code when the fault is missing or has another
     * prefix.
     */
    public static int registerAccount(Context context, String account, String passwd, String t, String c) {
        String deviceid = PsDeviceInfo.getDeviceId(context);
        // Returns before any network call, so a device without an id never reaches the server.
        if (deviceid == null) {
            return 201;
        }
        String type;
        if (account.contains("@")) {
            type = ACCOUNT_EMAIL;
        } else {
            type = ACCOUNT_MSISDN;
        }
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        // The account is placed in the query string as passed in, while the password goes in the
        // POST body.
        String urlData = hostUrl + "accounts/1.2/user/new?" + type + "=" + account;

        // Encoding keeps "&" or "=" inside a password from splitting the form body. If encode
        // throws, the empty catch leaves passwd unencoded and the request still goes out.
        try {
            passwd = URLEncoder.encode(passwd, "UTF-8");
        } catch (Exception ex) {
        }
        // The device description fields are the same set getTgtData sends, but here the language
        // comes right after t and c.
        String postData = "password=" + passwd
                + "&t=" + t + "&c=" + c + "&lang=" + PsDeviceInfo.getLanguage(context)
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&deviceidtype=" + PsDeviceInfo.getDeviceidType(context)
                + "&deviceid=" + deviceid
                + "&devicecategory=" + PsDeviceInfo.getDeviceCategory(context)
                + "&devicevendor=" + PsDeviceInfo.getDeviceVendor(context)
                + "&devicefamily=" + PsDeviceInfo.getDeviceFamily(context)
                + "&devicemodel=" + PsDeviceInfo.getDeviceModel(context);
        // The imsi field is added only when a subscriber id is available, so the body has no empty
        // imsi entry on devices without one.
        String imsi = PsDeviceInfo.getSubscriberId(context);
        if (imsi != null) {
            postData += "&imsi=" + imsi;
        }

        // -1 or -2: retry over https once
        PsPushHttpReturn ret;
        // The scheme of the configured URL decides between the https and http calls; a plain-http
        // URL gets exactly one attempt.
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            // A second failure is returned as is; there is no third attempt.
            if (ret.code == -1 || ret.code == -2) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        // Only HTTP 200 counts as success. On success the response reader is not read.
        if (ret.code == 200) {
            return 0;
        } else {
            // fault codes look like "USS-xxxx"
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            // No parsable fault in the body, so the transport or HTTP code itself is returned,
            // which may be negative.
            if (faultcode == null) {
                return ret.code;
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                // Skips the four-character prefix and parses the rest. For example, "USS-0105"
                // gives "0105" and then the int 105.
                return Integer.valueOf(faultcode.substring(4));
            } else {
                return ret.code;
            }
        }
    }

    /**
     * Sends only the account, password, language and source, with no device fields. It shares
     * registerAccount's retry rule and mapping of results to return values.
     */
    public static int getVerifyInfo(Context context, String account, String passwd) {
        String type;
        if (account.contains("@")) {
            type = ACCOUNT_EMAIL;
        } else {
            type = ACCOUNT_MSISDN;
        }
        // Same base URL lookup as every other method here; only the path differs.
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        String urlData = hostUrl + "accounts/1.2/v/getinfo?" + type + "=" + account;

        try {
            // As in registerAccount, an encoding exception is swallowed and the raw password is
            // used.
            passwd = URLEncoder.encode(passwd, "UTF-8");
        } catch (Exception ex) {
        }
        String postData = "password=" + passwd +
                "&lang=" + PsDeviceInfo.getLanguage(context)
                + "&source=" + PsDeviceInfo.getSource(context);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            // Both -1 and -2 lead to one more https attempt here, unlike the methods that fall
            // back to plain http on -2.
            if (ret.code == -1 || ret.code == -2) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        if (ret.code == 200) {
            return 0;
        } else {
            // Same mapping as registerAccount: a "USS-" fault gives its number, and anything else
            // gives the HTTP code.
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return ret.code;
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                return Integer.valueOf(faultcode.substring(4));
            } else {
                return ret.code;
            }
        }
    }

    /**
     * Returns the parsed token text on success. Every failure comes back as a String beginning
     * with "USS-", so callers must tell a token from an error code by its content.
     */
    public static String getTgtData(Context context, String account, String passwd) {
        String deviceid = PsDeviceInfo.getDeviceId(context);
        if (deviceid == null) {
            // This string matches the int 201 that registerAccount returns for the same missing
            // device id.
            return "USS-0201";
        }

        // The stored bind credentials are read first so they can be sent with the request as
        // bindpid and pidpwd.
        String bindpid = PsPushUserData.getValue(context,
                "PushUser", "UserName");
        String pidpwd = PsPushUserData.getValue(context,
                "PushUser", "Password");
        // A null or empty value for either one triggers registration before the request is built.
        if (bindpid == null || bindpid.equalsIgnoreCase("")
                || pidpwd == null || pidpwd.equalsIgnoreCase("")) {
            // PsUserServerToolkit.registerAccount is expected to store new credentials, which are
            // then read again. If it stores nothing, the values below stay null or empty.
            PsUserServerToolkit.registerAccount(context);
            bindpid = PsPushUserData.getValue(context,
                    "PushUser", "UserName");
            pidpwd = PsPushUserData.getValue(context,
                    "PushUser", "Password");
        }

        String type;
        if (account.contains("@")) {
            type = ACCOUNT_EMAIL;
        } else {
            type = ACCOUNT_MSISDN;
        }
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        // Unlike the accounts/1.2 endpoints above, this path is under authen/1.2.
        String urlData = hostUrl + "authen/1.2/tgt/user/get?" + type + "=" + account;

        try {
            passwd = URLEncoder.encode(passwd, "UTF-8");
        } catch (Exception ex) {
        }
        String postData = "password=" + passwd
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&deviceidtype=" + PsDeviceInfo.getDeviceidType(context)
                + "&deviceid=" + deviceid
                + "&devicecategory=" + PsDeviceInfo.getDeviceCategory(context)
                + "&devicevendor=" + PsDeviceInfo.getDeviceVendor(context)
                + "&devicefamily=" + PsDeviceInfo.getDeviceFamily(context)
                + "&devicemodel=" + PsDeviceInfo.getDeviceModel(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);
        // Each bind field is appended only when non-empty, so a failed registration just leaves
        // them out instead of sending empty values.
        if (bindpid != null && !bindpid.equalsIgnoreCase("")) {
            postData += "&bindpid=" + bindpid;
        }
        // pidpwd is appended as read from storage, without the URL encoding applied to passwd.
        if (pidpwd != null && !pidpwd.equalsIgnoreCase("")) {
            postData += "&pidpwd=" + pidpwd;
        }

        String imsi = PsDeviceInfo.getSubscriberId(context);
        if (imsi != null) {
            postData += "&imsi=" + imsi;
        }

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            if (ret.code == -1 || ret.code == -2) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        // A 200 response is parsed for the token. A missing token is reported as "USS-0200" rather
        // than treated as success.
        if (ret.code == 200) {
            String tgtdata = PsXmlDataToolkit.parseTgtData(ret.reader);
            if (tgtdata != null) {
                return tgtdata;
            }
            return "USS-0200";
        } else {
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                // The HTTP code is wrapped in the fault-code form. For example, 404 gives
                // "USS-0404", and a code of -1 gives "USS-0-1".
                return "USS-0" + String.valueOf(ret.code);
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                // A server fault code is returned whole, prefix included, so callers see it
                // unchanged.
                return faultcode;
            } else {
                return "USS-0" + String.valueOf(ret.code);
            }
        }

    }

    /**
     * Posts the stored TgtData to the renew endpoint and returns the parsed new value. The result
     * is not written back to storage here.
     */
    public static String getNewTgtData(Context context) {
        String oldTgtData = PsPushUserData.getValue(context,
                "LenovoUser", "TgtData");
        // With no stored TgtData the method returns "USS-0202" before any request is made.
        if (oldTgtData == null) {
            return "USS-0202";
        }

        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        // There is no query string; the stored value travels in the POST body as lpsutgt.
        String urlData = hostUrl + "authen/1.2/tgt/renew";

        String postData = "lpsutgt=" + oldTgtData
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            // Code -1 retries https once. Code -2 instead calls executeHttpPost with the same
            // https URL.
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        if (ret.code == 200) {
            // The renew reply is read with parseNewTgtData, which differs from the parser
            // getTgtData uses.
            String tgtdata = PsXmlDataToolkit.parseNewTgtData(ret.reader);
            if (tgtdata != null) {
                return tgtdata;
            }
            // Also returned when the renew succeeds but no value can be parsed from the reply.
            return "USS-0200";
        } else {
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return "USS-0" + String.valueOf(ret.code);
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                return faultcode;
            } else {
                return "USS-0" + String.valueOf(ret.code);
            }
        }

    }

    /**
     * Uses GET rather than POST. Every parameter, including the stored TgtData and rid as realm,
     * goes in the query string.
     */
    public static String getStData(Context context, String rid) {
        String oldTgtData = PsPushUserData.getValue(context,
                "LenovoUser", "TgtData");
        if (oldTgtData == null) {
            // Same "USS-0202" early exit as getNewTgtData when nothing is stored.
            return "USS-0202";
        }

        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        String urlData = hostUrl + "authen/1.2/st/get?"
                + "lpsutgt=" + oldTgtData
                + "&realm=" + rid
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            // Same retry shape as getNewTgtData, using the GET variants: -1 repeats https, and -2
            // falls back to executeHttpGet.
            ret = mRequest.executeHttpsGet(context, urlData);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsGet(context, urlData);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpGet(context, urlData);
            }
        } else {
            ret = mRequest.executeHttpGet(context, urlData);
        }

        if (ret.code == 200) {
            // The value parsed by parseSTData is returned as a String, with failures encoded the
            // same way as in getTgtData.
            String tgtdata = PsXmlDataToolkit.parseSTData(ret.reader);
            if (tgtdata != null) {
                return tgtdata;
            }
            return "USS-0200";
        } else {
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return "USS-0" + String.valueOf(ret.code);
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                return faultcode;
            } else {
                return "USS-0" + String.valueOf(ret.code);
            }
        }

    }

    /**
     * Changes the password of the stored account. Both the account and its parameter name are read
     * from PsPushUserData rather than passed in.
     */
    public static int setPasswdInfo(Context context, String oldPassword, String newPassword) {
        String account = PsPushUserData.getValue(context,
                "LenovoUser", "UserName");
        // The stored AccountType becomes the query parameter name directly, instead of being
        // chosen by the "@" test the other methods use.
        String type = PsPushUserData.getValue(context,
                "LenovoUser", "AccountType");
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        String urlData = hostUrl + "accounts/1.2/passwd/modify?" + type + "=" + account;

        try {
            // newPassword is encoded first. If that call throws, oldPassword is never reached and
            // is sent unencoded.
            newPassword = URLEncoder.encode(newPassword, "UTF-8");
            oldPassword = URLEncoder.encode(oldPassword, "UTF-8");
        } catch (Exception ex) {
        }
        // The old password goes in the password field, which is the same field name the other
        // methods use for the current password.
        String postData = "password=" + oldPassword
                + "&newpassword=" + newPassword
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            // Either failure code gets one more https attempt, as in registerAccount.
            if (ret.code == -1 || ret.code == -2) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        if (ret.code == 200) {
            return 0;
        } else {
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return ret.code;
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                return Integer.valueOf(faultcode.substring(4));
            } else {
                return ret.code;
            }
        }
    }

    /**
     * Sends only the account with t and c, and no password. A 200 reply returns 0 without reading
     * the body.
     */
    public static int forgetPassword(Context context, String account, String t, String c) {
        String type;
        if (account.contains("@")) {
            type = ACCOUNT_EMAIL;
        } else {
            type = ACCOUNT_MSISDN;
        }
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        String urlData = hostUrl + "accounts/1.2/passwd/forgot?" + type + "=" + account;

        String postData = "t=" + t + "&c=" + c
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            // Code -1 retries https, and -2 falls back to plain http on the same URL.
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        if (ret.code == 200) {
            return 0;
        } else {
            // Uses the same fault mapping as the other int methods.
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return ret.code;
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                return Integer.valueOf(faultcode.substring(4));
            } else {
                return ret.code;
            }
        }
    }

    /**
     * Posts the stored TgtData to the client logout endpoint. Stored data is left unchanged here,
     * whatever the result.
     */
    public static int logout(Context context) {
        String oldTgtData = PsPushUserData.getValue(context,
                "LenovoUser", "TgtData");
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        String urlData = hostUrl + "authen/1.2/clientlogout";

        String postData = "lpsutgt=" + oldTgtData
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn ret;
        // Same -1 retry and -2 plain-http fallback as getNewTgtData.
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        if (ret.code == 200) {
            return 0;
        } else {
            // A non-200 reply without a fault code returns the HTTP code, which callers can tell
            // from 0.
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return ret.code;
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                return Integer.valueOf(faultcode.substring(4));
            } else {
                return ret.code;
            }
        }
    }

    /**
     * Sends a third-party identity and its token pair, bound to the stored TgtData. The argument
     * order differs from the body order, where userId goes out as uidin3rd after the two token
     * fields.
     */
    public static int setThirdAccount(Context context, String thirdname, String userId,
            String screenname, String accessToken, String tokenSecret) {
        String oldTgtData = PsPushUserData.getValue(context,
                "LenovoUser", "TgtData");
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        String urlData = hostUrl + "authen/1.2/user3rd/settoken";

        // Only the password-handling methods apply URLEncoder; these values are concatenated as
        // passed in.
        String postData = "lpsutgt=" + oldTgtData
                + "&thirdname=" + thirdname
                + "&accesstoken=" + accessToken
                + "&tokensecret=" + tokenSecret
                + "&uidin3rd=" + userId
                + "&screenname=" + screenname
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            // Same -1 and -2 handling as the other TgtData-based calls.
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        if (ret.code == 200) {
            return 0;
        } else {
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return ret.code;
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                return Integer.valueOf(faultcode.substring(4));
            } else {
                return ret.code;
            }
        }
    }

    /**
     * Returns whatever parseTokenData extracts from a 200 reply, or a "USS-" code string built the
     * same way as in getTgtData.
     */
    public static String getThirdAccount(Context context, String thirdname) {
        String oldTgtData = PsPushUserData.getValue(context,
                "LenovoUser", "TgtData");
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        String urlData = hostUrl + "authen/1.2/user3rd/gettoken";

        // Only thirdname picks which linked account is queried; the user comes from the stored
        // TgtData.
        String postData = "lpsutgt=" + oldTgtData
                + "&thirdname=" + thirdname
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        if (ret.code == 200) {
            String thirdaccesstoken = PsXmlDataToolkit.parseTokenData(ret.reader);
            if (thirdaccesstoken != null) {
                return thirdaccesstoken;
            }
            // A 200 reply without a parsable token is reported as "USS-0200".
            return "USS-0200";
        } else {
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return "USS-0" + String.valueOf(ret.code);
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                return faultcode;
            } else {
                return "USS-0" + String.valueOf(ret.code);
            }
        }
    }

    /**
     * Posts to the unbind endpoint for the given thirdname and returns 0 when the reply is 200.
     */
    public static int clearThirdAccount(Context context, String thirdname) {
        String oldTgtData = PsPushUserData.getValue(context,
                "LenovoUser", "TgtData");
        String hostUrl = PsServerInfo.queryServerUrl(context, "uss");
        String urlData = hostUrl + "authen/1.2/user3rd/unbind";

        String postData = "lpsutgt=" + oldTgtData
                + "&thirdname=" + thirdname
                + "&source=" + PsDeviceInfo.getSource(context)
                + "&lang=" + PsDeviceInfo.getLanguage(context);

        PsPushHttpReturn ret;
        // Same retry rule as setThirdAccount.
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(context, urlData, postData, CONTENTTYPE);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(context, urlData, postData, CONTENTTYPE);
        }

        if (ret.code == 200) {
            return 0;
        } else {
            String faultcode = PsXmlDataToolkit.parseFault(context, ret.reader);
            if (faultcode == null) {
                return ret.code;
            } else if (faultcode.substring(0, 3).equalsIgnoreCase("USS")) {
                // "USS-" faults map to their number here, as in every int-returning method.
                return Integer.valueOf(faultcode.substring(4));
            } else {
                return ret.code;
            }
        }
    }

}
