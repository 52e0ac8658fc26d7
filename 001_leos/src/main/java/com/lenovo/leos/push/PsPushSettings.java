/*
 * Toggles the push binding flag in user data and swaps the PushService interval setting between
 * "14" and "0" to match.
 */
package com.lenovo.leos.push;

import android.content.Context;

public class PsPushSettings
{
    /**
     * 注册RTPushService
     * 
     * @param context
     */
    public static void registerRTPushService(Context context)
    {
        PsPushUserData.setValue(context,
                "PushMail",
                "IsBindedPush",
                "1");
        // Only an interval of exactly "14" becomes "0"; any other value is left as it is. The
        // stored value must be non-null, because equals is called on it directly.
        if (PsPushConfData.getValue(context,
                "PushService",
                "PushInternalTime")
                .equals("14"))
        {
            PsPushConfData.setValue(context,
                    "PushService",
                    "PushInternalTime",
                    "0");
        }
    }
    
    /**
     * 解注册RTPushService
     * 
     * @param context
     */
    public static void unregisterRTPushService(Context context)
    {
        PsPushUserData.setValue(context,
                "PushMail",
                "IsBindedPush",
                "0");
        // Reverse of register: only "0" is turned back into "14", so a custom interval survives
        // both calls.
        if (PsPushConfData.getValue(context,
                "PushService",
                "PushInternalTime")
                .equals("0"))
        {
            PsPushConfData.setValue(context,
                    "PushService",
                    "PushInternalTime",
                    "14");
        }
    }
}
