/*
 * Subscribes to, unsubscribes from and lists channels on the push servers that PsServerInfo
 * returns for a service id, using plain HTTP GET requests. Each public method fetches the server
 * list and a ticket, then tries the servers in order until one answers 200. A 401 answer makes it
 * fetch the ticket again, passing true, and retry that same server once. On success, subscribe and
 * unsubscribe update the channel row's state in the content provider, while queryCategory hands
 * the response body to ChannelList. Failures return false or null and leave a code in a shared
 * static field, which getErrorCode reads afterwards.
 */
package com.lenovo.leos.push;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PsChannelManagement {
	/**
	 * Last failure code, shared by all three request methods and overwritten by each failure. It
	 * holds an HTTP status as text, "-1" for an exception, or a code taken from the ticket or from
	 * PsServerInfo. A successful call does not reset it.
	 */
	private static String ErrCode = null;
	
	/**
	 * Meaningful only right after a call in this class has returned false or null.
	 */
	public static String getErrorCode() {
		return ErrCode;
	}
	
	private static void setErrorCode(String code) {
		ErrCode = code;
	}
	
	/**
	 * Returns true as soon as one server answers 200, after the channel row matching both sid and
	 * cid has its state set to "1". Otherwise it returns false, with the error code of the last
	 * failed attempt.
	 */
	public static boolean subscribe(Context context, String sid, String cid){
		Vector<String> server = PsServerInfo.queryServerUrlV(context,sid);
		if(server == null || server.size()==0){
			setErrorCode(PsServerInfo.getLastError());
			return false;
		}
		String url = null;
		// The same call is made again with true after a server answers 401, and the request is
		// then resent with whatever ticket that call returns.
		String ticket = PsAuthenService.getStData(context,"channel-realm.example",false);
		if(null == ticket){
			Log.e("PsChannelManagement", "Critical Error, ticket == null when subscribe");	
			return false;
		}
		// A ticket that starts with "USS-0" ends the call, and the characters after the prefix
		// become the error code: "USS-0" followed by "123" leaves "123". The ticket must be at
		// least five characters long here, because this substring call sits outside the try.
		if(ticket.substring(0, 5).equals("USS-0")){
			setErrorCode(ticket.substring(5));
			return false;
		}
		Integer result = Integer.valueOf(0);
		// Servers are tried in list order. A non-200 reply or an exception only records an error
		// code before the loop moves on, so the code left at the end comes from the last server
		// tried.
		for(int i=0;i<server.size();i++) {
			try {
				HttpParams httpParameters = new BasicHttpParams();
	        	// Only the connect timeout is set, to 30 seconds; no read timeout is set here.
	        	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	        	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				
	        	// The path is appended directly, so each server URL must end with a slash. cid and
	        	// the ticket go into the query string unencoded.
	        	url = server.get(i)+"1.0/subscribe?cid=" + cid + "&lpsst=" + ticket;
				// The console line leaves out the ticket.
				System.out.println(server.get(i)+"1.0/subscribe?cid=" + cid);
	        	HttpGet httpget = new HttpGet(url);
	        	HttpResponse httpResponse = httpClient.execute(httpget);
	        	result = httpResponse.getStatusLine().getStatusCode();
	    		// Each attempt uses its own client and shuts its connection manager down once the
	    		// status is read, so the 401 retry below has to build a new client.
	    		httpClient.getConnectionManager().shutdown(); 
				
					// if status code is 200, means OK, else return error	    		        	
				ContentValues values = null;
				if(result.intValue() == 200){
					values = new ContentValues();
					values.put("state","1");
					// The number of rows updated is not checked, so true is returned even when no
					// row matches sid and cid.
					context.getContentResolver().update(ContentManagerApi.URI_CHANNEL,
							values,
							"sid=? AND cid=? ",
							new String[]{sid,cid});		
					return true;
				}	
				else if(result.intValue() == 401){
					// The retry happens exactly once per server. If the second answer is not 200,
					// even another 401, its status is recorded and the loop moves on.
					ticket=PsAuthenService.getStData(context,"channel-realm.example",true);
					if(null == ticket){
						Log.e("PsChannelManagement", "Critical Error, ticket == null when subscribe");	
						return false;
					}
					if(ticket.substring(0, 5).equals("USS-0")){
						setErrorCode(ticket.substring(5));
						return false;
					}
					url = server.get(i)+"1.0/subscribe?cid=" + cid + "&lpsst=" + ticket;
					System.out.println(server.get(i)+"1.0/subscribe?cid=" + cid);
					httpget = new HttpGet(url);
					httpClient = new DefaultHttpClient(httpParameters);
					httpResponse = httpClient.execute(httpget);
					result = httpResponse.getStatusLine().getStatusCode();
					httpClient.getConnectionManager().shutdown();
					if(result.intValue()==200){
						values = new ContentValues();
						values.put("state","1");
						context.getContentResolver().update(ContentManagerApi.URI_CHANNEL,
								values,
								"sid=? AND cid=? ",
								new String[]{sid,cid});		
						return true;
					}
					else{		
						setErrorCode(result.toString());
					}				
				}
				else{
					setErrorCode(result.toString());
				}
			} catch (Exception e) {
				if(e != null)
					Log.e("PsChannelManagement",String.valueOf(e.getMessage()));
				setErrorCode("-1");
			}
		}
			
    	return false;
    }
    
	/**
	 * Mirrors subscribe, but calls the unsubscribe path and, on 200, sets the matching channel
	 * row's state to "0".
	 */
	public static boolean unsubscribe(Context context, String sid, String cid){
		Vector<String> server = PsServerInfo.queryServerUrlV(context, sid);
		
		if(server == null || server.size()==0){
			setErrorCode(PsServerInfo.getLastError());
			return false;
		}

		String url = null;
		String ticket = PsAuthenService.getStData(context,"channel-realm.example",false);
		if(ticket == null){
			Log.e("PsChannelManagement", "Critical Error, ticket == null when unsubscribe");				
			return false;
		}	
		if(ticket.substring(0, 5).equals("USS-0")){
			setErrorCode(ticket.substring(5));
			return false;
		}
			
		Integer result = Integer.valueOf(0);
		for(int i = 0; i < server.size();i++){
			try{
				HttpParams httpParameters = new BasicHttpParams();
	        	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	        	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	        	url = server.get(i)+"1.0/unsubscribe?cid=" + cid + "&lpsst=" + ticket;
				System.out.println(server.get(i)+"1.0/unsubscribe?cid=" + cid);
	        	HttpGet httpget = new HttpGet(url);
	        	HttpResponse httpResponse = httpClient.execute(httpget);
	        	result = httpResponse.getStatusLine().getStatusCode();
	    		httpClient.getConnectionManager().shutdown();
	    			// if status code is 200, means OK, else return error
		    	
				ContentValues values = null;
				if(result.intValue()==200){
					values = new ContentValues();
					values.put("state","0");					
					context.getContentResolver().update(ContentManagerApi.URI_CHANNEL,
							values,
							"sid=? AND cid=? ",
							new String[]{sid,cid});
					return true;
				}
				else if(result.intValue() == 401){
					ticket = PsAuthenService.getStData(context, "channel-realm.example", true);
					if(null == ticket){
						Log.e("PsChannelManagement", "Critical Error, ticket == null when unsubscribe");
						return false;
					}
					if(ticket.substring(0, 5).equals("USS-0")){
						setErrorCode(ticket.substring(5));
						return false;
					}					
					url = server.get(i)+"1.0/unsubscribe?cid=" + cid + "&lpsst=" + ticket;
					System.out.println(server.get(i)+"1.0/unsubscribe?cid=" + cid);
					httpget = new HttpGet(url);
					httpClient = new DefaultHttpClient(httpParameters);
					httpResponse = httpClient.execute(httpget);
					result = httpResponse.getStatusLine().getStatusCode();
					httpClient.getConnectionManager().shutdown();
					if(result.intValue() == 200){
						values = new ContentValues();
						values.put("state","0");					
						context.getContentResolver().update(ContentManagerApi.URI_CHANNEL,
								values,
								"sid=? AND cid=? ",
								new String[]{sid,cid});
						return true;
					}
					else{
						setErrorCode(result.toString());
					}
				}				
				else{
					setErrorCode(result.toString());
				}
					
			}
			catch(Exception e){
				if(e != null)
					Log.e("PsChannelManagement",String.valueOf(e.getMessage()));	
				setErrorCode("-1");
			}
		}		
		return false;
	}
	
	/**
	 * Returns the parsed categories from the first server that answers 200. It returns null when
	 * there is no server list, when no ticket comes back, or when every server fails. Unlike the
	 * other two methods, a ticket starting with "USS-0" records its error code here, but the
	 * request still goes out with that ticket.
	 */
	public static Vector<ContentValues> queryCategory(Context context, String sid){
		Vector<String> server = PsServerInfo.queryServerUrlV(context, sid);
		
		if(server == null || server.size()==0){
			setErrorCode(PsServerInfo.getLastError());
			return null;
		}
			
		String url = null;
		String ticket = PsAuthenService.getStData(context,"channel-realm.example",false);
		if(ticket == null){
			Log.e("PsChannelManagement", "Critical Error, ticket == null when queryCategory");				
			return null;
		}	
		if(ticket.substring(0, 5).equals("USS-0")){
			setErrorCode(ticket.substring(5));
		}
			
		String result = null;
		Integer statuscode = 0;
	    for(int i=0;i<server.size();i++) {
	    	try {
		    	HttpParams httpParameters = new BasicHttpParams();
		    	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		    	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    	        
		        url = server.get(i)+"1.0/querycategory?lpsst=" + ticket;
		        System.out.println(server.get(i)+"1.0/querycategory");
		        HttpGet httpget = new HttpGet(url);
		        HttpResponse httpResponse = httpClient.execute(httpget);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        // The body is read before the status is checked, so a failed read counts as an
		        // exception for that server even when the status would have been an error.
		        result = EntityUtils.toString(httpEntity);
		        statuscode = httpResponse.getStatusLine().getStatusCode();
		        httpClient.getConnectionManager().shutdown();
				// if status code is 200, means OK, else return error
				if(statuscode.intValue() == 200){
					// Whatever parseCatagory returns, including null, is returned without trying
					// the remaining servers.
					return ChannelList.parseCatagory(context,result,sid);
				}
				else if(statuscode.intValue() == 401){
					ticket = PsAuthenService.getStData(context,"channel-realm.example",true);
					if(ticket == null){
						Log.e("PsChannelManagement", "Critical Error, ticket == null when queryCategory");				
						return null;
					}	
					if(ticket.substring(0, 5).equals("USS-0")){
						setErrorCode(ticket.substring(5));
					}
						
					url = server.get(i)+"1.0/querycategory?lpsst=" + ticket;
				      System.out.println(server.get(i)+"1.0/querycategory");
				        httpget = new HttpGet(url);
				        httpClient = new DefaultHttpClient(httpParameters);
				        httpResponse = httpClient.execute(httpget);
				        httpEntity = httpResponse.getEntity();
				        result = EntityUtils.toString(httpEntity);
				        statuscode = httpResponse.getStatusLine().getStatusCode();
				        httpClient.getConnectionManager().shutdown();
					if(statuscode.intValue() == 200){
						return ChannelList.parseCatagory(context,result,sid);
					}	
					else{
						setErrorCode(statuscode.toString());
					}
				}
				else{						
					setErrorCode(statuscode.toString());
				}
				
			 } catch (Exception e) {
				if(e != null)
					Log.e("PsChannelManagement",String.valueOf(e.getMessage()));
				setErrorCode("-1");
			}				  
	    }
	    
		return null;
	}
}
