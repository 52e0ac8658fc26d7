/*
 * Checks whether the contact server answers the checknetwork probe. The server counts as reachable
 * only if a 200 response body contains pimapiok in any letter case, or the request raises a 40X
 * exception; any other status and the listed network errors give false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus40XException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class NetWorkUtil {
	public static final String TOUCH_SERVER_URL="checknetwork";
	public static final String SERVER_REACHABLE_FLAG ="pimapiok";
	private NetWorkUtil(){}
	public static boolean isServerReachable(Context context){
		try{
			HttpRequestMachine machine = new HttpRequestMachine();
			HttpResponse response = machine.get(new BizURIRoller(LDSUtil.getContactServer(context),TOUCH_SERVER_URL));
			if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				// The body is un-gzipped if needed before the flag check, and lowercasing lets
				// "PIMAPIOK" match too.
				String config = IOUtil.readText(AndroidHttpClient.getUngzippedContent(response.getEntity()));
				if(!TextUtils.isEmpty(config) && config.toLowerCase(Locale.ENGLISH).contains(SERVER_REACHABLE_FLAG))
					return true;
				else return false;
			}
			// Reached only for a null or non-200 response, which is released before returning
			// false.
			HttpRequestMachine.recycleHttpResponse(response);
		}
		// a 40X answer still means the server was reached
		catch(HttpStatus40XException e){return true;}
		catch(UnknownHostException e){}
		catch(SocketException e){}
		catch(IOException e){}
		// Unknown host, socket and other IO errors all end here.
		return false;
	}
}
