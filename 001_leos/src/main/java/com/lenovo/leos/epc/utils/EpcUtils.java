/*
 * Sends intents to an outside policy service and reads policy values from system settings.
 * newConfig starts that service with a configuration XML, and illegalPatternInput reuses it to
 * send a fixed erase command. checkPolicies only broadcasts an action, so whichever receiver
 * handles it decides what happens. The two getters read integer system settings keyed by the
 * POLICY constants and return 0 when a setting is unset.
 */
package com.lenovo.leos.epc.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class EpcUtils {
    private static final String ACTION_CHECK_POLICIES = "com.lenovo.epc.intent.action.checkpolicies";
    private static final String ACTION_NEW_CONFIG = "com.lenovo.epc.intent.action.newconfig";

    /**
     * Fixed configuration that asks for a non-interactive erase of push e-mail; only
     * illegalPatternInput sends it.
     */
    private static final String SELF_CONFIG_ERASE_PUSHEMAIL = "<ClientConfig><RemoteCommands><Erase><Target>PushEMail</Target><Interactive>0</Interactive></Erase></RemoteCommands><ConfigLastChange>self-config</ConfigLastChange></ClientConfig>";

	public static final String POLICY_LOCK_SCREEN = "enterprise_policy_lock_screen"; // 锁屏类型
	public static final String POLICY_PUSH_TIME = "enterprise_policy_push_time"; // 推送时长
	public static final String POLICY_ERASE = "enterprise_policy_erase"; // 擦除数据
	public static final String POLICY_POPO_VERIFY_RETRY_TIMES = "enterprise_policy_popo_verify_retry_times"; // 刷机密码校验错误
	public static final String POLICY_POPO_RETRY_TIMES = "enterprise_policy_popo_retry_times"; // 数据擦除密码输入错误

	/**
	 * 刷新EPC配置文件信息
	 * 
	 * @param configXML EPC平台获取配置文件信息
	 */
	public static void newConfig(Context context, String configXML) {
		Intent intent = new Intent(ACTION_NEW_CONFIG);
		// The service component is named by explicit class, so the action string alone does not
		// pick the receiver.
		intent.setClassName("com.lenovo.epc", "com.lenovo.epc.EPManager");
		intent.putExtra("com.lenovo.epc.intent.extra.config", configXML);
		context.startService(intent);
	}

    public static void checkPolicies(Context context) {
        Intent intent = new Intent(ACTION_CHECK_POLICIES);
        context.sendBroadcast(intent);
    }

    public static void illegalPatternInput(Context context) {
        newConfig(context, SELF_CONFIG_ERASE_PUSHEMAIL);
    }

    public static int getMaximumFailedPasswordsForVerifyCode(Context context) {
        return Settings.System.getInt(
                context.getContentResolver(), POLICY_POPO_VERIFY_RETRY_TIMES, 0);
    }

    public static int getMaximumFailedPasswordsForWipe(Context context) {
        return Settings.System.getInt(context.getContentResolver(), POLICY_POPO_RETRY_TIMES, 0);
    }
	
}
