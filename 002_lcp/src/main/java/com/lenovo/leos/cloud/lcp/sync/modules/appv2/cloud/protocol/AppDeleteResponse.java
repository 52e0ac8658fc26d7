/*
 * Delete response exposing the count key's value, or -1 without a root.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

public class AppDeleteResponse extends AbsResultJson {

	public AppDeleteResponse(String bodyString) {
		super(bodyString);
	}
	
	public int getCount() {
		return root == null ? -1 : root.optInt(KEY_COUNT);
	}

}
