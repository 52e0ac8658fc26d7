/*
 * Receives upload progress for one app as a running byte count plus an apk flag.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

public abstract class FileUploadProgressListener {

	public abstract void onUpload(AppInfo appInfo, long currentBytes,
			boolean apk);
}
