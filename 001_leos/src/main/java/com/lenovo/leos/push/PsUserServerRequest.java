/*
 * Registers this device with a user server and fetches and renews login tokens from it, using the
 * base URL looked up under "uss". Each public method reads device details or stored "PushUser"
 * values, builds a URL and a form body or query, sends it through the shared mRequest, and may
 * repeat the send once on codes -1 or -2. Each method returns either response data or an error
 * string starting with "USS-", and callers tell the two apart by that string. getTgtData needs a
 * stored UserName and Password. getNewTgtData and getStData need stored TgtData, which this class
 * only reads.
 */
package com.lenovo.leos.push;

import android.content.Context;

import java.util.UUID;

public class PsUserServerRequest {
    /**
     * Single static HTTP helper shared by all four request methods.
     */
    private static PsPushHttpRequest mRequest = new PsPushHttpRequest(true);
    /**
     * Matches the name=value pairs joined by & that make up every POST body below.
     */
    private static final String CONTENTTYPE = "application/x-www-form-urlencoded";
    
    /**
     * Builds a password from fresh randomness mixed with a digest of the device id, so each call
     * gives a different value for the same device.
     */
    private static String getPasswd(Context ctx) {
        String[] rand = UUID.randomUUID().toString().split("-");
    	// Joins the five UUID groups without dashes, giving 32 hex characters, for example
    	// 8+4+4+4+12.
    	String rand_string = rand[0]+rand[1]+rand[2]+rand[3]+rand[4];
        String did_string = PsDeviceInfo.getDeviceId(ctx);
        MD5PasswordEncoder encoder1 = MD5PasswordEncoder.instance();
        String didmd5_string = encoder1.encode(did_string);
        // Puts the 32 random characters after digest characters 0 to 6, then appends characters 7
        // to 14, so the digest must be at least 15 characters long or substring throws.
        String src_string = didmd5_string.substring(0, 7)+rand_string+didmd5_string.subSequence(7, 15);
        MD5PasswordEncoder encoder2 = MD5PasswordEncoder.instance();
        String srcmd5_string = encoder2.encode(src_string);
        // The random part is followed by the first 16 characters of the second digest, which gives
        // 48 characters in all.
        return rand_string+srcmd5_string.substring(0, 16);
    }
    
	/**
	 * On success returns the raw response body; otherwise returns a "USS-" code.
	 */
	public static String registerAccount(Context ctx) {
	    String imei = PsDeviceInfo.getDeviceId(ctx);
	    if(imei == null)
	        return "USS-0201";  //imei is null
	    String passwd = getPasswd(ctx);
	    
	    if(passwd == null)
	        return "USS-0202";  //passwd is not exist
        // Paths are appended straight onto this URL, so it is expected to end with a slash.
        String userServer = PsServerInfo.queryServerUrl(ctx, "uss");
        
        String urlData = userServer+"accounts/1.2"
            +"/pid/new?"+"deviceidtype="+PsDeviceInfo.getDeviceidType(ctx)
            +"&deviceid="+imei;
        
        String postData = "password="+passwd
            +"&lang="+PsDeviceInfo.getLanguage(ctx)
            +"&devicecategory="+PsDeviceInfo.getDeviceCategory(ctx)
            +"&devicevendor="+PsDeviceInfo.getDeviceVendor(ctx)
            +"&devicefamily="+PsDeviceInfo.getDeviceFamily(ctx)
            +"&devicemodel="+PsDeviceInfo.getDeviceModel(ctx)
            +"&source="+PsDeviceInfo.getSource(ctx);
        String imsi = PsDeviceInfo.getSubscriberId(ctx);
        // The IMSI is optional and is sent only when the device reports one.
        if(imsi != null)
        {
            postData = postData+"&imsi="+imsi;
        }

        PsPushHttpReturn ret;
        // For HTTPS, a result of -1 or -2 is retried once over HTTPS. Any other failure is not
        // retried.
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(ctx, urlData, postData, CONTENTTYPE);
            if (ret.code == -1 || ret.code == -2) {
                ret = mRequest.executeHttpsPost(ctx, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(ctx, urlData, postData, CONTENTTYPE);
        }
        
        if (ret.code == 200) {
            return ret.body;
        } else {
            // A server fault code starting with "USS" (any case) is passed through. Otherwise the
            // HTTP code is wrapped, so 404 becomes "USS-0404" and -1 becomes "USS-0-1".
            String code = PsXmlDataToolkit.parseFault(ctx, ret.reader);
            if(code == null)
                return "USS-0"+String.valueOf(ret.code);
            else if(code.substring(0,3).equalsIgnoreCase("USS"))
                return code;
            else
                return "USS-0"+String.valueOf(ret.code);
        }
	}
	
	/**
	 * Logs in with the stored UserName and Password and returns the TGT data parsed from the XML
	 * reply.
	 */
	public static String getTgtData(Context ctx) {
	    String imei = PsDeviceInfo.getDeviceId(ctx);
	    if(imei == null)
	        return "USS-0201";  //imei is null
        String pid = PsPushUserData.getValue(ctx, "PushUser", "UserName");
        // An empty stored name counts as missing, the same as null.
        if(pid == null || pid.equalsIgnoreCase(""))
            return "USS-0202"; //pid is not exist
        
        String userServer = PsServerInfo.queryServerUrl(ctx, "uss");
        String urlData = userServer+"authen/1.2/tgt/pid/get"+"?pid="+pid;        
        
        String passwd = PsPushUserData.getValue(ctx, "PushUser", "Password");
        String postData = "password="+passwd
            +"&source="+PsDeviceInfo.getSource(ctx)
            +"&deviceidtype="+PsDeviceInfo.getDeviceidType(ctx)
            +"&deviceid="+imei
            +"&devicecategory="+PsDeviceInfo.getDeviceCategory(ctx)
            +"&devicevendor="+PsDeviceInfo.getDeviceVendor(ctx)
            +"&devicefamily="+PsDeviceInfo.getDeviceFamily(ctx)
            +"&devicemodel="+PsDeviceInfo.getDeviceModel(ctx)
            +"&lang="+PsDeviceInfo.getLanguage(ctx);
        String imsi = PsDeviceInfo.getSubscriberId(ctx);
        if(imsi != null)
        {
            postData = postData+"&imsi="+imsi;
        }

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(ctx, urlData, postData, CONTENTTYPE);
            // Unlike registerAccount, only -1 repeats the HTTPS post. A -2 is sent once more
            // through executeHttpPost with the same URL.
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(ctx, urlData, postData, CONTENTTYPE);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpPost(ctx, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(ctx, urlData, postData, CONTENTTYPE);
        }
        
        if (ret.code == 200) {
            // A 200 reply whose XML gives no TGT data is reported as "USS-0200".
            String data = PsXmlDataToolkit.parseTgtData(ret.reader);
            if(data != null)
                return data;
            else
                return "USS-0200";
        } else {
            String code = PsXmlDataToolkit.parseFault(ctx, ret.reader);
            if(code == null)
                return "USS-0"+String.valueOf(ret.code);
            else if(code.substring(0,3).equalsIgnoreCase("USS"))
                return code;
            else
                return "USS-0"+String.valueOf(ret.code);
        }
	}
	
	/**
	 * Sends the stored TGT data as lpstgt to the renew path and returns the new TGT data parsed
	 * from the reply.
	 */
	public static String getNewTgtData(Context ctx) {
	    String tgtData = PsPushUserData.getValue(ctx, "PushUser", "TgtData");
	    // Only null is rejected here; an empty stored value would still be sent.
	    if(tgtData == null)
	        return "USS-0202"; //tgtData is not exist
        String userServer = PsServerInfo.queryServerUrl(ctx, "uss");
        String urlData = userServer+"authen/1.0/tgt/renew";
        String postData = "lpstgt="+tgtData
            +"&source="+PsDeviceInfo.getSource(ctx)
            +"&lang="+PsDeviceInfo.getLanguage(ctx);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            ret = mRequest.executeHttpsPost(ctx, urlData, postData, CONTENTTYPE);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsPost(ctx, urlData, postData, CONTENTTYPE);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpPost(ctx, urlData, postData, CONTENTTYPE);
            }
        } else {
            ret = mRequest.executeHttpPost(ctx, urlData, postData, CONTENTTYPE);
        }
        
