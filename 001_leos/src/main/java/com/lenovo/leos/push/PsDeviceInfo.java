/*
 * Each static method reads one value from the telephony service, settings, resources, package
 * manager or Build constants and returns it as a request string. Missing values fall back instead
 * of throwing: the IMEI to the Android id, a version to a given default, a null Build field to an
 * empty string.
 */
package com.lenovo.leos.push;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

// 设备信息: the values the push, pay, weibo and lcp requests send about this device
public class PsDeviceInfo
{
    private static final String APPSTORE = "com.lenovo.leos.appstore";

    private static String imei(Context context)
    {
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            // An empty id counts as none, just as a missing service or a refused permission does.
            return id == null || id.length() == 0 ? null : id;
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    // the IMEI where the system gives it, else the Android id; null when there is neither
    public static String getDeviceId(Context context)
    {
        String id = imei(context);
        return id != null ? id
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceidType(Context context)
    {
        // Asks for the IMEI again, so it names the source getDeviceId picks as long as the IMEI's
        // availability doesn't change between the calls.
        return imei(context) != null ? "imei" : "androidid";
    }

    public static String getSubscriberId(Context context)
    {
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getSubscriberId();
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    public static String getLanguage(Context context)
    {
        // A locale such as zh_CN becomes "zh-CN".
        return context.getResources().getConfiguration().locale.toString().replace('_', '-');
    }

    public static String getSource(Context context)
    {
        String pkg = context.getPackageName();
        // For an app "com.example.app" at version 2.1 this gives "android:com.example.app-2.1"; an
        // unreadable version puts "unkown" in its place.
        return "android:" + pkg + "-" + versionName(context, pkg, "unkown");
    }

    public static String getDeviceCategory(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The large and xlarge size classes both count as "pad"; small and normal count as
        // "phone".
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    public static String getDeviceVendor(Context context)
    {
        return urlSafe(Build.MANUFACTURER);
    }

    public static String getDeviceFamily(Context context)
    {
        return urlSafe(Build.BRAND);
    }

    public static String getDeviceModel(Context context)
    {
        return urlSafe(Build.MODEL);
    }

    public static String getLeosApiLevel(Context context)
    {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getAppstoreVersion(Context context)
    {
        return versionName(context, APPSTORE, "");
    }

    private static String versionName(Context context, String pkg, String none)
    {
        try
        {
            String ver = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
            return ver == null ? none : ver;
        }
        catch (Exception e)
        {
            // A package that isn't installed raises NameNotFoundException, which ends here and
            // yields the fallback.
            return none;
        }
    }

    private static String urlSafe(String value)
    {
        // A model "Some Phone" becomes "Some_Phone"; null becomes an empty string.
        return value == null ? "" : value.replace(' ', '_');
    }
}
