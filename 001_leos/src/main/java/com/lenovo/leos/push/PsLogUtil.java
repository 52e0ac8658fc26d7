/*
 * Fixed debug level 2 and a message hook that discards its input.
 */
package com.lenovo.leos.push;

import android.content.Context;

public class PsLogUtil {
	public static int getDebugLevel(Context context) {
		return 2;
	}

	public static void appendMessage(Context context, String packageName,
			String state) {
	}
}
