/*
 * App backup and install states, each carrying an integer code from -1 to 5 that value() returns.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

public enum Status {
    
    NOT_EXISTS(-1),
    EXISTS(0),
    BACKUPED(1),
    NEW_VERSION(2),
    NOT_INSTALL(3),
    INSTALLED(4),
    NOT_COMPATIBLE(5);
    private int value;
    private Status(int value) {
        this.value = value;
    }
    
    /** value of constants. */
    public int value() {
        return value;
    }
}
