/*
 * Manages a signed-in user's tickets on top of PsUserServerRequestL, which makes the server calls,
 * and PsPushUserData, which holds the session as string values in one shared group. Every ticket
 * method returns a String that is either an error code or the ticket value; a result counts as an
 * error when its first three characters are "USS", compared ignoring case. loginUser stores the
 * TGT with its TTL and fetch time. getTgtData and getStData then serve cached tickets until one
 * hour before they expire and otherwise refetch them, logging in again with the stored name and
 * password when the server answers USS-0120. logout clears the group and sets IsLogon to "0", so
 * every ticket getter returns USS-0202 until the next login, and status changes are broadcast as
 * an Intent.
 */
package com.lenovo.leos.push;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

public class PsUserServerToolkitL {
    private static final String TAG = "RK_PUSHSDK";
    
    /**
     * Values written under AccountType: loginUser uses the email one when the user id contains '@'
     * and the msisdn one otherwise.
     */
    private static final String ACCOUNT_EMAIL = "email";
    private static final String ACCOUNT_MSISDN = "msisdn";
    
    /**
     * Passes straight through to PsUserServerRequestL and returns its int code unchanged; nothing
     * is stored locally.
     */
    public static int registerAccount(Context aContext, String aUserId, String aUserPasswd, String aVerifyId, String aVerfiyCode) {
        int result = PsUserServerRequestL.registerAccount(aContext, aUserId, aUserPasswd, aVerifyId, aVerfiyCode);
        return result;
    }
    
    public static int getVerifyInfo(Context aContext, String aUserId, String aUserPasswd) {
        int result = PsUserServerRequestL.getVerifyInfo(aContext, aUserId, aUserPasswd);
        return result;
    }
    
    /**
     * Logs in and, on success, returns the service ticket for aService rather than the TGT. For
     * the two services that loginUser's updateStData prefetches, that ST comes from the fresh
     * cache; otherwise it comes from the server. A login error string is returned as is.
     */
    public static String loginUserST (Context aContext, String aService, String aUserId, String aUserPassword) {
        String tgt = loginUser(aContext, aUserId, aUserPassword);
        if (tgt.substring(0, 3).equalsIgnoreCase("USS")) {
            return tgt;
        } else {
            return getStData(aContext, aService);
        }
    } 
    
    /**
     * Returns the new TGT value or an error string. A null or empty id gives USS-0103 and a null
     * or empty password gives USS-0101, both before any server call.
     */
    public static String loginUser(Context aContext, String aUserId, String aUserPassword) {
        if ((aUserId == null) || (aUserId.equalsIgnoreCase(""))) {
            return "USS-0103";
        }

        if ((aUserPassword == null) || (aUserPassword.equalsIgnoreCase(""))) {
            return "USS-0101";
        }
        
        // A non-error result is split on ':' into the ticket and its TTL, which is later added to
        // a time in seconds.
        String result = PsUserServerRequestL.getTgtData(aContext, aUserId, aUserPassword);
        if (result.substring(0, 3).equalsIgnoreCase("USS")) {
            return result;
        } else {
            // Clears every stored user value first, so tickets cached for an earlier account or
            // service cannot outlive this login.
            PsPushUserData.delAllValue(aContext, "LenovoUser");
            
            // TgtDatatime is stored in seconds (toMillis/1000) to match the TTL, while LoginTime
            // below keeps milliseconds from currentTimeMillis.
            Time time = new Time();
            time.setToNow();
            String[] value = result.split(":");
            if (value[0] != null && value[1] != null) {
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtData", value[0]);
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatattl", value[1]);
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatatime", String.valueOf(time.toMillis(false)/1000));
                PsPushUserData.setValue(aContext, "LenovoUser", "UserName", aUserId);
                PsPushUserData.setValue(aContext, "LenovoUser", "Password", aUserPassword);
                PsPushUserData.setValue(aContext, "LenovoUser", "IsLogon", "1");
                PsPushUserData.setValue(aContext, "LenovoUser", "LoginTime", String.valueOf(System.currentTimeMillis()));
                
                if (aUserId.contains("@")) {
                    PsPushUserData.setValue(aContext, "LenovoUser", "AccountType", ACCOUNT_EMAIL);
                } else {
                    PsPushUserData.setValue(aContext, "LenovoUser", "AccountType", ACCOUNT_MSISDN);
                }
                
                // Prefetches STs for two fixed services and discards the results. This only works
                // because IsLogon was set to "1" above; getStData returns USS-0202 while it is
                // missing or 0.
                updateStData(aContext);
                
                // Broadcasts status "2" only after the whole session has been stored.
                sendStatusIntent(aContext, 2);
                
                return value[0];
            } else {
                return "USS-0200";
            }
        }
    }
    
