package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactChecksumBuilder;

/**
 * The checksums of the device's contacts kept after a backup, restore or sync, against which later
 * changes are verified.
 */
public class ContactChangeVerifyChecksumBuilder extends ContactChecksumBuilder {

	/**
	 * Overrides nothing of ContactChecksumBuilder. The context and parent task are passed on
	 * unchanged.
	 */
	public ContactChangeVerifyChecksumBuilder(Context context, Task parentTask) {
		super(context, parentTask);
	}
}
