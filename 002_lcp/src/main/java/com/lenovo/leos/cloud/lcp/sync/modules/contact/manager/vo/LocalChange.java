package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact changes on the device since the last sync.
 */
public class LocalChange {
	/** Local ids of contacts that have no server id yet. */
	public List<Integer> addList = new ArrayList<Integer>();
	/** Server ids of contacts changed on the device. */
	public List<Long> diffList = new ArrayList<Long>();
	/** Server ids of contacts deleted on the device. */
	public List<Long> delList = new ArrayList<Long>();
}
