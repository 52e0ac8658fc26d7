/*
 * Static helpers: a request roller for the app server, UTF-8 bytes of any object's toString,
 * storage space checks that signal shortage by throwing NoneEnoughSpaceException, and a
 * main-thread test.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.os.Looper;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.NoneEnoughSpaceException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.UnsupportedEncodingException;

public class AppUtil {
    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static final int SPACE_10M = 10 * 1024 * 1024;

	private AppUtil() {
	}

	public static URIRoller getAppURIRoller(Context context,
			String requestUrl) {
		// Combines the app server address from LDSUtil with the account from the config hub.
		LenovoId lenovoId = LcpConfigHub.init(context).getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getAppServer(context),
				requestUrl, lenovoId, "contact.cloud.example");
		return roller;
	}

	/**
	 * A null argument yields null rather than an empty array.
	 */
	public static byte[] getBytes(Object obj) {
		if (obj == null) {
			return null;
		}
		String val = obj.toString();
		try {
			return val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}

    public static void checkMemorySizeByAppInfo(Context context, AppInfo appItem) throws NoneEnoughSpaceException {
        long sdcardSize = ExternalStorage.getAvailableSize(context);
        
        // Throws when free space is at most apk size plus data size, e.g. 50 MB free for a 40 MB
        // app with 10 MB data. checkMemorySize throws below 10 MiB and otherwise returns false, so
        // the second operand adds only the 10 MiB floor.
        if (sdcardSize <= appItem.getSize() + appItem.getAppDataSize() || checkMemorySize(context)) {
        	throw new NoneEnoughSpaceException();
        }
        
		
	}
	/**
	 * Either throws or returns false.
	 */
	public static boolean checkMemorySize(Context context) throws NoneEnoughSpaceException {
		long sdcardSize = ExternalStorage.getAvailableSize(context);
		if (sdcardSize < SPACE_10M) {
			throw new NoneEnoughSpaceException();
		}
		return false;
	}
    
	/**
	 * 判断代码是否运行在主线程
	 */
	public static boolean inMainThread() {
		Looper mainLooper = Looper.getMainLooper();
		// True only when the calling thread is the main looper's thread.
		if (mainLooper.getThread() == Thread.currentThread()) {
			return true;
		}
		return false;
	}
}
