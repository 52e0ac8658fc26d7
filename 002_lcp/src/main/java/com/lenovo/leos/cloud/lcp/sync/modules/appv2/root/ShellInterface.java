/*
 * Contract each shell meets: run one command or a batch and wait for a CommandResult, report
 * whether it is usable, and abort.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import java.io.IOException;
import java.util.List;

public abstract class ShellInterface {

	public abstract CommandResult runWaitFor(String command)
			throws IOException;

	public abstract CommandResult runWaitFor(List<String> commands) throws IOException;

	public abstract boolean shellUsable();

	public abstract void abort();
	
}
