/*
 * Describes one local backup and writes it as the header
 * "local_catogary:<module>;local_time:<millis>;local_number:<count>".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

public class SdcardBackupMetaInfo {
    
    public static final String ELEMENT_SEPERATOR = ";";
    public static final String VALUE_SEPERATOR = ":";
    
    public static final String LOCAL_NUMBER = "local_number";
    
    public static final String LOCAL_TIME = "local_time";
    
    public static final String LOCAL_CATOGARY = "local_catogary";
    
    public String fileFullPath;
    
    public String moduleName;
    
    public long backupTime;
    
    public int dataNumber;
   

    /**
     * The order is category, time, count; SDCardBackupUtil.readDataFromFile expects exactly three
     * ';' parts in this order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LOCAL_CATOGARY).append(VALUE_SEPERATOR).append(moduleName).append(ELEMENT_SEPERATOR);
        sb.append(LOCAL_TIME).append(VALUE_SEPERATOR).append(backupTime).append(ELEMENT_SEPERATOR);
        sb.append(LOCAL_NUMBER).append(VALUE_SEPERATOR).append(dataNumber);
        return sb.toString();
    }

    public byte[] toBytes() {
        try {
            // UTF-8 is a standard charset on every Java platform, so the catch branch is not
            // expected to run.
            return toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

}
