/*
 * Reads and writes string settings stored as (sid, confname, confvalue) rows in a content provider
 * at a fixed URI, with sid grouping related entries. setValue updates an existing row, or falls
 * back to addValue to insert one. After a successful write, both send an UPDATE_ACTION broadcast
 * carrying the three fields; deletes send none. Lookups build their selection by quoting sid and
 * name into the where string and read the fourth column of matching rows. getPridValues and
 * getLridValues collect that column across all rows of one fixed sid.
 */
package com.lenovo.leos.push;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

public class PsPushUserData
{
    private static final Uri USERDATA_URI = Uri.parse("content://com.android.provider.pushsetting/userdata");
    
    /**
     * Column names used in the where clauses; addValue and setValue write the same names as
     * literals in ContentValues.
     */
    private static final String FIELDNAME1 = "sid";
    
    private static final String FIELDNAME2 = "confname";
    
    private static final String FIELDNAME3 = "confvalue";
    
    /**
     * Values of the sid column that group entries. For example, PsServerInfo uses SID_URL as a
     * per-service address cache and SID_URLDATA as the static fallback address.
     */
    public static final String SID_PUSS = "PushUser";
    
    public static final String SID_LUSS = "LenovoUser";
    
    public static final String SID_CONF = "ConfData";
    
    public static final String SID_DATA = "DataCache";
    
    public static final String SID_URL = "UrlCache";
    
    public static final String SID_URLDATA = "UrlData";
    
    // Push用户相关
    public static final String CONF_USSUSERNAME = "UserName";
    
    public static final String CONF_USSPASSWORD = "Password";
    
    public static final String CONF_USSACCOUNTTYPE = "AccountType";
    
    public static final String CONF_USSISLOGON = "IsLogon";
    
    public static final String CONF_USSLOGINTIME = "LoginTime";
    
    public static final String CONF_USSTGTDATA = "TgtData";
    
    private static final String UPDATE_ACTION = "android.intent.action.PUSHUSER_UPDATE";
    
    /**
     * Inserts without checking for an existing row; whether a duplicate pair is accepted depends
     * on the provider. Returns true only when insert yields a non-null Uri, and only then
     * broadcasts.
     */
    public static boolean addValue(Context context, String sid,
            String name, String value)
    {
        ContentValues values = new ContentValues();
        values.put("sid", sid);
        values.put("confname", name);
        values.put("confvalue", value);
        
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(USERDATA_URI, values);
        if (uri != null)
        {
            Intent bc = new Intent(UPDATE_ACTION);
            bc.putExtra("sid", sid);
            bc.putExtra("confname", name);
            bc.putExtra("confvalue", value);
            context.sendBroadcast(bc);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean delValue(Context context, String sid,
            String name)
    {
        // A prior lookup makes a missing pair return false without issuing a delete. A row whose
        // value is null also counts as missing here, since getValue returns null for it too.
        String oldvalue = getValue(context, sid, name);
        if (oldvalue == null)
        {
            return false;
        }
        
        String where = "(" + FIELDNAME1 + "=\"" + sid + "\") AND ("
                + FIELDNAME2 + "=\"" + name + "\")";
        ContentResolver resolver = context.getContentResolver();
        // True when at least one row matched, so all duplicates under the same sid and name are
        // removed in one call.
        int intRet = resolver.delete(USERDATA_URI, where, null);
        if (intRet > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Removes every row under sid. Returns false when none existed, and never broadcasts.
     */
    public static boolean delAllValue(Context context, String sid)
    {
        String where = "(" + FIELDNAME1 + "=\"" + sid + "\")";
        ContentResolver resolver = context.getContentResolver();
        int intRet = resolver.delete(USERDATA_URI, where, null);
        if (intRet > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean setValue(Context context, String sid,
            String name, String value)
    {
        // A null from getValue covers an absent row, a null stored value and a failed query; each
        // of these leads to an insert.
        if (getValue(context, sid, name) == null)
        {
            return addValue(context, sid, name, value);
        }
        
        ContentValues values = new ContentValues();
        values.put("confvalue", value);
        
        String where = "(" + FIELDNAME1 + "=\"" + sid + "\") AND ("
                + FIELDNAME2 + "=\"" + name + "\")";
        ContentResolver resolver = context.getContentResolver();
        // Only confvalue changes. The broadcast is sent only when the provider reports at least
        // one updated row.
        int intRet = resolver.update(USERDATA_URI, values, where, null);
        if (intRet > 0)
        {
            Intent bc = new Intent(UPDATE_ACTION);
            bc.putExtra("sid", sid);
            bc.putExtra("confname", name);
            bc.putExtra("confvalue", value);
            context.sendBroadcast(bc);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static String getValue(Context context, String sid,
            String name)
    {
        String where = "(" + FIELDNAME1 + "=\"" + sid + "\") AND ("
                + FIELDNAME2 + "=\"" + name + "\")";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        
        try
        {
            // Query exceptions are mapped to null, the same result as no match, so callers cannot
            // tell an error from a missing key.
            cursor = resolver.query(USERDATA_URI, null, where, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        
        if (null == cursor)
        {
            return null;
        }
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        
        cursor.moveToFirst();
        // Only the first matching row is used, and its value is read by position (index 3), so the
        // provider's column order decides which field comes back.
        String value = cursor.getString(3);
        
        cursor.close();
        return value;
    }
    
    /**
     * Returns every index-3 value under sid "PURealmid" in cursor order, or null rather than an
     * empty vector when there are none. Unlike getValue, it does not catch query exceptions.
     */
    public static Vector<String> getPridValues(Context context)
    {
        String where = "(" + FIELDNAME1 + "=\"" + "PURealmid" + "\")";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(USERDATA_URI, null, where, null, null);
        if (null == cursor)
        {
            return null;
        }
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }

        Vector<String> value = new Vector<String>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String prid = cursor.getString(3);
            value.add(prid);
            cursor.moveToNext();
        }

        cursor.close();
        return value;
    }
    
    /**
     * Same as getPridValues, but for sid "LURealmid".
     */
    public static Vector<String> getLridValues(Context context)
    {
        String where = "(" + FIELDNAME1 + "=\"" + "LURealmid" + "\")";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(USERDATA_URI, null, where, null, null);
        if (null == cursor)
        {
            return null;
        }
        
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        
        Vector<String> value = new Vector<String>();
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String lrid = cursor.getString(3);
            value.add(lrid);
            cursor.moveToNext();
        }
        
        cursor.close();
        return value;
    }
}
