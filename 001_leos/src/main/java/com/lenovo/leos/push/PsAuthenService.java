package com.lenovo.leos.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @category 账号登录
 *
 */
public class PsAuthenService {
	
	public static final int PUSHUSER_OFFLINE = 1;
	public static final int PUSHUSER_ONLINE = 2;
	
	/**
	 * Automatically detect online or offline network status
	 * @return status of network (Online or Offline)
	 * @category network detection
	 */
	public static int getStatus(Context context){
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// Only CONNECTED counts as online; a connecting network or no active network gives
		// offline.
		if(network != null && network.getState() == NetworkInfo.State.CONNECTED)
			return PUSHUSER_ONLINE;
		return PUSHUSER_OFFLINE;
	}
	
	
	/**
	 * Shared by all callers and overwritten by every getStData call: null before the first call,
	 * "" after a success.
	 */
	private static String mErrorCode = null;
	
	
	/**
	 * 通过rid换取ST，出错时记录错误码并返回null。
	 * @param rid 用户唯一id
	 * @category 账号登录
	 * @return ST
	 */
	public static String getStData(Context context, String rid){	
		String st=PsUserServerToolkit.getStData(context,rid);
		// A reply starting with "USS" in any case is an error, and its code is the text from index
		// 5 on. A reply shorter than 3 characters, or an error reply shorter than 5, makes
		// substring throw.
		if (st.substring(0,3).equalsIgnoreCase("USS")) {
			mErrorCode=st.substring(5);
			return null;
		}
		mErrorCode="";
		return st;				
	}
	
	/**
	 * 重载方法
	 * 
	 * @param context
	 * @param rid
	 * @param newst 新版接口开关
	 * @return ST，出错时返回null
	 */
	public static String getStData(Context context, String rid, boolean newst){
		String st;
		// newst only picks which toolkit call fetches the reply; error handling matches the
		// two-argument form.
		if (!newst){
			st=PsUserServerToolkit.getStData(context,rid);
		}else{
			st=PsUserServerToolkit.newStData(context, rid);
		}
		
		if (st.substring(0,3).equalsIgnoreCase("USS")) {
			mErrorCode=st.substring(5);
			return null;
		}
		mErrorCode="";
		return st;
	}

	/**
	 * 返回上一次发生错误的错误码
	 * @return 错误码
	 * @category 错误检查
	 */
	public static String getLastError(){
		return mErrorCode;
	}
	
}
