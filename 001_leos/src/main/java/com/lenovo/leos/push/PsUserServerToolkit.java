/*
 * Obtains and caches credentials for a push user service: an account id and password, a
 * ticket-granting value (tgt) with its ttl, and per-host service tickets (st). All values live in
 * PsPushUserData under the "PushUser" section. registerAccount, getTgtData and newTgtData are
 * synchronized within a process and also take an exclusive lock on uss.lck, under the files
 * directory of the package chosen by getPackageName, to serialize across processes. Server replies
 * starting with "USS" are error codes, and "USS-0120" triggers one fresh tgt fetch and a retry.
 * getStData and newStData first make sure a logon happened via newTgtData, then fetch or reuse a
 * service ticket without taking the file lock.
 */
package com.lenovo.leos.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.List;

public class PsUserServerToolkit {
	private static final String TAG = "RK_PUSHSDK";
	private static final String LENOVO_USER = "com.lenovo.leos.pushsetting";
	private static final String PUSH_ENGINE = "com.lenovo.leos.pushengine";

	/**
	 * Runs a shell command through Runtime.exec and returns its standard output. Lines are
	 * appended without separators and the whole is trimmed. On IOException it logs and returns
	 * whatever was read so far, which may be "".
	 */
	private static String runResult(String cmdstr) {   
        String str = "";   
        String result = "";   
        StringBuilder sb = new StringBuilder();   
        Runtime runtime = Runtime.getRuntime();   
        try {   
            Process process = runtime.exec(cmdstr);   
            InputStream inputstream = process.getInputStream();   
            InputStreamReader inputstreamreader = new InputStreamReader(inputstream);   
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);   
            while ((str = bufferedreader.readLine()) != null) {   
                sb.append(str);   
            }   
            bufferedreader.close();   
        } catch (IOException e) {   
            Log.w("SerialUtil", "IOException", e);   
        }   
        result = sb.toString().trim();   
        return result;   
    }   
	
	/**
	 * Returns 0 when a user name is already stored or registration succeeds, and 210 when the lock
	 * file cannot be opened or locked. For a "USS" error reply it returns the digits from index 5
	 * on: "USS-0130" gives "130" and so 130, which the tgt methods turn back into "USS-0130" by
	 * prefixing "USS-0".
	 */
	public static synchronized int registerAccount(Context context) {
		if(PsLogUtil.getDebugLevel(context) > 0)
		{
			Log.i(TAG, "registerAccount(): Enter register account.");
		}
		
		String package_name = getPackageName(context);
		
		// The path comes from getPackageName, so every process that resolves the same package
		// shares one lock file.
		String path = "/data/data/" + package_name + "/files/";

		// The lock file is shared between processes, so it is made world accessible.
		File file = new File(path + "uss.lck");
		// The directory and the empty lock file are created only when the file is missing, and the
		// chmod calls run only then. 711 lets other users traverse the directory without listing
		// it, and 666 lets them open the file read-write, which the "rw" mode below needs.
		if (!file.exists()) {
			file = new File(path);
			file.mkdirs();
			file = new File(path + "uss.lck");
			try {
				file.createNewFile();
				runResult("chmod 711 /data/data/" + package_name + "/files");
				runResult("chmod 666 " + path + "uss.lck");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		RandomAccessFile mRAFile;
		FileChannel mFChannel;
		FileLock mFLock;

		try {
			mRAFile = new RandomAccessFile("/data/data/" + package_name + "/files/uss.lck", "rw");
			mFChannel = mRAFile.getChannel();

			// lock() blocks until an exclusive lock on the whole file is held. Such locks are held
			// per JVM process, and a second overlapping lock in the same process throws rather
			// than waits, which is why the method is also synchronized.
			mFLock = mFChannel.lock();
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "registerAccount(): get file lock.");
			}
		} catch (FileNotFoundException e) {
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "registerAccount(): FileNotFoundException failure.");
			}
			e.printStackTrace();
			return 210;
		} catch (IOException e) {
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "registerAccount(): IOException failure.");
			}
			e.printStackTrace();
			return 210;
		} 
		// This check runs again under the lock because another process may have registered while
		// this one waited. An existing name returns 0 without a server call.
		String name = PsPushUserData.getValue(context, "PushUser", "UserName");
		if (name != null && !(name.equalsIgnoreCase(""))) {
			
			try {
				mFLock.release();
				mFChannel.close();
				mRAFile.close();   
			} catch (IOException e) {
				e.printStackTrace();
			}   
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "registerAccount(): Leave register account.");
			}
			return 0;
		} else {
			String result = PsUserServerRequest.registerAccount(context);
			if (result.substring(0, 3)
					.equalsIgnoreCase("USS")) {
				try {
					mFLock.release();
					mFChannel.close();
					mRAFile.close();   
				} catch (IOException e) {
					e.printStackTrace();
				}   
				if(PsLogUtil.getDebugLevel(context) > 0)
				{
					Log.i(TAG, "registerAccount(): Leave register account.");
				}
				// The lock is released before the parsed error code is returned, so other
				// processes can retry.
				return Integer.valueOf(result.substring(5));
			}
			else
			{				
				// Response has the form "key=value&key=value" with keys pid and password.
				String[] act1 = result.split("&");
				// Each of the first two pairs is stored by its key: "pid" goes to UserName, and
				// any other key goes to Password. The order in the reply therefore does not
				// matter; "password=x&pid=7" stores UserName 7 and Password x. Pairs after the
				// second are ignored.
				String[] act = act1[0].split("=");
				if(act[0].equalsIgnoreCase("pid"))
				{
					PsPushUserData.setValue(context, "PushUser", "UserName",
							act[1]);
				}
				else
				{
					PsPushUserData.setValue(context, "PushUser", "Password",
							act[1]);
				}
				act = act1[1].split("=");
				if(act[0].equalsIgnoreCase("pid"))
				{
					PsPushUserData.setValue(context, "PushUser", "UserName",
							act[1]);
				}
				else
				{
					PsPushUserData.setValue(context, "PushUser", "Password",
							act[1]);
				}
			}
			// The lock is released only after both values are stored, so a process waiting on it
			// sees the new name on its own recheck.
			try {
				mFLock.release();
				mFChannel.close();
		        mRAFile.close();   
			} catch (IOException e) {
				e.printStackTrace();
			}  
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "registerAccount(): Leave register account.");
			}
			return 0;
		}
	}

	/**
	 * Returns the cached tgt while it is fresh, otherwise a newly fetched one, or an error string
	 * of the form "USS-0...". It registers first when no user name exists, then locks the file.
	 * With no cached tgt it asks the server through getTgtData; with a stale one it uses
	 * getNewTgtData.
	 */
	public static synchronized String getTgtData(Context context) {
		String name = PsPushUserData.getValue(context, "PushUser", "UserName");
		if (name == null || name.equalsIgnoreCase("")) {
			int error = registerAccount(context);
			if(error != 0)
			{
				// A lock failure inside registerAccount (210) comes back as "USS-0210", the same
				// string this method returns for its own lock failure.
				return "USS-0" + String.valueOf(error);
			}
		}
		
		if(PsLogUtil.getDebugLevel(context) > 0)
		{
			Log.i(TAG, "getTgtData(): Enter get tgt data.");
		}

		RandomAccessFile mRAFile;
		FileChannel mFChannel;
		FileLock mFLock;

		try {
			String package_name = getPackageName(context);
			mRAFile = new RandomAccessFile("/data/data/" + package_name + "/files/uss.lck", "rw");
			mFChannel = mRAFile.getChannel();

			mFLock = mFChannel.lock();
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "getTgtData(): get file lock.");
			}
		} catch (FileNotFoundException e) {
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "getTgtData(): FileNotFoundException failure.");
			}
			e.printStackTrace();
			return "USS-0210";
		} catch (IOException e) {
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "getTgtData(): IOException failure.");
			}
			e.printStackTrace();
			return "USS-0210";
		}  

		String oldtgt = PsPushUserData.getValue(context, "PushUser", "TgtData");
		if(oldtgt != null)
		{
			String soldtime = PsPushUserData.getValue(context, "PushUser", "TgtDatatime");
			String soldttl = PsPushUserData.getValue(context, "PushUser", "TgtDatattl");
			// The cached ticket is treated as expired one hour before its ttl runs out.
			long ttltime = Long.valueOf(soldtime) + Long.valueOf(soldttl) - 3600; 
			
			Time newtime = new Time();
		    newtime.setToNow();
		    // The current time in whole seconds matches the unit stored in TgtDatatime.
		    long curtime = newtime.toMillis(false) / 1000;
		    
		    // With TgtDatatime 1000 and TgtDatattl 7200, ttltime is 1000 + 7200 - 3600 = 4600. The
		    // cached tgt is returned while the current second is below 4600.
		    if(curtime < ttltime)
		    {
		    	if(PsLogUtil.getDebugLevel(context) > 0)
				{
					Log.i(TAG, "getTgtData(): cache tgtdata is valid");
				}
		    	
		    	try {
					mFLock.release();
					mFChannel.close();
			        mRAFile.close();   
				} catch (IOException e) {
					e.printStackTrace();;
				}  
		    	
		    	if(PsLogUtil.getDebugLevel(context) > 0)
				{
					Log.i(TAG, "getTgtData(): Leave get tgt data.");
				}
		    	return oldtgt;
		    }
		}

		if(PsLogUtil.getDebugLevel(context) > 0)
		{
			Log.i(TAG, "getTgtData(): cache tgtdata is invalid");
		}
		String result;
		// A cached but stale tgt is renewed through getNewTgtData; with nothing cached a plain
		// request is made.
		if(oldtgt == null)
		{
			result = PsUserServerRequest.getTgtData(context);
		}
		else
		{
			result = PsUserServerRequest.getNewTgtData(context);
		}
		// Error replies other than "USS-0120" are returned unchanged and nothing is stored. After
		// the single retry, an error reply is likewise returned as is.
		if (result.substring(0, 3).equalsIgnoreCase("USS")) {
			if(result.equalsIgnoreCase("USS-0120"))
			{
				result = PsUserServerRequest.getTgtData(context);
				if (result.substring(0, 3).equalsIgnoreCase("USS")) {
				}
				else
				{
					Time time = new Time();
					time.setToNow();
					// A reply such as "abc:7200" splits into the tgt "abc" and ttl "7200". The
					// fetch time is stored in seconds, and IsLogon is set to "1", which the st
					// methods read.
					String[] act = result.split(":");
					if(act[0] == null || act[1] == null)
					{
						result = "USS-0200";
					}
					else
					{
						PsPushUserData.setValue(context, "PushUser", "TgtData",
								act[0]);
						PsPushUserData.setValue(context, "PushUser", "TgtDatattl",
								act[1]);
						PsPushUserData.setValue(context, "PushUser", "TgtDatatime",
								String.valueOf(time.toMillis(false)/1000));
						PsPushUserData.setValue(context, "PushUser", "IsLogon","1");
						
						result = act[0];
					}
				}
			}
		}
		else
		{
			Time time = new Time();
			time.setToNow();
	
			String[] act = result.split(":");
			
			if(act[0] == null || act[1] == null)
			{
				result = "USS-0200";
			}
			else
			{
	
				PsPushUserData.setValue(context, "PushUser", "TgtData",
						act[0]);
				PsPushUserData.setValue(context, "PushUser", "TgtDatattl",
						act[1]);
				PsPushUserData.setValue(context, "PushUser", "TgtDatatime",
						String.valueOf(time.toMillis(false)/1000));
				PsPushUserData.setValue(context, "PushUser", "IsLogon","1");
				
				result = act[0];
			}	
		}
		// Every path that gets this far, whether it succeeded or ended in an error, releases the
		// lock here.
		try {
			mFLock.release();
			mFChannel.close();
	        mRAFile.close();   
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(PsLogUtil.getDebugLevel(context) > 0)
		{
			Log.i(TAG, "getTgtData(): Leave get tgt data.");
		}
		return result;
	}
	
	/**
	 * Works like getTgtData but with a narrower cache rule. A stored tgt is reused only if it was
	 * fetched within the last 60 seconds. Otherwise the plain server request is always used, never
	 * the renewal one. The st methods call this for logon and after a "USS-0120" reply, so calls
	 * made within a minute of each other share one ticket.
	 */
	public static synchronized String newTgtData(Context context) {
		String name = PsPushUserData.getValue(context, "PushUser", "UserName");
		if (name == null || name.equalsIgnoreCase("")) {
			int error = registerAccount(context);
			if(error != 0)
			{
				return "USS-0" + String.valueOf(error);
			}
		}
		
		if(PsLogUtil.getDebugLevel(context) > 0)
		{
			Log.i(TAG, "newTgtData(): Enter new tgt data.");
		}

		RandomAccessFile mRAFile;
		FileChannel mFChannel;
		FileLock mFLock;

		try {
			String package_name = getPackageName(context);
			mRAFile = new RandomAccessFile("/data/data/" + package_name + "/files/uss.lck", "rw");
			mFChannel = mRAFile.getChannel();

			mFLock = mFChannel.lock();
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "newTgtData(): get file lock.");
			}
		} catch (FileNotFoundException e) {
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "newTgtData(): FileNotFoundException failure.");
			}
			e.printStackTrace();
			return "USS-0210";
		} catch (IOException e) {
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "newTgtData(): IOException failure.");
			}
			e.printStackTrace();
			return "USS-0210";
		}    

		String oldtgt = PsPushUserData.getValue(context, "PushUser", "TgtData");
		if(oldtgt != null)
		{
			try {
				String soldtime = PsPushUserData.getValue(context, "PushUser", "TgtDatatime");
				long oldtime = Long.valueOf(soldtime);
				
				Time newtime = new Time();
			    newtime.setToNow();
			    long curtime = newtime.toMillis(false) / 1000;
			    
			    // A ticket fetched within the last minute is reused.
			    if(oldtime<=curtime&&curtime <= oldtime + 60)
			    {
			    	if(PsLogUtil.getDebugLevel(context) > 0)
					{
						Log.i(TAG, "getTgtData(): cache tgtdata is valid");
					}
			    	
			    	try {
						mFLock.release();
						mFChannel.close();
				        mRAFile.close();   
					} catch (IOException e) {
						e.printStackTrace();
					}
	
			    	if(PsLogUtil.getDebugLevel(context) > 0)
					{
						Log.i(TAG, "getTgtData(): Leave get tgt data.");
					}
			    	return oldtgt;
			    }
			}
			catch (Exception e)
			{
				try {
					mFLock.release();
					mFChannel.close();
			        mRAFile.close();   
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return "USS-0200";
			}
		}

		if(PsLogUtil.getDebugLevel(context) > 0)
		{
			Log.i(TAG, "getTgtData(): cache tgtdata is invalid");
		}

		String result = PsUserServerRequest.getTgtData(context);

		if (result.substring(0, 3).equalsIgnoreCase("USS")) {
			if(result.equalsIgnoreCase("USS-0120"))
			{
				result = PsUserServerRequest.getTgtData(context);
				if (result.substring(0, 3).equalsIgnoreCase("USS")) {
				}
				else
				{
					Time time = new Time();
					time.setToNow();
					String[] act = result.split(":");
		
					if(act[0] == null || act[1] == null)
					{
						result = "USS-0200";
					}
					else
					{
						PsPushUserData.setValue(context, "PushUser", "TgtData",
								act[0]);
						PsPushUserData.setValue(context, "PushUser", "TgtDatattl",
								act[1]);
						PsPushUserData.setValue(context, "PushUser", "TgtDatatime",
								String.valueOf(time.toMillis(false)/1000));
						PsPushUserData.setValue(context, "PushUser", "IsLogon","1");
						
						result = act[0];
					}	
				}
			}
		}
		else
		{
			Time time = new Time();
			time.setToNow();
	
			String[] act = result.split(":");
	
			if(act[0] == null || act[1] == null)
			{
				result = "USS-0200";
			}
			else
			{
				PsPushUserData.setValue(context, "PushUser", "TgtData",
						act[0]);
				PsPushUserData.setValue(context, "PushUser", "TgtDatattl",
						act[1]);
				PsPushUserData.setValue(context, "PushUser", "TgtDatatime",
						String.valueOf(time.toMillis(false)/1000));
				PsPushUserData.setValue(context, "PushUser", "IsLogon","1");
				
				result = act[0];
			}
		}
		
		try {
			mFLock.release();
			mFChannel.close();
	        mRAFile.close();   
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(PsLogUtil.getDebugLevel(context) > 0)
		{
			Log.i(TAG, "newTgtData(): Leave new tgt data.");
		}
		return result;
	}

	/**
	 * Returns a service ticket for the host rid, cached under the keys rid+"st", rid+"ttl" and
	 * rid+"time". It is not synchronized and takes no file lock. Logon is ensured first when
	 * IsLogon is absent or 0, and an error from that step is returned directly.
	 */
	public static String getStData(Context context, String rid) {
		
		String log = PsPushUserData.getValue(context, "PushUser", "IsLogon");
		if (log == null || Integer.valueOf(log) == 0) {
			String gettgt = newTgtData(context);
			if (gettgt.substring(0, 3).equalsIgnoreCase("USS")) {
				return gettgt;
			}
		}
		
		String oldst = PsPushUserData.getValue(context, "PushUser", rid + "st");
		if(oldst != null)
		{
			String soldtime = PsPushUserData.getValue(context, "PushUser", rid + "time");
			String soldttl = PsPushUserData.getValue(context, "PushUser", rid + "ttl");
			// This uses the same rule as the tgt cache: the ticket counts as expired 3600 seconds
			// before its stored time plus ttl.
			long ttltime = Long.valueOf(soldtime) + Long.valueOf(soldttl) - 3600; 
			
			Time newtime = new Time();
		    newtime.setToNow();
		    long curtime = newtime.toMillis(false) / 1000;
		    
		    if(curtime < ttltime)
		    {
		    	if(PsLogUtil.getDebugLevel(context) > 0)
				{
					Log.i(TAG, "getStData(): cache stdata is valid");
				}
		    	return oldst;
		    }
		}
		
		if(PsLogUtil.getDebugLevel(context) > 0)
		{
			Log.i(TAG, "getStData(): cache stdata is invalid");
		}
		
		String result = PsUserServerRequest.getStData(context, rid);

		if (result.substring(0, 3).equalsIgnoreCase("USS")) {
			
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "getStData(): Httpget stdata failure");
			}
			
			// Only "USS-0120" leads to a fresh tgt and one retry; any other error is returned
			// unchanged. If the fresh tgt cannot be obtained, its error is returned instead.
			if(result.equalsIgnoreCase("USS-0120"))
			{
				String gettgt = newTgtData(context);
				if (gettgt.substring(0, 3).equalsIgnoreCase("USS")) {
					return gettgt;
				}
				
				result = PsUserServerRequest.getStData(context, rid);
				if(result.substring(0, 3).equalsIgnoreCase("USS"))
				{
					return result;
				}
				
				Time time = new Time();
				time.setToNow();
	
				String[] act = result.split(":");
				
				PsPushUserData.setValue(context, "PushUser", rid + "st",
						act[0]);
				PsPushUserData.setValue(context, "PushUser", rid + "ttl",
						act[1]);
				PsPushUserData.setValue(context, "PushUser", rid + "time",
						String.valueOf(time.toMillis(false)/1000));
				// A four-field reply such as "s1:7200:t2:86400" also carries a renewed tgt. That
				// tgt is stored as TgtData with its ttl and the current second, and IsLogon is
				// left as it is.
				if (act.length == 4) {
					PsPushUserData.setValue(context, "PushUser", "TgtData",
							act[2]);
					PsPushUserData.setValue(context, "PushUser", "TgtDatattl",
							act[3]);
					PsPushUserData.setValue(context, "PushUser", "TgtDatatime",
							String.valueOf(time.toMillis(false)/1000));
				}
				
				result = act[0];
			}
		}
		else
		{
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "getStData(): Httpget stdata success");
			}
			
			// Response is "st:ttl", optionally followed by ":tgt:tgtttl".
			Time time = new Time();
			time.setToNow();

			// act[0] is the ticket returned to the caller, and act[1] is kept as its ttl in
			// seconds for the expiry check above.
			String[] act = result.split(":");
			
			PsPushUserData.setValue(context, "PushUser", rid + "st",
					act[0]);
			PsPushUserData.setValue(context, "PushUser", rid + "ttl",
					act[1]);
			PsPushUserData.setValue(context, "PushUser", rid + "time",
					String.valueOf(time.toMillis(false)/1000));
			if (act.length == 4) {
				PsPushUserData.setValue(context, "PushUser", "TgtData",
						act[2]);
				PsPushUserData.setValue(context, "PushUser", "TgtDatattl",
						act[3]);
				PsPushUserData.setValue(context, "PushUser", "TgtDatatime",
						String.valueOf(time.toMillis(false)/1000));
			}
			
			result = act[0];
		}

		return result;
	}
	
	/**
	 * Works like getStData but never reads the st cache: it always asks the server. It still
	 * writes the reply into the same keys, so a later getStData can reuse the result.
	 */
	public static String newStData(Context context, String rid) {

		String log = PsPushUserData.getValue(context, "PushUser", "IsLogon");
		if (log == null || Integer.valueOf(log) == 0) {
			String gettgt = newTgtData(context);
			if (gettgt.substring(0, 3).equalsIgnoreCase("USS")) {
				return gettgt;
			}
		}

		String result = PsUserServerRequest.getStData(context, rid);

		if (result.substring(0, 3).equalsIgnoreCase("USS")) {
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "getStData(): Httpget stdata failure");
			}
			
			// As in getStData, only "USS-0120" causes a tgt refresh and one retry.
			if(result.equalsIgnoreCase("USS-0120"))
			{
				String gettgt = newTgtData(context);
				if (gettgt.substring(0, 3).equalsIgnoreCase("USS")) {
					return gettgt;
				}
				
				result = PsUserServerRequest.getStData(context, rid);
				if (result.substring(0, 3).equalsIgnoreCase("USS")) {
					return result;
				}
				else
				{
					Time time = new Time();
					time.setToNow();

					String[] act = result.split(":");
					
					PsPushUserData.setValue(context, "PushUser", rid + "st",
							act[0]);
					PsPushUserData.setValue(context, "PushUser", rid + "ttl",
							act[1]);
					PsPushUserData.setValue(context, "PushUser", rid + "time",
							String.valueOf(time.toMillis(false)/1000));
					if (act.length == 4) {
						PsPushUserData.setValue(context, "PushUser", "TgtData",
								act[2]);
						PsPushUserData.setValue(context, "PushUser", "TgtDatattl",
								act[3]);
						PsPushUserData.setValue(context, "PushUser", "TgtDatatime",
								String.valueOf(time.toMillis(false)/1000));
					}
					
					result = act[0];
				}
			}
		}
		else
		{
			if(PsLogUtil.getDebugLevel(context) > 0)
			{
				Log.i(TAG, "getStData(): Httpget stdata success");
			}
			
			Time time = new Time();
			time.setToNow();

			String[] act = result.split(":");
			
			PsPushUserData.setValue(context, "PushUser", rid + "st",
					act[0]);
			PsPushUserData.setValue(context, "PushUser", rid + "ttl",
					act[1]);
			PsPushUserData.setValue(context, "PushUser", rid + "time",
					String.valueOf(time.toMillis(false)/1000));
			if (act.length == 4) {
				PsPushUserData.setValue(context, "PushUser", "TgtData",
						act[2]);
				PsPushUserData.setValue(context, "PushUser", "TgtDatattl",
						act[3]);
				PsPushUserData.setValue(context, "PushUser", "TgtDatatime",
						String.valueOf(time.toMillis(false)/1000));
			}
			
			result = act[0];
		}

		return result;
	}
	
	/**
	 * Calls getStData for four fixed hosts in turn, so each one contacts the server only when its
	 * cached ticket is stale. Returned tickets and error strings are discarded.
	 */
	public static void updateStData(Context context) {
		getStData(context, "pushservice.lps.lenovo.com");
		getStData(context, "pushcontent.lps.lenovo.com");
		getStData(context, "pushmail.lps.lenovo.com");
		getStData(context, "les.lps.lenovo.com");
	}

    /**
     * Returns LENOVO_USER if any installed package has that name, otherwise PUSH_ENGINE. The
     * result picks which app's files directory holds uss.lck, so callers agree on one lock file as
     * long as they see the same installed packages.
     */
    private static String getPackageName(Context context)
    {
    	boolean isPaymentExist = false;
        String currentPackage = null;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);

        Iterator<PackageInfo> iter = apps.iterator();
        while(iter.hasNext()){
            PackageInfo info = iter.next();
            String packageName = info.packageName;
            if (packageName.equals(LENOVO_USER)) {
            	
                isPaymentExist = true;
            }else if(packageName.equals(LENOVO_USER)){
                isPaymentExist = false;
            }
        }
        if (isPaymentExist) {
            currentPackage = LENOVO_USER;
        }else{
            currentPackage = PUSH_ENGINE;
        }
    	return currentPackage;
    }
}
