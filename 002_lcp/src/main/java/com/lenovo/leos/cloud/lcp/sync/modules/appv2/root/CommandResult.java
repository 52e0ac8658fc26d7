/*
 * Holds a shell command's outcome: its exit value and its output lines. Success means a non-null
 * exit value of zero.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import java.util.List;

public class CommandResult {

	private final String[] standardOutput;
	private final String standardError;
	private final Integer exitValue;

	public CommandResult(Integer exitValue, String stdout, String stderr) {
		if (stdout != null) {
			String[] result = stdout.split("\n");
			standardOutput = result;
		} else {
			standardOutput = null;
		}
		this.exitValue = exitValue;
		this.standardError = stderr;
	}

	public CommandResult(Integer exitValue, List<String> stdout) {
		this.exitValue = exitValue;
		// A null or empty list leaves standardOutput null rather than an empty array, so callers
		// must check for null.
		if (stdout != null && stdout.size() > 0) {
			standardOutput = stdout.toArray(new String[stdout.size()]);
		} else {
			standardOutput = null;
		}
		this.standardError = null;
	}

	public CommandResult(Integer exitValue) {
		this(exitValue, null, null);
	}

	public String[] getStandardOutput() {
		return standardOutput;
	}

	public String getStandardError() {
		return standardError;
	}

	public boolean success() {
		return exitValue != null && exitValue.intValue() == 0;
	}

}
