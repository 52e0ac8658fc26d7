/*
 * Shared base for the contact sync wire messages. It holds the JSON key names used to build
 * requests and read replies. It also defines the Visitor callback that reply classes hand each
 * listed item to, and turns a message's text into bytes. toBytes encodes whatever toString
 * returns, so a subclass decides the body by overriding toString, as ContactChecksumRequest does
 * with its request JSON.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONObject;

public abstract class ContactProtocol implements Protocol {

    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_MERGER_CONTACT="mc";
    public static final String KEY_MERGER_COUNT="mcc";
    public static final String KEY_GROUP = "cg";//cg表示用户分组
    public static final String KEY_CONTACT_GROUP = "ct_cg";
    public static final String KEY_CONTACT = "ct";
    public static final String KEY_PORTRAIT = "pt";
    public static final String KEY_CLIENT_PORTRAIT="cpt";
    public static final String KEY_NFS_PORTRAIT="nfs_pt";
    public static final String KEY_OBJECT="object_key";
    public static final String KEY_PORTRAIT_LENGTH = "len";
    public static final String KEY_PORTRAIT_NAME = "img";
    public static final String KEY_PORTRAIT_ADLER="adler";
    public static final String KEY_PHOTO_LENGTH="photolength";
    public static final String KEY_PHOTO_PATH="path";
    public static final String KEY_PHOTO_OBJECT="key";

    public static final String KEY_CID = "cid";
    public static final String KEY_SID = "sid";

    /**
     * KEY_TITLE and KEY_NAME are the same key "n", so a title and a name cannot both be held in
     * one JSON object.
     */
    public static final String KEY_TITLE = "n";

    public static final String KEY_NAME = "n";
    public static final String KEY_CRC = "crc";
    /**
     * Same string as KEY_PORTRAIT_ADLER; ContactChecksumRequest writes each contact's adler value
     * under it, next to its crc.
     */
    public static final String KEY_ADLER = "adler";
    public static final String KEY_VERSION = "version";
    public static final String KEY_NO_CHANGE = "same";

    /**
     * These are upper-case variants, and JSON keys are case-sensitive, so "SID" and "sid" are
     * distinct fields.
     */
    public static final String KEY_PORTRAIT_PART_SID = "SID";
    public static final String KEY_PORTRAIT_PART_ADLER = "ADLER";

    public static final String KEY_PID = "pid";
    public static final String KEY_OPERATION = "op";

    /**
     * These name the lists inside each section of a checksum reply. ContactChecksumResponse reads
     * c_add as client ids, dup as cid/sid objects, and diff, s_delete and s_add as server ids.
     */
    public static final String KEY_DUP = "dup";
    public static final String KEY_DIFF = "diff";
    public static final String KEY_C_ADD = "c_add";
    public static final String KEY_S_DELETE = "s_delete";
    public static final String KEY_S_ADD = "s_add";
    public static final String KEY_ADD = "add";
    public static final String KEY_EXIST = "exist";
    public static final String KEY_C_EXIST = "cexist";
    
    public static final String KEY_S_DEL="s_del";
    public static final String KEY_S_DIFF="s_diff";
    public static final String KEY_C_DEL="c_del";
    public static final String KEY_C_DIFF = "c_diff";
    
    public static final String VAL_ADD = "add";
    public static final String VAL_DELETE = "delete";
    public static final String VAL_UPDATE = "update";

    public static final String KEY_RESULT = "result";
    public static final String KEY_ERROR = "error";
    public static final String KEY_COUNT = "count";
    public static final String KEY_FAIL = "fails";

    public static final String KEY_STARED = "st";
    public static final String KEY_FIELD = "fs";
    public static final String KEY_MIMIETYPE = "t";
    public static final String KEY_FLAG = "f";
    public static final String KEY_VALUE = "v";
    public static final String KEY_LIMIT="limit";
    public static final String KEY_KEYWORD="keyword";
    public static final String KEY_STATE="state";
    public static final String KEY_PHOTO="p";
    public static final String KEY_OFFSET="offset";
    public static final String KEY_LENGTH="length";
    public static final String KEY_RET_LENGTH="retLength";

    /**
     * Callers compare getResult against this. The base getResult also yields 0 when the result key
     * is absent, because optInt defaults to 0.
     */
    public static final int VAL_RESULT_0K = 0;
    public static final String PREPARE_TYPE_ADD = "ptadd";
    public static final String PREPARE_TYPE_DEL = "ptdelete";
    public static final String PREPARE_TYPE_MODIF = "ptmodif";
    public static final String KEY_DELETE = "delete";
    public static final String KEY_PHONE = "phone";
    public static final String PREPARE_KEY_NAME = "name";
    public static final String PREPARE_KEY_EMAIL = "email";
    public static final String KEY_TOTAL = "total";
    public static final String KEY_CUR = "cur";
    public static final String KEY_DELETE_EMPTY_CG = "delete_empty_cg";//判断是否删除无联系人的分组
    public static final String KEY_S_CHECKSUM = "s_checksum";
    public static final String KEY_P_SID = "psid";
    public static final String KEY_C_SID = "csid";

    /**
     * Receives one item of a reply list as a Bundle carrying cid, sid or both. Returning false
     * makes the traversals in ContactChecksumResponse stop before the next item.
     */
    public interface Visitor {
        boolean onVisit(Bundle cidsid);
    }

    @Override
    public byte[] toBytes() {
        String val = toString();
        // UTF-8 is tried first. Its UnsupportedEncodingException is swallowed so the default
        // charset is tried next, and an IllegalStateException is thrown only if that also fails.
        try {
            return val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            return val.getBytes(Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * CommonSyncResponse and ContactChecksumResponse each declare their own root that hides this
     * one, so code here sees only this initially empty object. Both of them override getResult to
     * read their own root.
     */
    protected JSONObject root = new JSONObject();

    public int getResult() {
        return root.optInt(KEY_RESULT);
    }
}
