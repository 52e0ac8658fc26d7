/*
 * Lists the states an app entry can be in, each with a fixed integer code from -1 to 6 that
 * value() returns.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

public enum AppStatus {

    NOT_EXISTS(-1), EXISTS(0),
    BACKUPED(1), NEW_VERSION(2), NOT_INSTALL(3),
    INSTALLED(4), NOT_COMPATIBLE(5),
    LOCAL_NOT_INSTALL(6); //本地应用未安装

    private int value;

    private AppStatus(int i) {
        value = i;
    }

    public int value() {
        return value;
    }
    
}
