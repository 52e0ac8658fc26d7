/*
 * Narrows the raw-contact and contact-data queries of RawContactDaoImpl to phone contacts by
 * ANDing an extra SQL condition, wherePhone, into every where clause it overrides. wherePhone is
 * built lazily by checkAndBuildMTKWhere and then reused. It starts from
 * buildExcludableAccountWhere, which excludes configured account types. It adds a SIM-contact
 * exclusion only when probe queries show the provider accepts the indicate_phone_or_sim_contact
 * column. Each override calls checkAndBuildMTKWhere before reading wherePhone.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

public class PhoneRawContactDaoImpl extends RawContactDaoImpl {
    /**
     * Cached phone filter: null means not built yet, and once set it is never rebuilt for this
     * instance.
     */
    String wherePhone = null;
    private Context context;
    
    public PhoneRawContactDaoImpl(Context context) {
        // The signed-in user name from LSFUtil is used as the current user.
        this(context, LSFUtil.getUserName(context));
    }

    public PhoneRawContactDaoImpl(Context context, String currentUser) {
        super(context, currentUser);
        this.context = context;
    }

    /**
     * 第一次使用时判断是否有MTK数据：
     * MTK数据有专门标记indicate_phone_or_sim_contact，
     * 而标准AOSP没有该字段
     */
    private void checkAndBuildMTKWhere(){
        if (wherePhone != null){ return; }
        Cursor rawContactCursor = null; 
        Cursor dataCursor = null;
        try {
            //TODO 兼容部分不支持contactsContract.Contacts.INDICATE_PHONE_SIM等MTK联系人的sim卡联系人过滤
            ContentResolver contentResolver = context.getContentResolver();
            // Probe queries: if either throws, the exception is swallowed and that cursor stays
            // null, which selects the fallback branch below.
            rawContactCursor = contentResolver.query(
                    CONTENT_URI_RAWCONTACT, rawContactFields, 
                    " indicate_phone_or_sim_contact >= 1 ", null, null);
            dataCursor = contentResolver.query(
                    CONTENT_URI_RAWCONTACT_DATA, contactDataFields, 
                    " indicate_phone_or_sim_contact >= 1 ", null, null);
        } catch (Exception e) {
        }finally{
            //没有数据通讯录可能抛出异常。
            DBUtil.close(rawContactCursor, dataCursor);
        }
        
        
        StringBuilder notSimBuilder = new StringBuilder();
        
        StringBuilder baseBuilder = buildExcludableAccountWhere(context);
        
        //两个查询都成功，说明存在indicate_phone_or_sim_contact字段，需排除sim卡联系人
        if (rawContactCursor != null && dataCursor != null){
            // Example: with base filter B this gives '(B) and (indicate_phone_or_sim_contact is
            // null or indicate_phone_or_sim_contact < 1)'. The probe cursors are already closed at
            // this point; only whether they are null is used.
            notSimBuilder.append("(").append(baseBuilder.toString()).append(")")
                .append(" and (indicate_phone_or_sim_contact is null")
                .append(" or indicate_phone_or_sim_contact < 1)");
        }else{
            notSimBuilder.append(baseBuilder.toString());
        }
        
        wherePhone = notSimBuilder.toString();
    }
    
    /***
     * 为通讯录查询添加账户条件过滤
     * <key>CONTACT_SYNC_EXCLUDABLE_ACCOUNTS</key> 
     */
    public static StringBuilder buildExcludableAccountWhere(Context context) {
        
        String account_type = "account_type";
        // Comma-separated account types read from settings, with a default list passed to
        // SettingTools.readString.
        String excludableAccounts = SettingTools.readString(context, "CONTACT_SYNC_EXCLUDABLE_ACCOUNTS", "sim,com.tencent.mm.account,com.google,com.android.exchange");
        String excludableWhere = null;
        if(!TextUtils.isEmpty(excludableAccounts)){
            String[] accounts = excludableAccounts.split(",");

            
            for (String account : accounts) {
                // Blank entries are skipped, and the ' 1 = 1 ' seed lets every account be appended
                // with ' and '. For example, 'sim,,x' gives ' 1 = 1  and lower(account_type) not
                // like '%sim%' and lower(account_type) not like '%x%''.
                if(TextUtils.isEmpty(account.trim())){ continue; }
                if (TextUtils.isEmpty(excludableWhere)){
                    excludableWhere = " 1 = 1 ";
                }
                excludableWhere = excludableWhere + " and lower("+account_type+") not like '%"+account+"%'";
            }
        }

        //ACCOUNT_TYPE 可能为空
        StringBuilder b = new StringBuilder();
        // With no usable entries the result is ' 1 = 1', which matches every row. Otherwise rows
        // with a null account_type are always kept, along with rows matching none of the excluded
        // types. The result is not parenthesized, so callers wrap it themselves.
        if (TextUtils.isEmpty(excludableWhere)){
            b.append(" 1 = 1");
        }else{
            b.append(account_type).append(" is null ")
                .append(" or ")
                .append(" ( ")
                .append(excludableWhere)
                .append(" ) ") ;
        }
        return b;
    }
    
    @Override
    protected Cursor getContactCursor(final Context context, String where, String[] params, String orderBy) {
        where = wrapPhoneWhere(where);
        ContentResolver contentResolver = context.getContentResolver();

        return contentResolver.query(CONTENT_URI_RAWCONTACT, rawContactFields, where, params, orderBy);
    }

    /**
     * An empty condition becomes wherePhone alone. Otherwise both sides are parenthesized and
     * ANDed, so 'a=1' gives '(a=1) and (P)' for phone filter P.
     */
    private String wrapPhoneWhere(String where) {
        checkAndBuildMTKWhere();
        if (TextUtils.isEmpty(where)){
            where = wherePhone;
        }else {
            where = new StringBuilder("(").append(where).append(") and (").append(wherePhone).append(")").toString();
        }
        return where;
    }

    @Override
    public Cursor getAllContactDataCursor(final Context context, String where, String[] whereParams, String orderBy) {
        where = wrapPhoneWhere(where);
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, where, whereParams, orderBy);
    }

    @Override
    protected String constructGetRawContactCursorByPhoneNoWhere() {
        checkAndBuildMTKWhere();
        // Two placeholders are left for the caller's arguments: the MIME type and the phone
        // number.
        return new StringBuilder(ContactsContract.Data.MIMETYPE ).append(" = ? and ")
                .append(ContactsContract.CommonDataKinds.Phone.DATA1).append(" = ? ")
                .append(" and (").append(wherePhone).append(")")
                .toString();
    }
    
    @Override
    protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
        checkAndBuildMTKWhere();
        // phoneNos is inserted verbatim into the IN list, so it must already be formatted as SQL
        // list items.
        return new StringBuilder(ContactsContract.Data.MIMETYPE).append(" = ? and ")
                .append(ContactsContract.CommonDataKinds.Phone.DATA1).append(" in ( ").append(phoneNos).append(") ")
                .append(" and (").append(wherePhone).append(")")
                .toString();
    }

    @Override
    protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
        checkAndBuildMTKWhere();
        return new StringBuilder(ContactsContract.Data.MIMETYPE ).append(" = ? ")
                .append(" and (").append(wherePhone).append(")")
                .toString();
    }
    
    @Override
    protected String constructQueryRawContactNumberWhere() {
        checkAndBuildMTKWhere();
        // Restricts to raw contacts whose DELETED flag is 0 and that pass the phone filter.
        return new StringBuilder(" ").append(RawContacts.DELETED).append(" = 0 ")
                .append(" and (").append(wherePhone).append(")")
                .toString();
    }
    
    @Override
    protected String wrapClearWhere(String baseWhere) {
        checkAndBuildMTKWhere();
        return new StringBuilder(String.valueOf(baseWhere)).append(" and (").append(wherePhone).append(")").toString();
    }
}
