package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo;

/**
 * The outcome of one sync phase: its result code and the counts of what it added, updated and
 * deleted.
 */
public class TaskResult {
	public int result;
	public int opAdd;
	public int opUpdate;
	public int opDelete;
}
