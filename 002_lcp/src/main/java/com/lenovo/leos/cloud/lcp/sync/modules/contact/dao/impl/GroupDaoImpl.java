/*
 * Reads and writes contact groups through the platform contacts provider and turns their rows into
 * Group objects. Each group's sync id is looked up per user through PrivateContactData rather than
 * taken from the row. Every query passes its condition through wrapWhere, which ANDs in an account
 * filter built once in the constructor when SIM contacts are not backed up; deleteGroups and
 * clearGroups use the same filter. Traversal methods stream rows to a GroupVisitor that can stop
 * early. The new...Opertion methods only build ContentProviderOperation objects for a caller to
 * apply as a batch.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class GroupDaoImpl implements GroupDao {
    private Context context;
    /**
     * User name passed to PrivateContactData, so group sync ids are read and written separately
     * for each user.
     */
    private String currentUser;
    
    public static final Uri CONTENT_URI_GROUP = ContactsContract.Groups.CONTENT_URI;
    
    /**
     * Account filter SQL taken from PhoneRawContactDaoImpl; it stays null when SIM contacts are to
     * be backed up, and wrapWhere then leaves conditions unchanged.
     */
    private String accountWhere = null;

    public GroupDaoImpl(Context context, String currentUser) {
        this.context = context;
        this.currentUser = currentUser;
        // Built once here, so a later change to the backup option or the account setting does not
        // affect this instance.
        if(!LCPOptions.I().backupSimCardContact()){
            accountWhere = PhoneRawContactDaoImpl.buildExcludableAccountWhere(context).toString();
        }
    }
    
    /**
     * Order matters: cursorToGroup reads indexes 0 to 3 as _ID, TITLE, DIRTY and DELETED, so these
     * positions must stay in step with it; SOURCE_ID is queried but not read there.
     */
    private static final String[] GROUP_FIELDS = new String[]{
        ContactsContract.Groups._ID, 
        ContactsContract.Groups.TITLE, 
        ContactsContract.Groups.DIRTY, 
        ContactsContract.Groups.DELETED, 
        ContactsContract.Groups.SOURCE_ID
    };
    
    @Override
    public void traverseVisiableGroup(GroupVisitor visitor){
        // Only rows whose DELETED flag is 0, still narrowed by the account filter.
        Cursor dataCursor = getGroupCursor(context, ContactsContract.Groups.DELETED + " =0 ", null);
        traverseGroups(visitor, dataCursor);
    }

    private void traverseGroups(GroupVisitor visitor, Cursor dataCursor) {
        // A failed query gives a null cursor, and the visitor is then never called.
        if(dataCursor == null ){
            return;
        }
        try{
            doTraverseGroup(dataCursor, visitor);
        }finally{
            // Closed even if the visitor throws.
            dataCursor.close();
        }
    }
    @Override
    public void traverseAllGroup(GroupVisitor visitor){
        // A null condition covers deleted groups too, unless the account filter narrows the rows.
        Cursor dataCursor = getGroupCursor(context, null, null);
        traverseGroups(visitor, dataCursor);
    }
    
    /**
     * The index passed to the visitor counts only visited rows, while total is the raw cursor
     * count including skipped rows. For example, 5 rows with one null _ID give indexes 0 to 3,
     * each with total 5.
     */
    private void doTraverseGroup(Cursor groupCursor, GroupVisitor visitor) {
        final int total = groupCursor.getCount();
        int cur = 0;
        
        while(groupCursor.moveToNext()){
            if (groupCursor.isNull(0)){ continue;  /*bypass invalid cursor data*/ }
            Group group = cursorToGroup(groupCursor);
            // Returning false from onVisit stops the traversal after this group.
            boolean goOon = visitor.onVisit(group, cur++, total);
            if(!goOon){
                break;
            }
        }
    }
    
    
    private Group cursorToGroup(Cursor groupCursor) {
        Group group;
        group = new Group();
        group.cid = groupCursor.getInt(0);
        group.title = groupCursor.getString(1);
        group.dirty = groupCursor.getInt(2);
        group.deleted = groupCursor.getInt(3);
        // sourceid comes from per-user private storage keyed by the group id, not from the
        // SOURCE_ID column.
        group.sourceid = PrivateContactData.getGroupSid(context, group.cid, currentUser);
        return group;
    }
    
    
    private Cursor getGroupCursor(Context context, String where, String[] params ){
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CONTENT_URI_GROUP, GROUP_FIELDS, wrapWhere(where), params, null);
    }

    /**
     * Example: a condition 'deleted =0' with account filter X gives 'deleted =0 and (X)'. An empty
     * condition yields X alone, and with no account filter the condition is returned unchanged,
     * even if null.
     */
    private String wrapWhere(String where) {
        if (TextUtils.isEmpty(accountWhere)){ return where;}
        if(TextUtils.isEmpty(where)){ return accountWhere; }
        return new StringBuilder(where).append(" and (").append(accountWhere).append(")").toString();
    }

    @Override
    public ContentProviderOperation newCreateOpertion(final Group group) {
        // New groups are inserted as visible, and only title and source id are set.
        return ContentProviderOperation.newInsert(CONTENT_URI_GROUP)
                .withValue(ContactsContract.Groups.TITLE, group.title)
                .withValue(ContactsContract.Groups.SOURCE_ID, group.sourceid)
                .withValue(ContactsContract.Groups.GROUP_VISIBLE, 1)
                .build();
    }
    
    @Override
    public ContentProviderOperation newDeleteOpertion(final int cid) {
        // CALLER_IS_SYNCADAPTER=true makes the provider remove the row outright instead of only
        // flagging it as deleted.
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        return ContentProviderOperation.newDelete(deleteUri)
                .withSelection(ContactsContract.Groups._ID + "=" + cid, null)
                .build();
    }
    
    @Override
    public ContentProviderOperation newUpdateOpertion(final Group group) {
        // Overwrites title, source id and dirty flag of the row with this _ID; DELETED is left
        // unchanged.
        return ContentProviderOperation.newUpdate(CONTENT_URI_GROUP)
                .withSelection(ContactsContract.Groups._ID + "=" + group.cid, null)
                .withValue(ContactsContract.Groups.TITLE, group.title)
                .withValue(ContactsContract.Groups.SOURCE_ID, group.sourceid)
                .withValue(ContactsContract.Groups.DIRTY, group.dirty)
                .build();
    }
    
    private static final String _ID = ContactsContract.Groups._ID;
    /***
     * 仅当指定属性更新组信息（_ID不能更新）
     */
    @Override
    public ContentProviderOperation newUpdateOpertion(final Group group, String ...attributes) {
        // Without attribute names this falls back to the full three-column update.
        if (attributes == null || attributes.length == 0){
            return newUpdateOpertion(group);
        }
        
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_GROUP);
        builder.withSelection(_ID + "=" + group.cid, null);
        
        // Each named column is copied from the group. Any other name, _ID included, throws
        // IllegalArgumentException before anything is built. For example, TITLE and DIRTY update
        // just those two columns.
        for (String attr : attributes) {
            if(ContactsContract.Groups.TITLE.equals(attr)){
                builder.withValue(ContactsContract.Groups.TITLE, group.title);
            }else if(ContactsContract.Groups.SOURCE_ID.equals(attr)){
                builder.withValue(ContactsContract.Groups.SOURCE_ID, group.sourceid);
            }else if(ContactsContract.Groups.DIRTY.equals(attr)){
                builder.withValue(ContactsContract.Groups.DIRTY, group.dirty);
            }else if(ContactsContract.Groups.DELETED.equals(attr)){
                builder.withValue(ContactsContract.Groups.DELETED, group.deleted);
            }else{
                throw new IllegalArgumentException("attribute " + attr +" not allowed to update" );
            }
        }
        
        
        return builder.build();
    }

    @Override
    public List<Group> queryGroupsByClientIds(String commaIds) {
        List<Group> groups = new ArrayList<Group>();
        // commaIds goes verbatim into the IN list, so it must already be comma-separated numeric
        // ids: '3,7' gives '_id in ( 3,7 )'.
        Cursor groupCursor = getGroupCursor(context, new StringBuilder(_ID).append(" in ( ").append(commaIds).append(" )").toString(), null);
        try {
            while(groupCursor != null && groupCursor.moveToNext()){
                // Rows with a null id are skipped, as in the traversals.
                if(groupCursor.isNull(0)){
                    continue;
                }
                Group group = cursorToGroup(groupCursor);
                groups.add(group);
            }
        } finally{
            if(groupCursor != null) groupCursor.close();
        }
        return groups;
    }

    @Override
    public List<Group> queryDeletedGroups(){
        List<Group> groups = new ArrayList<Group>();
        // Groups flagged as deleted, meaning DELETED is non-zero.
        Cursor groupCursor = getGroupCursor(context, ContactsContract.Groups.DELETED+ "<>0", null);
        try {
            while(groupCursor != null && groupCursor.moveToNext()){
                if(groupCursor.isNull(0)){
                    continue;
                }
                Group group = cursorToGroup(groupCursor);
                groups.add(group);
            }
        } finally{
            if(groupCursor != null) groupCursor.close();
        }
        return groups;
    }
    
    @Override
    public Group loadGroup(String groupId)
            throws InvalidParameterException {
        Group group = null;
        ContentResolver resolver = context.getContentResolver();
        // The id is a bound argument. Only the first matching row is converted, and the result is
        // null when nothing matches or the query returns no cursor.
        Cursor c = resolver.query(CONTENT_URI_GROUP, GROUP_FIELDS, wrapWhere(_ID + " = ? "), new String[]{groupId}, null);
        if(c != null){
            if(c.moveToNext()){
                group = cursorToGroup(c);
            }
            c.close();
        }
        return group;
    }
    
    @Override
    public void deleteGroups(int ... groupIds ){
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        
        // One provider delete per id, each narrowed by the account filter; an empty array deletes
        // nothing.
        for (int id : groupIds) {
            context.getContentResolver().delete(deleteUri, wrapWhere(_ID + " = "+id), null);
        }
    }
    
    @Override
    public void clearGroups(){
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        // wrapWhere(null) yields just the account filter, or null when there is none, in which
        // case every group row is deleted.
        context.getContentResolver().delete(deleteUri, wrapWhere(null), null);
    }

    @Override
    public Group queryGroup(int cid) {
        Cursor groupCursor = null;
        try {
            // Returns the first matching row converted to a Group, or null when none matches.
            groupCursor = getGroupCursor(context, _ID + "=" + cid, null);
            if (groupCursor != null && groupCursor.moveToNext()) {
                return cursorToGroup(groupCursor);
            }
        } finally{
            if (groupCursor != null) {
                groupCursor.close();
            }
        }
        
        return null;
    }
    @Override
    public ContentProviderOperation newDeleteOpertion(final String sourceid) {
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        return ContentProviderOperation.newDelete(deleteUri)
                .withSelection(ContactsContract.Groups.SOURCE_ID + "= ? ", new String[]{sourceid})
                .build();
    }
    
    @Override
    public ContentProviderOperation newClearDeletedGroups() {
        Uri deleteUri = CONTENT_URI_GROUP.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
        // When the batch is applied, this purges every row still flagged with DELETED = 1.
        return ContentProviderOperation.newDelete(deleteUri)
                .withSelection(ContactsContract.Groups.DELETED + "= 1" , null)
                .build();
    }
    
    @Override
    public Uri createGroup(final Group group) {
        // Only the title is set; insert returns the new row's Uri, or null if the provider did not
        // insert it.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, group.title);
        return context.getContentResolver().insert( CONTENT_URI_GROUP, values );
    }
    
    @Override
    public String queryGroupSid(int cid) {
        // The sid getter, setter and delete all go to per-user storage keyed by group id and
        // currentUser.
        return PrivateContactData.getGroupSid(context, cid, currentUser);
    }
    
    @Override
    public void deleteGroupsSid(int cid) {
        PrivateContactData.delGroupSid(context, cid, currentUser);
    }
    @Override
    public void updateGroupsSid(int cid, String sid) {
        PrivateContactData.setGroupSid(context, cid, sid, currentUser);
    }
    @Override
    public Group queryGroupByTitle(String title) {
        // A null title returns null without a query; otherwise the first exact title match in
        // provider order is returned.
        if (title == null){ return null;}
        Cursor groupCursor = null;
        try {
            groupCursor = getGroupCursor(context, ContactsContract.Groups.TITLE + " = ? ", new String[]{title});
            if (groupCursor != null && groupCursor.moveToNext()) {
                return cursorToGroup(groupCursor);
            }
        } finally{
            if (groupCursor != null) {
                groupCursor.close();
            }
        }
        return null;
    }
}
