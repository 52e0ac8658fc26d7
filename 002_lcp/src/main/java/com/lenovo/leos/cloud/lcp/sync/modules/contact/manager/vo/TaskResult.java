package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo;

/**
 * The outcome of one step of a task: its result code and the counts of what it changed.
 */
public class TaskResult {
	public int result;
	/**
	 * The counts start at 0, so a step that sets none reports no changes.
	 */
	public int opAdd;
	public int opUpdate;
	public int opDelete;
}