    /**
     * Returns a TGT that is still valid for more than an hour, from the cache or the server, or an
     * error string. Requires IsLogon to be a non-zero integer string.
     */
    public static String getTgtData(Context aContext) {
        String aIsLogon = PsPushUserData.getValue(aContext, "LenovoUser", "IsLogon");
        if ((aIsLogon == null) ||(Integer.valueOf(aIsLogon) == 0)) {
            return "USS-0202";
        }
        
        String oldtgt = PsPushUserData.getValue(aContext, "LenovoUser", "TgtData");
        if (oldtgt != null) {
            String soldtime = PsPushUserData.getValue(aContext, "LenovoUser", "TgtDatatime");
            String soldttl = PsPushUserData.getValue(aContext, "LenovoUser", "TgtDatattl");
            // A cached ticket counts as expired 3600 seconds before its TTL ends. For example,
            // stored at 1000 with TTL 7200 gives 4600, so the ticket is served at 4599 and
            // refetched from 4600 on.
            long ttltime =  Long.valueOf(soldtime) + Long.valueOf(soldttl) - 3600;
        
            Time newtime = new Time();
            newtime.setToNow();
            long curtime = newtime.toMillis(false)/1000;
            
            if (curtime < ttltime) {
                if (PsLogUtil.getDebugLevel(aContext) > 0) {
                    Log.i(TAG, "regetTgtData(): cache tgtdata is valid");
                }
                return oldtgt;
            }
        }
        
        if (PsLogUtil.getDebugLevel(aContext) > 0) {
            Log.i(TAG, "regetTgtData(): cache tgtdata is invalid");
        }
        
        // getNewTgtData takes no credentials. On USS-0120 the stored name and password drive a
        // full loginUser, which also refreshes the STs and broadcasts status 2.
        String result = PsUserServerRequestL.getNewTgtData(aContext);
        if (result.substring(0, 3).equalsIgnoreCase("USS")) {
            if (result.equalsIgnoreCase("USS-0120")) {
                String name = PsPushUserData.getValue(aContext, "LenovoUser", "UserName");
                String passwd = PsPushUserData.getValue(aContext, "LenovoUser", "Password");
                
                return loginUser(aContext, name, passwd);
            } else {
                // Any other error broadcasts status "1" and leaves the stored session untouched.
                sendStatusIntent(aContext, 1);
                
                return result;
            }
        } else {
            // Only the TGT, its TTL and its fetch time are replaced; the credentials and cached
            // STs stay as they are.
            Time time = new Time();
            time.setToNow();
            String[] value = result.split(":");
            if (value[0] != null && value[1] != null) {
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtData", value[0]);
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatattl", value[1]);
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatatime", String.valueOf(time.toMillis(false)/1000));
                
                return value[0];
            } else {
                return "USS-0200";
            }
        }
    } 
    
