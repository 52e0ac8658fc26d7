package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

/**
 * One sync step: compare checksums (C), send or fetch (S), apply the reply (R).
 */
public interface SetpSync<C, S, R> {
	C doCheckSum() throws Exception;

	/**
	 * Gets what doCheckSum returned; handleResult then gets what this returns.
	 */
	S doAction(C checksum) throws Exception;

	R handleResult(S response) throws Exception;
}
