/*
 * Stores name/value settings in the confdata content provider, keyed by sid and setting name;
 * SID_PUSH holds the global push settings such as on/off and the start and stop times. Both
 * delValue and setValue call getValue first to decide whether a row exists. addValue broadcasts
 * every successful insert. setValue broadcasts updates for other sids unconditionally, but for
 * SID_PUSH the broadcast depends on whether the current time of day falls inside the stored
 * start-stop window and on which setting changed.
 */
package com.lenovo.leos.push;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

public class PsPushConfData {
	//define the special service id for push service
	public static final String SID_PUSH = "PushService";
	
	//define the  conf items
	public static final String CONF_LPSSERVERADDR = "LpsServerAddress";
	public static final String CONF_PUSHONOFF = "PushOnoff";
	public static final String CONF_PUSHSTARTTIME = "PushStartTime";
	public static final String CONF_PUSHSTOPTIME = "PushStopTime";
	public static final String CONF_PUSHINTERNALTIME = "PushInternalTime";
	public static final String CONF_PUSHFILELIMIT = "PushFileLimit";	
	/**
	 * These three per-app settings are stored under an app's own sid; PsPushAppData seeds and
	 * removes them.
	 */
	public static final String CONF_APPPUSHONOFF = "Onoff";
	public static final String CONF_APPPUSHCONTENT = "PushContent";
	public static final String CONF_APPPUSHREQUIRE = "PushRequire";		
	
	private static final String UPDATE_ACTION = "android.intent.action.PUSHCONF_UPDATE";
	
	private static final String FIELDNAME1 = "sid";
	private static final String FIELDNAME2 = "confname";
	private static final String FIELDNAME3 = "confvalue";
	private static final Uri CONFDATA_URI = Uri.parse("content://com.android.provider.pushconf/confdata");
	