        if (ret.code == 200) {
            String data = PsXmlDataToolkit.parseNewTgtData(ret.reader);
            if(data != null)
                return data;
            else
                return "USS-0200";
        } else {
            String code = PsXmlDataToolkit.parseFault(ctx, ret.reader);
            if(code == null)
                return "USS-0"+String.valueOf(ret.code);
            else if(code.substring(0,3).equalsIgnoreCase("USS"))
                return code;
            else
                return "USS-0"+String.valueOf(ret.code);
        }
	}
	
    /**
     * Asks for ST data for realm rid, using the stored TGT data, and returns it parsed from the
     * XML reply.
     */
    public static String getStData(Context ctx, String rid) {
        String tgtData = PsPushUserData.getValue(ctx, "PushUser", "TgtData");
        if(tgtData == null){
            return "USS-0202"; //tgtData is not exist
        }
        String userServer = PsServerInfo.queryServerUrl(ctx, "uss");
        // This request is a GET, so the TGT data, realm and other values travel in the query
        // string, not in a body.
        String urlData = userServer+"authen/1.2/st/get?"
            +"lpstgt="+tgtData
            +"&realm="+rid
            +"&source="+PsDeviceInfo.getSource(ctx)
            +"&lang="+PsDeviceInfo.getLanguage(ctx);

        PsPushHttpReturn ret;
        if (urlData.startsWith("https://")) {
            // Same retry pattern as the POST methods, but with the GET variants: -1 repeats over
            // HTTPS and -2 falls back to executeHttpGet.
            ret = mRequest.executeHttpsGet(ctx, urlData);
            if (ret.code == -1) {
                ret = mRequest.executeHttpsGet(ctx, urlData);
            } else if (ret.code == -2) {
                ret = mRequest.executeHttpGet(ctx, urlData);
            }
        } else {
            ret = mRequest.executeHttpGet(ctx, urlData);
        }
        
        if (ret.code == 200) {
            String data = PsXmlDataToolkit.parseSTData(ret.reader);
            if(data != null) {
                return data;
            } else {
                // A 200 reply without ST data gives "USS-0200", kept apart from HTTP failure
                // codes.
                return "USS-0200";
            }
        } else {
            // Failures map to "USS-" codes in the same way as in the other three methods.
            String code = PsXmlDataToolkit.parseFault(ctx, ret.reader);
            if(code == null)
                return "USS-0"+String.valueOf(ret.code);
            else if(code.substring(0,3).equalsIgnoreCase("USS"))
                return code;
            else
                return "USS-0"+String.valueOf(ret.code);
        }
    }
}
