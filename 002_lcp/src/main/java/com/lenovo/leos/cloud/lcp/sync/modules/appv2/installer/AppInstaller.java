package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

public interface AppInstaller {
    
    public static final int SURPPORT_SLIENT_NONE = -1;
    public static final int SURPPORT_SLIENT_TRUE = 1;
    public static final int SURPPORT_SLIENT_FALSE = 0;
    
    /**
     * Polling budget of 600 steps at 100 ms each, so an installer waits at most about 60 seconds.
     */
    public static final int INSTALL_WAIT_COUNT = 10 * 60;
    public static final int INSTALL_WAIT_STEP_TIME = 100;

    public static final int INSTALL_RESULT_NONE = -999;

    public static final int INSTALL_RESULT_SUCCESS = 1;

    public static final int INSTALL_RESULT_FAILED_TIME_OUT = 2;// 安装超时 = INSTALL_WAIT_COUNT * INSTALL_WAIT_STEP_TIME
    public static final int INSTALL_RESULT_FAILED_FILE_NOT_EXIT = 3;// 安装的文件不存在
    public static final int INSTALL_RESULT_FAILED_FILE_INVALIDE = 4;// 安装的文件格式不正确,非apk
    public static final int INSTALL_RESULT_FAILED_SYSTEM_BUSY = 5;// 当前系统排队安装
    public static final int INSTALL_RESULT_FAILED_SECURITY = 6;// 安装被拦截

    /** The parsed package is not a valid asset manager installable package
     * (Asset Package missing).*/
    public static final int INSTALL_RESULT_FAILED_INVALID_APK = -2;

    /** The parsed package conflicts with an existing provider with the same authority.*/
    public static final int INSTALL_RESULT_FAILED_CONFLICTING_PROVIDER = -13;

    /** The device does not have enough storage to store the app.*/
    public static final int INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE = -4;
    
    /**
     * Returns one of the INSTALL_RESULT_* codes. INSTALL_RESULT_NONE means the installer could not
     * be used or no result arrived.
     */
    public int installApp(String filePath,String pkgName,String versionCode);
}