	/**
	 * Broadcasts the new sid, name and value only when the provider returns a Uri for the insert.
	 */
	public static boolean addValue(Context context, String sid, String confNname, String confValue){
		ContentValues cv = new ContentValues();
		cv.put(FIELDNAME1, sid);
		cv.put(FIELDNAME2, confNname);
		cv.put(FIELDNAME3, confValue);
		
		ContentResolver cr = context.getContentResolver();
		
		Uri ret = cr.insert(CONFDATA_URI,cv);
		if(ret != null){
			Intent intent = new Intent(UPDATE_ACTION);
			intent.putExtra(FIELDNAME1, sid);
			intent.putExtra(FIELDNAME2, confNname);
			intent.putExtra(FIELDNAME3, confValue);
			context.sendBroadcast(intent);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false without deleting anything when getValue finds no row; otherwise it deletes
	 * every row with this sid and name.
	 */
	public static boolean delValue(Context context, String sid, String confname){
		String curValue = getValue(context, sid, confname);
		if(curValue == null)
			return false;
		String selection = "("+FIELDNAME1 + "=?) AND (" + FIELDNAME2 + "=?)";
		String[] selectionArgs = new String[]{sid, confname};
		
		ContentResolver cr = context.getContentResolver();
		
		int ret = cr.delete(CONFDATA_URI, selection, selectionArgs);
		if(ret > 0)
			return true;
		return false;
	}
	
	/**
	 * Updates the value when a row for this sid and name exists; otherwise it falls through to
	 * addValue, which sends its own broadcast.
	 */
	public static boolean setValue(Context context, String sid, String confname, String confvalue){
		
		if(getValue(context, sid, confname) == null)
		{
			return addValue(context, sid, confname, confvalue);
		}
		ContentValues cv = new ContentValues();
		cv.put(FIELDNAME3, confvalue);
		
		String selection = "("+FIELDNAME1 + "=?) AND ("+FIELDNAME2 + "=?)";
		String[] selectionArgs = new String[]{sid, confname};
		ContentResolver cr = context.getContentResolver();
		
		int ret = cr.update(CONFDATA_URI, cv, selection, selectionArgs);
		
		if(ret > 0){
			// Both times are read for every sid, not only SID_PUSH, in "H:M" form, e.g. "22:30"
			// gives 1350 minutes. If either is unset or malformed, the whole day counts as in range.
			String targetStr = getValue(context,SID_PUSH, CONF_PUSHSTARTTIME);
			String endStr = getValue(context,SID_PUSH, CONF_PUSHSTOPTIME);
			
			int target = toMinutes(targetStr);
			int end = toMinutes(endStr);
			if(target < 0 || end < 0){
				target = 0;
				end = 24*60;
			}
			
			//find current time
			Time currentTime = new Time();
			currentTime.setToNow();
			// Local time of day in minutes, e.g. 07:05 gives 425; the comparisons below include
			// both ends of the window.
			int current = currentTime.hour*60+currentTime.minute;
			
			if(sid.equalsIgnoreCase(SID_PUSH)){
			
				boolean isInRange = false;
				//DECIDE STARTTIME < STOPTIME OR not
				if( target <= end){
					if(target <= current && current <= end)
					{
						//fits in range, trigger an update 
						isInRange = true;
						Intent intent = new Intent(UPDATE_ACTION);
						intent.putExtra(FIELDNAME1, sid);
						intent.putExtra(FIELDNAME2, confname);
						intent.putExtra(FIELDNAME3, confvalue);
						context.sendBroadcast(intent);				
				
					}
				}
				else{		
					if((target <= current && current <= 1500) || (current <= end))
					{
						//fits, in range
						isInRange = true;
						Intent intent = new Intent(UPDATE_ACTION);
						intent.putExtra(FIELDNAME1, sid);
						intent.putExtra(FIELDNAME2, confname);
						intent.putExtra(FIELDNAME3, confvalue);
						context.sendBroadcast(intent);				
					}
				}
				// Outside the window, only a change to the start or stop time itself is broadcast;
				// other SID_PUSH settings are stored with no update broadcast.
				if(!isInRange)
				{
					if(confname.equalsIgnoreCase(CONF_PUSHSTARTTIME)){
						Intent intent = new Intent(UPDATE_ACTION);
						intent.putExtra(FIELDNAME1, sid);
						intent.putExtra(FIELDNAME2, confname);
						intent.putExtra(FIELDNAME3, confvalue);
						context.sendBroadcast(intent);			
				
					}
					else if(confname.equalsIgnoreCase(CONF_PUSHSTOPTIME)){
						Intent intent = new Intent(UPDATE_ACTION);
						intent.putExtra(FIELDNAME1, sid);
						intent.putExtra(FIELDNAME2, confname);
						intent.putExtra(FIELDNAME3, confvalue);
						context.sendBroadcast(intent);				
			
					}		
				}
				
				// An on/off change also gets a broadcast on its own action, so inside the window
				// it produces two broadcasts, one per action.
				if(confname.equalsIgnoreCase(CONF_PUSHONOFF)){
					Intent intent = new Intent("android.intent.action.PUSHONOFF_UPDATE");			
					intent.putExtra(FIELDNAME1, sid);
					intent.putExtra(FIELDNAME2, confname);
					intent.putExtra(FIELDNAME3, confvalue);
					context.sendBroadcast(intent);							
				}
			}
			else{
				// Settings of any other sid are broadcast on every successful update, without the
				// time check.
				Intent intent = new Intent(UPDATE_ACTION);
				intent.putExtra(FIELDNAME1, sid);
				intent.putExtra(FIELDNAME2, confname);
				intent.putExtra(FIELDNAME3, confvalue);
				context.sendBroadcast(intent);				
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Computes hours*60 plus minutes, e.g. "22:30" gives 1350 and "8:05:59" gives 485, because
	 * parts after the second colon are ignored. A null string, a missing colon or a non-number
	 * throws a RuntimeException that becomes -1. Values are not range-checked, so "30:00" gives
	 * 1800.
	 */
	private static int toMinutes(String hm){
		try{
			String[] v = hm.split(":");
			return Integer.valueOf(v[0])*60 + Integer.valueOf(v[1]);
		}catch(RuntimeException e){
			return -1;
		}
	}
	
	/**
	 * Reads the value by position from column 3 of the first row that matches sid and name. A
	 * query that throws, or that returns no cursor or no rows, yields null. Every path that
	 * receives a cursor closes it.
	 */
	public static String getValue(Context context, String sid, String confname){
		String selection = "("+FIELDNAME1 + "=?) AND (" + FIELDNAME2 +"=?)";
		String[] selectionArgs = new String[]{sid, confname};
		
		ContentResolver cr = context.getContentResolver();
		Cursor cp;
		try{
			cp = cr.query(CONFDATA_URI, null, selection, selectionArgs, null);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
		
		if(cp == null)
			return null;
		
		if(cp.getCount() == 0){
			cp.close();
			return null;
		}
		else{
			cp.moveToFirst();
			String value =  cp.getString(3);
			cp.close();
			return value;
		}
		
	}	
}
