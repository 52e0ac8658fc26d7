/*
 * Names the JSON keys and the success result code (0) shared by app backup requests and responses;
 * AbsResultJson implements it so its subclasses use the keys unqualified, while query code
 * references them through the interface.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface AppProtocol extends Protocol {
	
	String KEY_DEVICE_ID = "device_id";
	
	String KEY_PID = "pid";
	
	String KEY_RESULT = "result";
	int KEY_SUCCESS = 0;
	
	String KEY_ERROR = "error";
	
	String KEY_DATA = "data";

	String KEY_NOT_EXIST = "not_exist";
	
	String KEY_EXIST = "exist";
	
	String KEY_BACKUPED = "backuped";
	
	String KEY_PN = "pn";
	
	String KEY_PK = "pk";

	String KEY_VC = "vc";
	
	String KEY_DIR = "dir";
	
	String KEY_DBT = "dbt";
	
	String KEY_APPLIST = "applist";
	
	String KEY_DATA_LIST = "datalist";
	
	String KEY_COUNT = "count";
	
	String KEY_DATA_COUNT = "data_count";
	
	String KEY_DATA_DIR = "datadir";
	
}