    /**
     * Returns the ST for aService from a per-service cache or from the server. The keys are
     * aService followed by "st", "ttl" and "time", so service "x" uses xst, xttl and xtime.
     */
    public static String getStData(Context aContext, String aService) {
        String aIsLogon = PsPushUserData.getValue(aContext, "LenovoUser", "IsLogon");
        if ((aIsLogon == null) ||(Integer.valueOf(aIsLogon) == 0)) {
            return "USS-0202";
        }
        
        String oldst = PsPushUserData.getValue(aContext, "LenovoUser", aService + "st");
        if (oldst != null) {
            String soldtime = PsPushUserData.getValue(aContext, "LenovoUser", aService + "time");
            String soldttl = PsPushUserData.getValue(aContext, "LenovoUser", aService + "ttl");
            
            // The cache is used only when both the time and the TTL are present, otherwise the
            // ticket is refetched. It applies the same 3600-second margin as getTgtData.
            if ((soldtime != null) && (soldttl != null)) {
                long ttltime =  Long.valueOf(soldtime) + Long.valueOf(soldttl) - 3600;
            
                Time newtime = new Time();
                newtime.setToNow();
                long curtime = newtime.toMillis(false)/1000;
                
                if (curtime < ttltime) {
                    if (PsLogUtil.getDebugLevel(aContext) > 0) {
                        Log.i(TAG, "getStData(): cache stdata is valid");
                    }
                    return oldst;
                }
            }
        }
        
        if (PsLogUtil.getDebugLevel(aContext) > 0) {
            Log.i(TAG, "getStData(): cache stdata is invalid");
        }
        
        String result = PsUserServerRequestL.getStData(aContext, aService);
        if (result.substring(0, 3).equalsIgnoreCase("USS")) {
            if (result.equalsIgnoreCase("USS-0120")) {
                String name = PsPushUserData.getValue(aContext, "LenovoUser", "UserName");
                String passwd = PsPushUserData.getValue(aContext, "LenovoUser", "Password");
                // loginUser calls updateStData, which re-enters getStData for the two fixed
                // services before the single retry below. A login error string ends this call.
                String newtgt = loginUser(aContext, name, passwd);
                
                if (newtgt.substring(0, 3).equalsIgnoreCase("USS")) {
                    return newtgt;
                }
                
                // Only one retry follows the re-login; any error from it is returned unchanged.
                String ret = PsUserServerRequestL.getStData(aContext, aService);
                if (ret.substring(0, 3).equalsIgnoreCase("USS")) {
                    return ret;
                } else {
                    Time time = new Time();
                    time.setToNow();
                    String[] value = ret.split(":");

                    PsPushUserData.setValue(aContext, "LenovoUser", aService + "st", value[0]);
                    PsPushUserData.setValue(aContext, "LenovoUser", aService + "ttl", value[1]);
                    PsPushUserData.setValue(aContext, "LenovoUser", aService + "time", String.valueOf(time.toMillis(false)/1000));
                    
                    // A four-part result such as "st:600:tgt:7200" also renews the cached TGT,
                    // using the same fetch time. A three-part one such as "st:600:null" leaves the
                    // TGT alone.
                    if (value.length == 4) {
                        PsPushUserData.setValue(aContext, "LenovoUser", "TgtData", value[2]);
                        PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatattl", value[3]);
                        PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatatime", String.valueOf(time.toMillis(false)/1000));
                    }
                    
                    return value[0];
                }
            } else {
                return result;
            }
        } else {
            Time time = new Time();
            time.setToNow();
            String[] value = result.split(":");
            
            PsPushUserData.setValue(aContext, "LenovoUser", aService + "st", value[0]);
            PsPushUserData.setValue(aContext, "LenovoUser", aService + "ttl", value[1]);
            PsPushUserData.setValue(aContext, "LenovoUser", aService + "time", String.valueOf(time.toMillis(false)/1000));
            
            if (value.length == 4) {
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtData", value[2]);
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatattl", value[3]);
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatatime", String.valueOf(time.toMillis(false)/1000));
            }
            
            return value[0];
        }
    }
    
