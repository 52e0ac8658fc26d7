/*
 * Looks up contact display names for phone numbers through the contacts provider and caches them
 * in a map keyed by SmsUtil.formatPhone. One instance is shared, created by the first getInstance
 * call with that call's context. getRawContactListByPhoneNos queries phone data rows matching the
 * given quoted lists. For each row, getExtendRawContactInfo reads that raw contact's
 * structured-name row and stores the name in the map, and getContactNameByAddress then answers
 * from the map.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContactNameFactory {
	
	public static final Uri CONTENT_URI_RAWCONTACT = ContactsContract.RawContacts.CONTENT_URI;
	public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;
	/**
	 * Column order matters: cursors are read by index, so index 2 is RAW_CONTACT_ID and index 3 is
	 * DATA1.
	 */
	private final static String[] CONTACT_DATA_FIELDS = new String[] {
        Data._ID,
        Data.MIMETYPE,
        Data.RAW_CONTACT_ID,
        Data.DATA1,
        Data.DATA2,
        Data.DATA3,
        Data.DATA4,
        Data.DATA5,
        Data.DATA6,
        Data.DATA7,
        Data.DATA8,
        Data.DATA9,
        Data.DATA10,
        Data.DATA11,
        Data.DATA12,
        Data.DATA13,
        Data.DATA14,
        Data.DATA15,
        Data.STARRED
		};

	
	/**
	 * Maps a formatted phone number to a name; cleared by setContactByPhoneNumSet and filled by
	 * getExtendRawContactInfo.
	 */
	private Map<String, String> allContactname;
	private static ContactNameFactory factory;
	private Context context;

	
	private ContactNameFactory(Context context) {
		this.context = context;
		allContactname = new HashMap<String, String>();
	}

	public void setContactByPhoneNumSet(Set<String> phoneNosSet){
		//clear
		allContactname.clear();
		StringBuilder phoneNos = new StringBuilder();
		StringBuilder otherPhoneNos = new StringBuilder();
		
		
		// Each number becomes a quoted list item, e.g. {123, 456} gives '123','456' and
		// '+86123','+86456' once the trailing comma is cut.
		for(String pid : phoneNosSet){
			phoneNos.append("'");
			phoneNos.append(pid);
			phoneNos.append("'");
			phoneNos.append(",");
			
			otherPhoneNos.append("'");
			otherPhoneNos.append("+86");
			otherPhoneNos.append(pid);
			otherPhoneNos.append("'");
			otherPhoneNos.append(",");
		}
		
		// Both builders grow in step, so one length check covers both; only a non-empty set has a
		// trailing comma to remove.
		if( phoneNos.length() != 0 ) {
			int len = phoneNos.length();
			phoneNos.delete(len-1, len);
				
			len = otherPhoneNos.length();
			otherPhoneNos.delete(len-1, len);
		} 
	}
	
	public String getContactNameByAddress(String address) {
		// Returns null when the formatted address has no cached name.
		return allContactname.get(SmsUtil.formatPhone(address));
	}
	
	
	public static ContactNameFactory getInstance(Context context){
		// Not synchronized; later calls return the first instance and ignore their context
		// argument.
		if (factory == null){
			factory = new ContactNameFactory(context);
		}
		return factory;
	}
	
	public List<RawContact> getRawContactListByPhoneNos( StringBuffer phoneNos, StringBuffer otherPhoneNos) {
		
		ContentResolver cr = context.getContentResolver();
		// Matches phone rows whose DATA1 is in phoneNos, or whose DATA4 is in otherPhoneNos or in
		// phoneNos reversed character by character. reverse() changes the caller's buffer in
		// place, e.g. '12','34' becomes '43','21'. The lists are joined straight into the SQL
		// text.
		Cursor c = cr.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, 
				Data.MIMETYPE + " = ?"
				+ " and (" + Data.DATA1 + " in ( " + phoneNos + ") "
				+ " or " + Data.DATA4 + " in ( " + otherPhoneNos + ") "
				+ " or " + Data.DATA4 + " in ( " + phoneNos.reverse() + ") "
				+ ")"
				, new String[]{ Phone.CONTENT_ITEM_TYPE}, null);
		
		List<RawContact> rawContacts = new ArrayList<RawContact>();
		if(c != null) {
			while(c.moveToNext()) {
				
				int data_raw_contact_id = c.getInt(2);				
				String phone = c.getString(3);
				
				// Called for its effect on allContactname; the returned RawContact is not kept.
				getExtendRawContactInfo(data_raw_contact_id, phone);
			}
			c.close();
		}
		
		return rawContacts;
	}
	

    private RawContact getExtendRawContactInfo(int dataRawContactId,String phoneNo) {
        ContentResolver cr = context.getContentResolver();
    	// 得到数据表的联系人信息
        Cursor c2 = cr.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
                Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE + " = ? ", new String[] {
                        String.valueOf(dataRawContactId), StructuredName.CONTENT_ITEM_TYPE }, null);
        RawContact rawContact = null;
        if(c2 != null) {
        	if(c2.moveToFirst()) {
        		// For a structured-name row DATA1 holds the display name. Only the first such row
        		// is used, and a raw contact without one adds nothing.
        		String given_name = c2.getString(3);

        		// A later row for the same formatted number overwrites the earlier name.
        		allContactname.put(SmsUtil.formatPhone(phoneNo), given_name);
        	}

    		c2.close();
    	}
  		
        return rawContact;
    }
}
