/*
 * Collects the JSON key names and fixed values shared by the SMS cloud request and response
 * classes, so both sides of each exchange read and write the same fields. Implementers also get,
 * through Protocol, the toBytes method they override to serialize their JSON as UTF-8 bytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface SmsProtocol extends Protocol {
    /**
     * Value of "result" that means success; the response getters return -1 when "result" is
     * missing, so a missing field never counts as success.
     */
    int KEY_SUCCESS = 0;
    String KEY_RESULT = "result";
   
    String KEY_DEVICE_ID = "device_id";
    String KEY_PID = "pid";
    
    String KEY_ERROR = "error";
    String KEY_DATA = "data";
    String KEY_MONTH = "month";
    

    String KEY_PHONE="phone";
    String KEY_COUNT="count";
    
    String KEY_NUMS="nums";
    String KEY_PHONELIST="phonelist";
    String KEY_TIMESUM="timesum";
    String KEY_LOCKED="locked";
    
    String KEY_DIFF="diff";
    String KEY_C_ADD="c_add";
    String KEY_S_ADD="s_add";
    
    String KEY_CLIENT_ID = "client_id";
    String KEY_ADDRESS = "address";
    String KEY_DATE = "date";
    String KEY_STATUS = "status";
    String KEY_TYPE = "type";
    String KEY_SUBJECT = "subject";
    String KEY_BODY = "body";
    String KEY_SERVICE_CENTER = "service_center";
    String KEY_READ = "read";
    
    String LOCAL_NUMBER = "local_number";
    
    String LOCAL_TIME = "local_time";
    String LOCAL_CATOGARY = "local_catogary";
    
    
    /**
     * Counters of messages added and updated, read by the restore responses with optInt, so a
     * missing field reads as 0.
     */
    String KEY_ADD_NUM = "add_num";
    String KEY_UPDATE_NUM = "update_num";
    
    // 黑名单
    String SMS_BLACKLIST_TYPE = "sms";
    /**
     * Keys of the two phone-number arrays in a blacklist request; SmsBlackListRequest always sends
     * both, empty when unused.
     */
    String KEY_BLACKLIST_ADD = "add";
    String KEY_BLACKLIST_DEL = "del";
    
    String KEY_KEYWORD="keyword";
    
    String KEY_LIMIT="limit";
    String KEY_OFFSET="offset";
    String KEY_STIME="stime";
    String KEY_ETIME="etime";
    String KEY_SID="sid";
    String KEY_PHONES="phones";
    String KEY_REJECT_SID="reject_sid";
    String KEY_REJECT_PHONE="reject_phone";
    
    //智能排序
    String KEY_SORTBY_IMPORTANT = "sortby_important";
}
