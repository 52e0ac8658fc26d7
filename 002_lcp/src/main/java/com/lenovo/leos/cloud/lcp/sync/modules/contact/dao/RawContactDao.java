/*
 * Declares the contact store access used by sync, including visitor traversals over raw contacts
 * and their data rows, with optional SQL filters. It has ContentProviderOperation builders that
 * either return one operation or add a set to the caller's list for one batch. It also has lookups
 * by local id, Sid or phone number, and local contact counts. ProgressMocker uses
 * queryLocalContactNumber() as the upload count for a full sync.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;

import java.util.List;
import java.util.Map;

public interface RawContactDao {
	
	public interface DataVisitor{
		/**
		 * All three visitors receive each item with its index and the total, and return a boolean
		 * whose handling the implementation defines.
		 */
		boolean onVisit(Data data, int index, int total);
	}

	public interface RawContactVisitor {
		boolean onVisit(RawContact rawContact, int index, int total);
	}

	public interface ContactVisitor {
		/**
		 * Unlike the other visitors, this one receives a raw contact together with its list of
		 * data rows in one call.
		 */
		boolean onVisit(RawContact rawContact, List<Data> contactDatas, int index, int total);
	}
	
    public final static String SIM_LOWER = "sim";

	void traverseAllVisibleContact(ContactVisitor visitor, String accountSelection);

	/**
	 * 超集，也包括不可读不可见的联系人
	 */
	void traverseAllInvisibleContact(ContactVisitor visitor);

	void traverseAllContact(ContactVisitor visitor);

	/**
	 * Two ways to filter: a selection whose "?" placeholders are filled in order from
	 * selectionArgs, or a single where clause string.
	 */
	void traverseContact(ContactVisitor visitor, String selection, String[] selectionArgs);
	void traverseContact(ContactVisitor visitor, String whereCluse);

	void traverseAllContactData(DataVisitor visitor, String whereCluse);

    void traverseContactData(DataVisitor visitor, String selection, String[] selectionArgs, String groupBy);
	void traverseContactData(DataVisitor visitor, String whereCluse);

	void traverseRawContacts(RawContactVisitor visitor, String selection, String[] selectionArgs);

	/**
	 * 只缓冲可见联系人
	 */
	void fastTraverseVisibleContact(ContactVisitor visitor);

	void fastTraverseVisibleContact(ContactVisitor visitor, String whereCluse);

	/**
	 * 根据联系人cId查找联系人记录。
	 * 
	 * @param id
	 *            联系人在本地通讯录中的唯一标识。
	 * @return 返回null表示在系统中不存在此联系人。
	 */
	RawContact queryRawContact(int id);

	Data queryContactData(int id);
	
	/**
	 * 根据查询条件，批量删除联系人。
	 * 
	 * @param selection
	 *            SQL语句的WHERE中的条件。
	 * @param selectionArgs
	 *            条件中占位符"?"替换值， 对应于selection语句中占位符的顺序。
	 * @return ContentProviderOperation 删除联系人记录的操作对象。
	 */
	ContentProviderOperation newDeleteOpertion(String selection, String[] selectionArgs);

	/**
	 * 根据联系人cId删除联系人及其所有字段。
	 * 
	 * @return ContentProviderOperation
	 */
	ContentProviderOperation newDeleteOpertion(int id);

	ContentProviderOperation newLogicalDeleteOpertion(int contactCId);

	/**
	 * 更新联系人表中所有已更改的字段。只更新已更改部分。
	 * 
	 * @return ContentProviderOperation
	 */
	ContentProviderOperation newUpdateOpertion(RawContact rawContact);

	/**
	 * 仅更新联系人表中特定的字段。
	 * 
	 * @return ContentProviderOperation
	 */
	ContentProviderOperation newUpdateOpertion(RawContact rawContact, String... updateFields);

	/**
	 * The build methods add operations to the given list instead of returning them, so the caller
	 * can apply several contacts' operations in one batch.
	 */
	void buildCreateContactOpertions(List<ContentProviderOperation> operations, Contact contact);

	void buildCreateContactOpertions(List<ContentProviderOperation> operations, Contact contact, DataVisitor visitor);

	/**
	 * 删除某一联系人对应的类型为
	 * 
	 * <pre>
	 * GroupMembership.CONTENT_ITEM_TYPE,
	 * StructuredName.CONTENT_ITEM_TYPE
	 * 以外的项目
	 * </pre>
	 */
	void buildDeleteAllFieldsOpertions(List<ContentProviderOperation> operations, Contact contact);

	/**
	 * 删除某一联系人对应的类型为
	 * 
	 * <pre>
	 * Photo以外的文字、号码、邮件
	 * </pre>
	 */
	void buildDeleteTextFieldsOpertions(List<ContentProviderOperation> operations, Contact contact);
	
	/**
	 * 删除某一联系人对应的类型为
	 * 
	 * <pre>
	 * Photo以外的文字、号码、邮件、地址
	 * </pre>
	 */
	void buildDeleteNotGroupPortraitFieldsOpertions(List<ContentProviderOperation> operations, Contact contact);

	/**
	 * Takes the contact and group ids as strings, unlike the int ids used elsewhere.
	 */
	void buildDeleteGroupFieldsOpertions(List<ContentProviderOperation> operations, String cId,String cGId);
	
	/**
	 * 联系人信息点，即data表(可索引)项目的新增。<br>
	 * 应在联系人created之后才可以用此方法。
	 */
	void buildCreateFieldsOpertions(List<ContentProviderOperation> operations, Contact field);

	void buildCreateFieldsOpertions(List<ContentProviderOperation> operations, Contact contact, DataVisitor visitor);

	/**
	 * 通知软件，联系人未同步。
	 */
	int updateContactDirty(int contactCId);
	
	void updateContactGSid(RawContact rawConatct);
	
	int queryContactCId(String groupSId);

	String queryContactSId(int cId);

	/**
	 * ProgressMocker takes this count as the number of contacts to upload when the sync type is 1.
	 */
	int queryLocalContactNumber();
	
	int queryLocalContactNumber(String accountSelection, String[] accountIds);
	/**
	 * Returns an open Cursor, which the caller must close.
	 */
	Cursor getAllContactDataCursor(Context context,String selection, String[] accountIds,String orderby);

	void commitPrivateData();

	ContentProviderOperation newDeleteFieldDataOpertion(int dataCId);

	ContentProviderOperation newCreateFieldDataOperation(Data data);

	/**
	 * @param refBackIndex
	 *            有值时表示多条新Data数据共用一个联系人过程。
	 */
	void newCreateDataOperation(List<ContentProviderOperation> operations, Data data, int refBackIndex);
	
	int clearRawContacts();
	
	RawContact getRawContactByPhoneNo(String phoneNo);
	
	List<RawContact> getRawContactListByPhoneNos(String phoneNos);
	
	Map<String,String> loadAllPhoneNo2DisplayNameMap();
	
	RawContact getExtendRawContactInfo(int id);
	
}
