package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/** 系统属性值读取类
 * Provide static getter function to access system property
 */
public abstract class SystemPropertiesProxy {
	private static final String TAG="SystemPropertiesProxy";
	private static Class<?> cls = null;
    private static Method get = null;
    private static Method getDef = null;
    private static Object lock = new Object();
    
    /**
     * initialize class and method for access system property
     */
private static void init(Context context) throws ClassNotFoundException{
    	// Double-checked load: the unsynchronized test skips the lock once the class is loaded.
    	if(cls != null)return;
    	synchronized (lock) {    		
    		if(cls == null){
	    		ClassLoader cl = context.getClassLoader();
	    		cls = cl.loadClass("android.os.SystemProperties");     
    		}
		}
    }
    
    
    /**
     * Get the value for the given key.
     * @param key the key to lookup
     * @return an empty string if the key isn't found, null if the lookup fails
     */
public static String get(Context context, String key){
    	try {
    		// Method lookup is lazy and done once under the same lock; init must run first because
    		// cls is null until then.
    		if(get == null){
    			init(context);
    			synchronized (lock) {
    				if(get == null){
    					get = cls.getMethod("get", new Class[] { String.class });
    				}
				}
    		}
    		// Static method, so the target object is null.
    		return (String)get.invoke(null, new Object[] { key });
		} catch (Exception e) {
			Log.e(TAG,"get:"+key, e);
			// Null means the lookup failed, unlike the empty string returned for an unknown key.
			return null;
		}
    }
    
    /**
     * Get the value for the given key.
     * @param key the key to lookup
     * @param def the value to return if the key wasn't found
     * @return def if the key isn't found or the lookup fails
     */
    public static String get(Context context, String key, String def){
    	try {
    		if(getDef == null){
    			init(context);
	    		synchronized (lock) {
	    			if(getDef == null){
	    				getDef = cls.getMethod("get", new Class[] { String.class, String.class });  
	    			}
				} 
    		}
    		return (String)getDef.invoke(null, new Object[] { key, def });
		} catch (Exception e) {
			Log.e(TAG,"get:"+key+", useDefault:"+def, e);
		}
    	// Reached only after an exception, so failures and unknown keys both give def.
    	return def;
    }
}