    /**
     * Same flow as getStData but without the cache check, so it always asks the server and
     * overwrites the cached ST for aService.
     */
    public static String newStData(Context aContext, String aService) {
        String aIsLogon = PsPushUserData.getValue(aContext, "LenovoUser", "IsLogon");
        if ((aIsLogon == null) ||(Integer.valueOf(aIsLogon) == 0)) {
            return "USS-0202";
        }

        String result = PsUserServerRequestL.getStData(aContext, aService);
        if (result.substring(0, 3).equalsIgnoreCase("USS")) {
            if (result.equalsIgnoreCase("USS-0120")) {
                String name = PsPushUserData.getValue(aContext, "LenovoUser", "UserName");
                String passwd = PsPushUserData.getValue(aContext, "LenovoUser", "Password");
                String newtgt = loginUser(aContext, name, passwd);
                
                if (newtgt.substring(0, 3).equalsIgnoreCase("USS")) {
                    return newtgt;
                }
                
                String ret = PsUserServerRequestL.getStData(aContext, aService);
                if (ret.substring(0, 3).equalsIgnoreCase("USS")) {
                    return ret;
                } else {
                    Time time = new Time();
                    time.setToNow();
                    String[] value = ret.split(":");

                    PsPushUserData.setValue(aContext, "LenovoUser", aService + "st", value[0]);
                    PsPushUserData.setValue(aContext, "LenovoUser", aService + "ttl", value[1]);
                    PsPushUserData.setValue(aContext, "LenovoUser", aService + "time", String.valueOf(time.toMillis(false)/1000));
                    
                    if (value.length == 4) {
                        PsPushUserData.setValue(aContext, "LenovoUser", "TgtData", value[2]);
                        PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatattl", value[3]);
                        PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatatime", String.valueOf(time.toMillis(false)/1000));
                    }
                    
                    return value[0];
                }
            } else {
                return result;
            }
        } else {
            Time time = new Time();
            time.setToNow();
            String[] value = result.split(":");
            
            PsPushUserData.setValue(aContext, "LenovoUser", aService + "st", value[0]);
            PsPushUserData.setValue(aContext, "LenovoUser", aService + "ttl", value[1]);
            PsPushUserData.setValue(aContext, "LenovoUser", aService + "time", String.valueOf(time.toMillis(false)/1000));
            
            if (value.length == 4) {
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtData", value[2]);
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatattl", value[3]);
                PsPushUserData.setValue(aContext, "LenovoUser", "TgtDatatime", String.valueOf(time.toMillis(false)/1000));
            }
            
            return value[0];
        }
    }
    
    /**
     * The stored password changes only when the server returns 0, so later automatic re-logins in
     * getTgtData, getStData and newStData use the new one.
     */
    public static int setPasswdInfo(Context aContext, String aOldPassword, String aNewPassword) {
        int result = PsUserServerRequestL.setPasswdInfo(aContext, aOldPassword, aNewPassword);
        
        if (result == 0) {
            PsPushUserData.setValue(aContext, "LenovoUser", "Password", aNewPassword);
        } 
        
        return result;
    }
    
    public static int forgetPassword(Context aContext, String aUserId, String aVerifyId, String aVerifyCode) {
        int result = PsUserServerRequestL.forgetPassword(aContext, aUserId, aVerifyId, aVerifyCode);
        return result;
    }
    
    /**
     * Ends the session. The result of the server call is ignored and 0 is always returned.
     */
    public static int logout(Context aContext) {
        PsUserServerRequestL.logout(aContext);
        
        PsPushUserData.delAllValue(aContext, "LenovoUser");
        // After delAllValue, IsLogon is written back as "0". getTgtData, getStData and newStData
        // return USS-0202 for it, just as they do for a missing value.
        PsPushUserData.setValue(aContext, "LenovoUser", "Password", "");
        PsPushUserData.setValue(aContext, "LenovoUser", "IsLogon", "0");
        PsPushUserData.setValue(aContext, "LenovoUser", "LoginTime", "");
        
        sendStatusIntent(aContext, 1);
        
        return 0;
    }

    /**
     * Broadcasts the custom status action with the number as a String extra named status.
     * loginUser sends 2; logout and a failed TGT refresh send 1.
     */
    private static void sendStatusIntent(Context aContext, int aStatus) {
        Intent intent = new Intent("android.intent.action.LENOVOUSER_STATUS");
        intent.putExtra("status", String.valueOf(aStatus));
        aContext.sendBroadcast(intent);
    }
    
    /**
     * Prefetches and caches STs for two fixed service names. Return values, errors included, are
     * dropped, and each call needs IsLogon already set.
     */
    public static void updateStData(Context aContext) {
        getStData(aContext, "appstore.lps.lenovo.com");
        getStData(aContext, "pim.lps.lenovo.com");
    }
}
