/*
 * Reads and writes the Android contacts provider for sync. Raw contacts and their data rows are
 * queried through ContentResolver, turned into RawContact and Data objects, and handed to visitor
 * callbacks one by one. Writes are not applied here: the builders return ContentProviderOperation
 * objects or append them to a caller's list, which the caller applies as a batch. Sync ids come
 * from PrivateContactData, keyed by raw contact id and currentUser, rather than from the
 * provider's source id column. Large data scans are split into slices by raw_contact_id modulo a
 * slice count, and a Traverser carries the running processed count across slices.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.PackageDataTraverser;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.SingleDataTraverser;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser.Traverser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RawContactDaoImpl implements RawContactDao{
	private static final String TAG = "RawConatactDaoImpl";  
	public static final Uri CONTENT_URI_RAWCONTACT = RawContacts.CONTENT_URI;
	public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;
	public static final Uri CONTENT_URI_CATEGORY = ContactsContract.Groups.CONTENT_URI;

	private Context context;
	/**
	 * User name passed with every PrivateContactData lookup and to each traverser; it is fixed for
	 * the life of this instance.
	 */
	private String currentUser;
	
	/**
	 * Written into SYNC1 of each raw contact inserted by buildCreateContactOpertions.
	 */
	private static final String LESYNC_MARK = "ES";
	
	/**
	 * Takes the user from LSFUtil.getUserName, so sid lookups are scoped to that account.
	 */
	public RawContactDaoImpl(Context context){
		this(context, LSFUtil.getUserName(context));
	}
	
	public RawContactDaoImpl(Context context, String user){
		this.context = context;
		this.currentUser = user;
	}
	
	/**
	 * cursorToContactData reads these by position: 0 _id, 1 mimetype, 2 raw_contact_id, 3 to 16
	 * data1 to data14 as strings, 17 data15 as a blob, then starred, account_type and sort_key at
	 * 18 to 20. Any new column must be appended.
	 */
	protected final String contactDataFields[] = { 
			"_id",
			"mimetype",
			"raw_contact_id",
			"data1",
			"data2",
			"data3",
			"data4",
			"data5",
			"data6",
			"data7",
			"data8",
			"data9",
			"data10",
			"data11",
			"data12",
			"data13",
			"data14",
			"data15",
			"starred",
			"account_type",
			"sort_key"
	};
	
	/**
	 * Columns are read by position in cursorToContact, so the order must not change.
	 */
	protected final String rawContactFields[] = {
			RawContacts._ID,
			RawContacts.STARRED,		//0:unstar , 1: star
			RawContacts.DELETED,
			RawContacts.SOURCE_ID,
			RawContacts.SYNC2,
			RawContacts.SYNC3,
			RawContacts.SYNC4,
			RawContacts.DIRTY,
			RawContacts.ACCOUNT_TYPE,
			RawContacts.ACCOUNT_NAME,
			RawContacts.VERSION,
			RawContacts.CONTACT_ID
	};

	/**
	 * Any exception while reading is printed and swallowed, so the caller can get a partly filled
	 * Data instead of an error. The sid is looked up by rawContactId, so every data row of one raw
	 * contact gets the same sid.
	 */
	public Data cursorToContactData(Cursor cursor) {
		Data data = new Data();
		try{
			data.cid = cursor.getInt(0);
			data.mimetype = cursor.getString(1); 
			data.rawContactId = cursor.getInt(2);
			data.data1 = cursor.getString(3); 
			data.data2 = cursor.getString(4); 
			data.data3 = cursor.getString(5);
			data.data4 = cursor.getString(6); 
			data.data5 = cursor.getString(7); 
			data.data6 = cursor.getString(8);
			data.data7 = cursor.getString(9);
			data.data8 = cursor.getString(10);
			data.data9 = cursor.getString(11);
			data.data10 = cursor.getString(12);
			data.data11 = cursor.getString(13);
			data.data12 = cursor.getString(14);
			data.data13 = cursor.getString(15);
			data.data14 = cursor.getString(16);
			data.data15 = cursor.getBlob(17);
			data.stared = cursor.getInt(18);
			// account_type and sort_key can be null in the provider; in that case the Data fields
			// keep their defaults.
			if (!cursor.isNull(19)) {
				data.accountType = cursor.getString(19);
			}
			if (!cursor.isNull(20))
				data.sortKey = cursor.getString(20);
			
			//特殊属性赋值
			data.sid = PrivateContactData.getContactSid(context, data.rawContactId, currentUser);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public void traverseContact(ContactVisitor visitor, String where, String[] whereArg) {
		// Passes no sort order, so rows come in whatever order the provider returns them.
		traverseContact(context, visitor, where, whereArg, null);
	}
	
	@Override
	public void traverseContact(ContactVisitor visitor, String contactCids) {
		// contactCids is spliced into the SQL text as given. For example "3,7" yields "_id in (
		// 3,7 )", so it must be a comma-separated list of raw contact ids.
		traverseContact(context, visitor, "_id in ( " + contactCids + " )", null, null);
	}
	
	/**
	 * A null cursor makes the traversal silently do nothing, so the visitor is never called. The
	 * finally block closes the cursor even if the visitor throws.
	 */
	private void traverseContact(Context context, ContactVisitor visitor, String where, String[] whereArg, String orderBy) {
		Cursor cursor;
		
		cursor = getContactCursor(context, where, whereArg, orderBy);
		if(cursor == null)
			return; 
		try {
			doTraverseContact(context, cursor, visitor);
		} finally {
			cursor.close();
		}
	}

	@Override
	public void traverseAllContact(ContactVisitor visitor) {
		// A null selection matches every raw contact, including rows whose deleted flag is set.
		traverseContact(visitor,null,null);
	}

	@Override
	public void traverseAllVisibleContact(ContactVisitor visitor, String orderBy) {
		traverseContact(context, visitor, RawContacts.DELETED + "=0" ,null, orderBy);
	}
	
	@Override
	public void traverseContactData(DataVisitor visitor, String contactDataCids) {
		// The ids here are data row _ids, not raw contact ids. They go through the sliced
		// traversal with a single-row traverser.
		traverseContactData(visitor, "_id in ( " + contactDataCids + " )",null,null);
	}

	/**
	 * total is the full cursor count, which includes rows skipped for a null _id, so the final
	 * index can stay below total. cur++ hands the visitor the index before incrementing. The
	 * visitor returns false to stop the scan early.
	 */
	private void doTraverseContact(Context context, Cursor cursor, ContactVisitor visitor) {
		int total, cur;
		
		total = cursor.getCount();
		cur = 0;
		while (cursor.moveToNext()) {
			if(cursor.isNull(0))
				continue;
			RawContact contact = cursorToContact(cursor);
			List<Data> fields = Collections.emptyList();
			// Deleted contacts get an empty list without a query. Each live contact costs one
			// extra data query.
			if(contact.deleted == 0)	//有效联系人读取field
				fields = queryContactFields(context, contact.cid);
			boolean ret = visitor.onVisit(contact, fields,cur++, total);
			if(!ret)
				break;
		}
	}


	@Override
	public void traverseRawContacts(RawContactVisitor visitor, String where, String[] whereArg) {
		Cursor cursor;
		
		cursor = getContactCursor(context, where, whereArg, null);
		if(cursor == null)
			return; 
		try {
			doTraverseRawContact(cursor, visitor);
		} finally {
			cursor.close();
		}
	}
	
	private void doTraverseRawContact(Cursor cursor, RawContactVisitor visitor) {
		int total, cur;
		
		total = cursor.getCount();
		cur = 0;
		while (cursor.moveToNext()) {
			RawContact contact = cursorToContact(cursor);
			boolean ret = visitor.onVisit(contact, cur++, total);
			if(!ret)
				break;
		}
	}


	/**
	 * On a null cursor this returns the immutable Collections.emptyList(), so callers must not add
	 * to the result.
	 */
	private List<Data> queryContactFields(Context context, int cid) {
		List<Data> ret;
		Cursor cursor;
		
		cursor = getContactDataCursor(context, cid);
		if(cursor == null)
			return Collections.emptyList();
		ret = new ArrayList<Data>();
		try {
			while (cursor.moveToNext()) {
				if(cursor.isNull(0))
					continue;
				Data field = cursorToContactData(cursor);
				ret.add(field);
			}
		} finally {
			cursor.close();
		}
		return ret;
	}


	/**
	 * Relies on the order of rawContactFields. Column 3 (SOURCE_ID) is fetched but not read;
	 * sourceid comes from PrivateContactData for this cid instead.
	 */
	private RawContact cursorToContact(Cursor cursor) {
		RawContact contact = new RawContact();
		contact.cid = cursor.getInt(0);
		contact.starred = cursor.getInt(1);
		contact.deleted = cursor.getInt(2);
		contact.sourceid = PrivateContactData.getContactSid(context, contact.cid, currentUser);
		contact.sync2 = cursor.getString(4);
		contact.sync3 = cursor.getString(5);
		contact.sync4 = cursor.getString(6);
		contact.dirty = cursor.getInt(7);
		contact.accountType = cursor.getString(8);
		contact.accountName = cursor.getString(9);
		contact.version = cursor.getInt(10);
		contact.contactId = cursor.getInt(11);
		return contact;
	}

	/**
	 * Protected so a subclass can change how raw contacts are queried. Every raw-contact traversal
	 * goes through here.
	 */
	protected Cursor getContactCursor(Context context, String where, String[] whereArg, String orderBy) {
		Cursor cursor;
		ContentResolver cr = context.getContentResolver();  
		cursor = cr.query(CONTENT_URI_RAWCONTACT, rawContactFields, where, whereArg, orderBy);
		return cursor;
	}

	/**
	 * Selects all data rows belonging to one raw contact.
	 */
	private Cursor getContactDataCursor(Context context, int cid) {
		Cursor cursor;
		
	    ContentResolver cr = context.getContentResolver();
	    cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA,
	    		contactDataFields,
                "raw_contact_id=?",
                new String[] { String.valueOf(cid) }, null);
		return cursor;
	}
	
	/**
	 * Selects a single data row by its own _id.
	 */
	private Cursor getContactDataCursorById(Context context, int id) {
		Cursor cursor;
		
	    ContentResolver cr = context.getContentResolver();
	    cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA,
	    		contactDataFields,
                "_id=?",
                new String[] { String.valueOf(id) }, null);
		return cursor;
	}

	@Override
	public Cursor getAllContactDataCursor(Context context, String where, String[] whereArg, String orerBy) {
		Cursor cursor;		
		ContentResolver cr = context.getContentResolver();
		cursor = cr.query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, where, whereArg, orerBy);
		return cursor;
	}
	
	@Override
	public void traverseAllContactData(DataVisitor visitor, String orerBy) {
		traverseContactData(visitor, null, null, orerBy);
	}

	@Override
	public void traverseContactData(DataVisitor visitor, String where,
			String[] whereArg, String orerBy) {
		// SingleDataTraverser gets the visitor and user; the sliced scan feeds it one cursor per
		// slice.
		Traverser traverser = new SingleDataTraverser(context, currentUser, visitor);
		pageTraverseContactData(traverser, where, whereArg, orerBy);
	}	

	/**
	 * A first query counts matching rows and is closed at once; then loop = total/1000 + 1 slices
	 * are read. With 2500 rows, loop is 3 and the slices are raw_contact_id % 3 = 0, 1 and 2. With
	 * 0 rows, loop is 1 and "% 1 = 0" matches everything. Slicing on raw_contact_id keeps all rows
	 * of one contact in the same slice.
	 */
	private void pageTraverseContactData(Traverser traverser, String where, String[] whereArg, String orerBy) {
		Cursor cusor;
		cusor = getAllContactDataCursor(context, where, whereArg, null);
		if(cusor == null)
			return;
		int total = cusor.getCount();
		cusor.close();
		
		/**
		 * 把所有的domian data拆分成N份，各自独立执行，每循环一次新建一次游标
		 * 对  raw_contact_id 取余， 每次把余数进行匹配
		 */
		int loop = total/1000 + 1;    
		int told = 0;

		for(int i = 0; i < loop; i++){
			String srlWhere = null;
			// The caller's where is wrapped in parentheses so that an OR inside it cannot bypass
			// the modulo filter. whereArg is reused unchanged because the slice condition has no
			// placeholders.
			if(TextUtils.isEmpty(where))
				srlWhere = "raw_contact_id % " + loop + " = " + i ;
			else
				srlWhere = "(" + where + ") and raw_contact_id % " + loop + " = " + i ;

			// If one slice query returns null, the remaining slices are abandoned, not skipped.
			cusor = getAllContactDataCursor(context, srlWhere, whereArg, orerBy);
			if(cusor == null)
				return; 
			try {
				//正常的遍历操作，将每次遍历后传回的总已处理续加到新一轮的循环中
				told = traverser.traverseData(total, told, cusor);
			} finally {
				cusor.close();
			}
		}
	
	}

	/**
	 * 开始加速遍历
	 */
	@Override
	public void fastTraverseVisibleContact(ContactVisitor visitor,
			String contactDataCids) {
		// With null or empty ids the selection stays null, so every data row is scanned; the
		// selection carries no deleted filter. Ordering by raw_contact_id keeps each contact's
		// rows adjacent within a slice for PackageDataTraverser.
		String whereContact = null;
		if(!TextUtils.isEmpty(contactDataCids))
			whereContact = "raw_contact_id in ( " + contactDataCids + " )";
		
		Traverser traverser = new PackageDataTraverser(context, currentUser, visitor);
		pageTraverseContactData(traverser, whereContact, null, "raw_contact_id");

	}

	@Override
	public void fastTraverseVisibleContact(ContactVisitor visitor) {
		fastTraverseVisibleContact(visitor, null);
	}

	@Override
	public ContentProviderOperation newDeleteOpertion(String where, String[] whereArgs) {
		// Under the contacts contract, a delete flagged CALLER_IS_SYNCADAPTER removes rows
		// outright instead of only marking them deleted.
		Uri uri = CONTENT_URI_RAWCONTACT.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		return ContentProviderOperation.newDelete(uri).withSelection(where, whereArgs).build();
	}
	
	@Override
	public ContentProviderOperation newDeleteOpertion(int cid) {
		Uri uri = CONTENT_URI_RAWCONTACT.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		return ContentProviderOperation.newDelete(uri).withSelection(RawContacts._ID + " = ? ", new String[]{cid+""}).build();
	}
	
	@Override
	public ContentProviderOperation newLogicalDeleteOpertion(int cid) {
		// Without the sync adapter flag, the provider marks the row deleted for later sync instead
		// of removing it.
		return ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT).withSelection(RawContacts._ID + " = ? ", new String[]{cid+""}).build();
	}
	
	@Override
	public ContentProviderOperation newUpdateOpertion(RawContact contact) {
        // Writes only sourceid, dirty and deleted; the other columns are left as they are.
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT);
        b.withSelection(RawContacts._ID + " = ? ", new String[]{contact.cid + ""})
    	 .withValue(RawContacts.SOURCE_ID, contact.sourceid)
         .withValue(RawContacts.DIRTY, contact.dirty)
         .withValue(RawContacts.DELETED, contact.deleted);
        return b.build();
	}
	
	@Override
	public ContentProviderOperation newUpdateOpertion(RawContact contact,String ... attributes) {
		// A null or empty attribute list falls back to the three-column update, which does not
		// change aggregation mode.
		if(attributes == null || attributes.length ==0)
			return newUpdateOpertion(contact);
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT);
        b.withSelection(RawContacts._ID + " = ? ", new String[]{contact.cid + ""})
        	.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
        for(String a:attributes){
        	if(RawContacts.SOURCE_ID.equals(a))
        		b.withValue(RawContacts.SOURCE_ID, contact.sourceid);
        	else if(RawContacts.DIRTY.equals(a))
        		b.withValue(RawContacts.DIRTY, contact.dirty);
        	else if(RawContacts.DELETED.equals(a))
        		b.withValue(RawContacts.DELETED, contact.deleted);
        	else if(RawContacts.STARRED.equals(a))
        		b.withValue(RawContacts.STARRED, contact.starred);
        	else if(RawContacts.SYNC4.equals(a))
        		b.withValue(RawContacts.SYNC4, contact.sync4);
        	else
        		throw new IllegalArgumentException("attribute " + a + " not allowed to update");
        }
       return b.build();
	}
	

	@Override
	public void updateContactGSid(RawContact contact) {
		// Stores the sid through PrivateContactData, not in the provider; commitPrivateData is the
		// call here that persists PrivateContactData.
		PrivateContactData.setContactSid(context, contact.cid, contact.sourceid, currentUser);
	}

	@Override
	public RawContact queryRawContact(int cid) {
		Cursor cursor = null;
		
		try {
			// cid is an int, so concatenating it into the selection needs no quoting. A null
			// cursor and an empty result both return null.
			cursor = getContactCursor(context, RawContacts._ID + "=" + cid, null, null);
			if(cursor == null)	//error or not found
				return null;
			if(cursor.moveToNext())
				return cursorToContact(cursor);
			else
				return null;
		} finally{
			if(cursor != null )
				cursor.close();
		}
	}

	@Override
	public int queryContactCId(String sid) {
		return PrivateContactData.getContactCid(context, sid, currentUser);
	}

	@Override
	public String queryContactSId(int cid) {
		return PrivateContactData.getContactSid(context, cid, currentUser);
	}

	@Override
	public Data queryContactData(int cid) {
		Cursor cursor = null;
		try{
			cursor = getContactDataCursorById(context, cid);
			if(cursor != null && cursor.moveToNext())
				return cursorToContactData(cursor);
			else
				return null;
		} finally{
			if(cursor != null )
				cursor.close();
		}
	}

	@Override
	public void traverseAllInvisibleContact(ContactVisitor visitor) {
		// Matches every raw contact whose deleted flag is non-zero.
		traverseContact(context, visitor, RawContacts.DELETED + "<>0" ,null, null);
	}

	@Override
	public void buildCreateContactOpertions(List<ContentProviderOperation> ops,Contact contact) {
		buildCreateContactOpertions(ops,contact,null);
	}
	
	@Override
	public void buildCreateContactOpertions(List<ContentProviderOperation> ops,Contact contact,DataVisitor dataVisitor) {
		ContentProviderOperation op;
        // backRefIndex is the position the raw contact insert will take in ops. For example, with
        // 4 earlier operations it is 4, and every data insert below takes the new raw contact's id
        // from result 4. The list must therefore be applied as one batch in order, with nothing
        // removed before this index.
        int backRefIndex = ops.size();
		op = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT)
				.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
				.withValue(RawContacts.STARRED, contact.starred)
				.withValue(RawContacts.SYNC1, LESYNC_MARK)
				.withValue(RawContacts.DIRTY, 0)
				.build();
		if(op != null)
			ops.add(op);
		
        List<Field> privateData = contact.fields;
        // Null fields are skipped. A field that fails is logged and skipped, so the contact is
        // still created without it. The visitor sees each Data before its insert is built.
        for(int i = 0;  i < privateData.size(); i++){
        	Field ldata = privateData.get(i);
        	try{
    	        if(ldata != null){             
    	        	Data rawData = ldata.toData();
    	        	if(dataVisitor != null)
    	        		dataVisitor.onVisit(rawData, i, privateData.size());
    	            newCreateDataOperation(ops, backRefIndex, rawData);
    	        }
        	}
        	catch(Exception e){
        		// Only fields with a non-null value are logged.
        		if(ldata.value != null)
        			Log.w(TAG, "Field Create Failed[mimetype:" + ldata.mimetype
    						+ ";flag:" + ldata.flag
    						+ ";value:" + ldata.value.toString()
    						+ "]");
        	}
        }
	}
	
	
	/**
	 * Unlike the public overload, this one links raw_contact_id by back reference, for a raw
	 * contact created in the same batch. Null columns are left out so the provider's defaults
	 * apply.
	 */
	private void newCreateDataOperation(List<ContentProviderOperation> ops, int backRefIndex, Data data) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA);
		if (data.mimetype != null)
			builder.withValue("mimetype", data.mimetype);
		builder.withValueBackReference("raw_contact_id", backRefIndex);
		if (data.data1 != null)
			builder.withValue("data1", data.data1);
		if (data.data2 != null)
			builder.withValue("data2", data.data2);
		if (data.data3 != null)
			builder.withValue("data3", data.data3);
		if (data.data4 != null)
			builder.withValue("data4", data.data4);
		if (data.data5 != null)
			builder.withValue("data5", data.data5);
		if (data.data6 != null)
			builder.withValue("data6", data.data6);
		if (data.data7 != null)
			builder.withValue("data7", data.data7);
		if (data.data8 != null)
			builder.withValue("data8", data.data8);
		if (data.data9 != null)
			builder.withValue("data9", data.data9);
		if (data.data10 != null)
			builder.withValue("data10", data.data10);
		if (data.data11 != null)
			builder.withValue("data11", data.data11);
		if (data.data12 != null)
			builder.withValue("data12", data.data12);
		if (data.data13 != null)
			builder.withValue("data13", data.data13);
		if (data.data14 != null)
			builder.withValue("data14", data.data14);
		if (data.data15 != null)
			builder.withValue("data15", data.data15);
        ContentProviderOperation op = builder.build();
        if(op != null)
        	ops.add(op);
	}
	
	/**
	 * Selects every data row of the contact except photo rows, so text fields can be replaced
	 * while the picture is kept.
	 */
	private static final String NOT_PORTRAIT_WHERE = "raw_contact_id = ? and mimetype <> ?";
	
	@Override
	public void buildDeleteTextFieldsOpertions(List<ContentProviderOperation> ops,Contact contact){
		ContentProviderOperation op = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
		.withSelection(NOT_PORTRAIT_WHERE,
				new String[]{contact.cid+"", "vnd.android.cursor.item/photo"})
		.build();
		if(op != null)
			ops.add(op);
	}
	
	/**
	 * Like NOT_PORTRAIT_WHERE, but group membership rows are also kept.
	 */
	private static final String NOT_GROUP_PORTRAIT_WHERE = "raw_contact_id = ? and mimetype <> ? and mimetype <> ? ";
					
	@Override
	public void buildDeleteNotGroupPortraitFieldsOpertions(List<ContentProviderOperation> ops,Contact contact) {
		ContentProviderOperation op = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
		.withSelection(NOT_GROUP_PORTRAIT_WHERE,
				new String[]{contact.cid+"", "vnd.android.cursor.item/photo","vnd.android.cursor.item/group_membership"})
		.build();
		if(op != null)
			ops.add(op);
	}
	
    @Override
    public void buildDeleteGroupFieldsOpertions(List<ContentProviderOperation> ops,String rawContactid,String groupRowid) {
		ContentProviderOperation op = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
		.withSelection("raw_contact_id = ? and mimetype = ? and data1 = ?",
				new String[]{rawContactid, "vnd.android.cursor.item/group_membership",groupRowid})
		.build();
		if(op != null)
			ops.add(op);
	}	
	
	@Override
	public void buildDeleteAllFieldsOpertions(List<ContentProviderOperation> ops,Contact contact){
		// Deletes every data row of the contact, photo and group membership rows included.
		ContentProviderOperation op = ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
		.withSelection("raw_contact_id = ? ",
				new String[]{contact.cid+""})
		.build();
		if(op != null)
			ops.add(op);
	}
	
	@Override
	public void buildCreateFieldsOpertions(List<ContentProviderOperation> ops, Contact contact) {
		buildCreateFieldsOpertions(ops, contact, null);
	}

	@Override
	public void buildCreateFieldsOpertions(List<ContentProviderOperation> ops, Contact contact, DataVisitor dataVisitor) {
        List<Field> rawDatas = contact.fields;
        for(int i = 0;  i < rawDatas.size(); i++){
        	Field ldata = rawDatas.get(i);
        	try{
	        	Data rawData = ldata.toData();
	        	if(dataVisitor != null)
	        		dataVisitor.onVisit(rawData, i, rawDatas.size());
	            newCreateDataOperation(ops, rawData, contact.cid);
        	}
        	catch(Exception e){
        		if(ldata != null && ldata.value != null)
        			Log.w(TAG, "Field Create Failed[mimetype:" + ldata.mimetype
    						+ ";flag:" + ldata.flag
    						+ ";value:" + ldata.value.toString()
    						+ "]");
        	}
        }
	}
	
	@Override
	public void newCreateDataOperation(List<ContentProviderOperation> ops, Data data, int referRawContactId) {
		data.rawContactId = referRawContactId;
        ops.add(newCreateFieldDataOperation(data));
	}
	
	@Override
	public ContentProviderOperation newDeleteFieldDataOpertion(int dataCid) {
		return ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
				.withSelection("_id = ? ", new String[]{dataCid+""})
				.build();
	}
	
	@Override
	public void commitPrivateData() {
		PrivateContactData.persist(context);
	}

	@Override
	public ContentProviderOperation newCreateFieldDataOperation(
			Data rawData) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA);
		if (rawData.mimetype != null)
			builder.withValue("mimetype", rawData.mimetype);
		builder.withValue("raw_contact_id", rawData.rawContactId);
		if (rawData.data1 != null)
			builder.withValue("data1", rawData.data1);
		if (rawData.data2 != null)
			builder.withValue("data2", rawData.data2);
		if (rawData.data3 != null)
			builder.withValue("data3", rawData.data3);
		if (rawData.data4 != null)
			builder.withValue("data4", rawData.data4);
		if (rawData.data5 != null)
			builder.withValue("data5", rawData.data5);
		if (rawData.data6 != null)
			builder.withValue("data6", rawData.data6);
		if (rawData.data7 != null)
			builder.withValue("data7", rawData.data7);
		if (rawData.data8 != null)
			builder.withValue("data8", rawData.data8);
		if (rawData.data9 != null)
			builder.withValue("data9", rawData.data9);
		if (rawData.data10 != null)
			builder.withValue("data10", rawData.data10);
		if (rawData.data11 != null)
			builder.withValue("data11", rawData.data11);
		if (rawData.data12 != null)
			builder.withValue("data12", rawData.data12);
		if (rawData.data13 != null)
			builder.withValue("data13", rawData.data13);
		if (rawData.data14 != null)
			builder.withValue("data14", rawData.data14);
		if (rawData.data15 != null)
			builder.withValue("data15", rawData.data15); 
		
		return builder.build();
	}

	@Override
	public int updateContactDirty(int dirty) {
        
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.DIRTY, dirty);  
        long st = System.currentTimeMillis();
        int effict = cr.update(CONTENT_URI_RAWCONTACT, values, null, null);
        Log.d("RawContactDaoImpl", "update all contact dirty = " + dirty + ", effict: " + effict + "," + (System.currentTimeMillis()-st));
        return effict;
        
	}

	@Override
	public RawContact getRawContactByPhoneNo(String phoneNo) {
		Cursor c = getRawContactCursorByPhoneNo(phoneNo);
		RawContact rawContact = null;
		if(c != null) {
			if(c.moveToFirst()) {
				Data rawContactData = cursorToContactData(c);
				rawContact = getExtendRawContactInfo(rawContactData.rawContactId,phoneNo);			
			}
			c.close();
		}
		return rawContact;
	}
	
	private Cursor getRawContactCursorByPhoneNo(String phoneNo) {
		Cursor c= context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, constructGetRawContactCursorByPhoneNoWhere(),
                 new String[] { "vnd.android.cursor.item/phone_v2",phoneNo}, null);
		return c;
	}

	protected String constructGetRawContactCursorByPhoneNoWhere() {
		return "mimetype = ? and data1 = ? ";
	}

	/**
	 * Takes only the first name row; displayName is that row's data1.
	 */
	private RawContact getExtendRawContactInfo(int rawContactId,String phoneNo) {
		Cursor c = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, "raw_contact_id = ? and mimetype = ? ",
                 new String[] { String.valueOf(rawContactId),"vnd.android.cursor.item/name"}, null);
		RawContact rawContact = null;
		if(c != null) {
			if(c.moveToFirst()){
				Data name = cursorToContactData(c);
				rawContact = new RawContact();
				rawContact.cid = rawContactId;
				rawContact.phoneNo = phoneNo;
				rawContact.displayName = name.data1;
			}
			c.close();
		}
		return rawContact;
	}
	
	@Override
	public RawContact getExtendRawContactInfo(int rawContactId) {
		Cursor c = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, "raw_contact_id = ? and mimetype = ? ",
                 new String[] { String.valueOf(rawContactId),"vnd.android.cursor.item/name"}, null);
		RawContact rawContact = null;
		if(c != null) {
			if(c.moveToFirst()){
				Data name = cursorToContactData(c);
				rawContact = new RawContact();
				rawContact.cid = rawContactId;
				rawContact.displayName = name.data1;
			}
			c.close();
		}
		return rawContact;
	}

	@Override
	public List<RawContact> getRawContactListByPhoneNos(String phoneNos) {
		Cursor c = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, constructGetRawContactListByPhoneNosWhere(phoneNos),
                 new String[] { "vnd.android.cursor.item/phone_v2"}, null);
		List<RawContact> rawContacts = new ArrayList<RawContact>();
		if(c != null) {
			while(c.moveToNext()){
				Data phone = cursorToContactData(c);
				RawContact rawContact = getExtendRawContactInfo(phone.rawContactId,phone.data1);
				if(rawContact != null)
					rawContacts.add(rawContact);
			}
			c.close();
		}
		return rawContacts;
	}
	
	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
		return "mimetype = ? and data1 in ( " + phoneNos + ") ";
	}

	@Override
	public Map<String, String> loadAllPhoneNo2DisplayNameMap() {
		Cursor c = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, contactDataFields, constructLoadAllPhoneNo2DisplayNameMapWhere(),
                 new String[] { "vnd.android.cursor.item/phone_v2"}, null);
		Map<String,String> phone2NameMap= new HashMap<String, String>();
		if(c != null) {
			while(c.moveToNext()){
				Data phone = cursorToContactData(c);
				phone2NameMap.put(formatPhone(phone.data1),phone.rawContactId+"");
			}
			c.close();
		}
		return phone2NameMap;
	}

	/**
	 * "+86 10-1234" loses the prefix, becoming " 10-1234", and then all non-digits, giving
	 * "101234". Null or empty input is returned unchanged.
	 */
	private String formatPhone(String basePhone) {
		if(TextUtils.isEmpty(basePhone))
			return basePhone;
		String tempAddress = null;
		if(basePhone.startsWith("+86"))
			tempAddress = basePhone.substring(3);
		else
			tempAddress = basePhone;
		tempAddress = tempAddress.replaceAll("[^\\d]", "");
		return tempAddress;
	}

	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		return "mimetype = ? ";
	}
	
	@Override
	public int queryLocalContactNumber() {
		Cursor contactCursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { RawContacts._ID };
			String where = constructQueryRawContactNumberWhere();
			contactCursor = cr.query(RawContacts.CONTENT_URI, projection, where,
					null, null);
			if (contactCursor == null)
				return -1;
			else {
				return contactCursor.getCount();
			}

		} catch (Exception e) {
			LogUtil.e(e);
			return -1;
		} finally{
			if(contactCursor != null)
				contactCursor.close();
		}
	}
	
	@Override
	public int queryLocalContactNumber(String selections, String[] selectionArgs) {
		Cursor contactCursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { RawContacts._ID };
			contactCursor = cr.query(RawContacts.CONTENT_URI, projection, selections,
					selectionArgs, null);
			if (contactCursor == null)
				return -1;
			else {
				return contactCursor.getCount();
			}
		} catch (Exception e) {
			LogUtil.e(e);
			return -1;
		}finally {
			DBUtil.close(contactCursor);
		}
	}

	protected String constructQueryRawContactNumberWhere() {
		return " " + RawContacts.DELETED + " = 0 ";
	}

	@Override
	public int clearRawContacts() {
		Uri uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		int batchSize = 100;
		int total = queryLocalContactNumber();
		int deleteTimes = total/batchSize +1;
		try{
			for (int i = 0; i < deleteTimes; i++) {
				String baseWhere = RawContacts._ID + " % " +deleteTimes + " = " + i ;
				context.getContentResolver().delete(uri, wrapClearWhere(baseWhere), null);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return total;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return total;
	}

	/**
	 * Hook for subclasses to narrow each clearing delete; by default the modulo condition is used
	 * alone.
	 */
	protected String wrapClearWhere(String baseWhere) {
		return baseWhere;
	}

}
