package com.lenovo.leos.cloud.lcp.sync.modules.autosync.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state, as the automatic backup's strategies need it. */
public final class Networks {
	private Networks() {
	}

	/** Whether the network the device uses now is one the strategy allows. */
	public static boolean isConnectionByNetworkStrategy(Context context, NetworkStrategyEnum strategy) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service the device counts as offline.
		NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
		// Any other strategy, and a null one, yields false.
		return strategy == NetworkStrategyEnum.ANY_NETWORK && active != null && active.isConnected();
	}
}
