/*
 * Keeps one row per push application in the appdata content provider and keeps that application's
 * per-sid settings in PsPushConfData in step with it. Adding an app seeds its on/off setting, and
 * also content and require settings for some cmtypes; deleting an app removes those settings
 * before the row. Reads turn cursor columns 1 to 6 into the six named fields, so column 0 is
 * skipped and the provider's column order must match the field list. Inserts, updates and
 * deletions of pushtype "0" apps are announced by broadcasts.
 */
package com.lenovo.leos.push;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

public class PsPushAppData {
	private static final String INSERT_ACTION = "android.intent.action.PUSHAPP_INSERT";
	private static final String UPDATE_ACTION = "android.intent.action.PUSHAPP_UPDATE";
	
	private static final String FIELDNAME1 = "appid";
	private static final String FIELDNAME2 = "appname";
	private static final String FIELDNAME3 = "sid";
	private static final String FIELDNAME4 = "pushtype";
	private static final String FIELDNAME5 = "cmtype";
	private static final String FIELDNAME6 = "reserved";
	private static final Uri APPDATA_URI = Uri.parse("content://com.android.provider.pushsettingNew/appdata");
	
	/**
	 * Inserts the app row, and only if the insert returns a Uri does it write default settings
	 * under the sid. On/off "0" is written in every case; with pushtype "0" and cmtype "2" or "3",
	 * content "0" and require "1" are written as well. For example, pushtype "0" with cmtype "2"
	 * gives three settings plus an insert broadcast carrying sid and cmtype, while pushtype "1"
	 * gives only on/off and no broadcast. pushtype must be non-null, and so must cmtype when
	 * pushtype is "0".
	 */
	public static boolean addValue(Context context, String appid, String appname, String sid, String pushtype, String cmtype){
		
		ContentValues cv = new ContentValues();
		cv.put(FIELDNAME1, appid);
		cv.put(FIELDNAME2, appname);
		cv.put(FIELDNAME3, sid);
		cv.put(FIELDNAME4, pushtype);
		cv.put(FIELDNAME5, cmtype);
		// The reserved column is always written as an empty string, here and in setValue.
		cv.put(FIELDNAME6, "");
		
		ContentResolver cr = context.getContentResolver();
		
		Uri ret = cr.insert(APPDATA_URI,cv);
		if(ret != null){
			if(pushtype.equalsIgnoreCase("0")){
				if(cmtype.equalsIgnoreCase("1")){
					PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHONOFF, "0");
				}
				else if(cmtype.equalsIgnoreCase("2")){
					PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHONOFF, "0");
					PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHCONTENT, "0");
					PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHREQUIRE, "1");
				}
				else if(cmtype.equalsIgnoreCase("3")){
					PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHONOFF, "0");
					PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHCONTENT, "0");
					PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHREQUIRE, "1");
				}
				else{
					PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHONOFF, "0");
				}
			}
			else{
				PsPushConfData.addValue(context, sid, PsPushConfData.CONF_APPPUSHONOFF, "0");
			}
			
			if(pushtype.equalsIgnoreCase("0")) {
				Intent intent = new Intent(INSERT_ACTION);
				intent.putExtra(FIELDNAME3, sid);
				intent.putExtra(FIELDNAME5, cmtype);
				context.sendBroadcast(intent);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Looks the app up by name and removes its three settings under the sid read from the first
	 * matching row, then deletes every row with that name. Returns false if no row matched or
	 * nothing was deleted; the uninstall broadcast is sent only for pushtype "0".
	 */
	public static boolean delValue(Context context, String appname){
		String selection = "("+FIELDNAME2 + "=?)";
		String[] selectionArgs = new String[]{appname};
		
		ContentResolver cr = context.getContentResolver();
		
		Cursor cp = cr.query(APPDATA_URI, null, selection, selectionArgs, null);
		if(cp == null || cp.getCount() ==0)
			return false;
		
		cp.moveToFirst();
		// Columns 3 and 4 are read by position as sid and pushtype, the same layout that getValue
		// relies on.
		String sid = cp.getString(3);
		String pushtype = cp.getString(4);
		cp.close();
		
		// Settings are removed before the row. A false result from delValue, for a setting that
		// was never added, is ignored.
		PsPushConfData.delValue(context, sid, PsPushConfData.CONF_APPPUSHONOFF);
		PsPushConfData.delValue(context, sid, PsPushConfData.CONF_APPPUSHCONTENT);
		PsPushConfData.delValue(context, sid, PsPushConfData.CONF_APPPUSHREQUIRE);
		
		int ret = cr.delete(APPDATA_URI, selection, selectionArgs);
		if(ret > 0){
			if(pushtype.equalsIgnoreCase("0"))
			{
				Intent intent = new Intent("ContentManager.uninstall");				
				intent.putExtra(FIELDNAME3, sid);
				context.sendBroadcast(intent);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * With no row for the sid, this behaves exactly like addValue. Otherwise it updates the rows
	 * matched by appid, not by sid, and leaves appid itself unchanged. The update broadcast goes
	 * out whenever at least one row changes, whatever the pushtype, and no settings are touched.
	 */
	public static boolean setValue(Context context, String appid, String appname, String sid, String pushtype, String cmtype){
		
		if(getValue(context, sid) == null)
		{
			return addValue(context, appid, appname, sid, pushtype, cmtype);
		}
		ContentValues cv = new ContentValues();
		cv.put(FIELDNAME2, appname);
		cv.put(FIELDNAME3, sid);
		cv.put(FIELDNAME4, pushtype);
		cv.put(FIELDNAME5, cmtype);
		cv.put(FIELDNAME6, "");
		
		String selection = "("+FIELDNAME1 + "=?)";
		String[] selectionArgs = new String[]{appid};
		ContentResolver cr = context.getContentResolver();
		
		int ret = cr.update(APPDATA_URI, cv, selection, selectionArgs);
		if(ret > 0){
			Intent intent = new Intent(UPDATE_ACTION);
			intent.putExtra(FIELDNAME1, appid);
			intent.putExtra(FIELDNAME2, appname);
			intent.putExtra(FIELDNAME3, sid);
			intent.putExtra(FIELDNAME4, pushtype);
			intent.putExtra(FIELDNAME5, cmtype);
			intent.putExtra(FIELDNAME6, "");
			context.sendBroadcast(intent);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the first row whose sid matches, or null when none does; any further matches are
	 * ignored.
	 */
	public static ContentValues getValue(Context context, String sid){
		String selection = "("+FIELDNAME3 + "=?)";
		String[] selectionArgs = new String[]{sid};
		
		ContentResolver cr = context.getContentResolver();
		
		Cursor cp = cr.query(APPDATA_URI, null, selection, selectionArgs, null);
		if(cp == null || cp.getCount() == 0)
			return null;
		
		cp.moveToFirst();
		
		ContentValues cv = new ContentValues();
		cv.put(FIELDNAME1, cp.getString(1));
		cv.put(FIELDNAME2, cp.getString(2));
		cv.put(FIELDNAME3, cp.getString(3));
		cv.put(FIELDNAME4, cp.getString(4));
		cv.put(FIELDNAME5, cp.getString(5));
		cv.put(FIELDNAME6, cp.getString(6));
		cp.close();
		return cv;
	}
	
	/**
	 * Returns every row in provider order, or null rather than an empty vector when the table has
	 * no rows.
	 */
	public static Vector<ContentValues> getAllValue(Context context){
		ContentResolver cr = context.getContentResolver();
		
		Cursor cp = cr.query(APPDATA_URI, null, null, null, null);
		if(cp == null || cp.getCount() == 0)
			return null;
		
		Vector<ContentValues> vcv = new Vector<ContentValues>(cp.getCount());
		cp.moveToFirst();
		while(!cp.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put(FIELDNAME1, cp.getString(1));
			cv.put(FIELDNAME2, cp.getString(2));
			cv.put(FIELDNAME3, cp.getString(3));
			cv.put(FIELDNAME4, cp.getString(4));
			cv.put(FIELDNAME5, cp.getString(5));
			cv.put(FIELDNAME6, cp.getString(6));
			
			vcv.add(cv);
			cp.moveToNext();
		}
		cp.close();
		return vcv;		
	}
}
