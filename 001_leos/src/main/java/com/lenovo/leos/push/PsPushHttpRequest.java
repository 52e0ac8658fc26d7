/*
 * Performs blocking HTTP GET and POST requests and packs the status, body and a reader or byte
 * stream into a PsPushHttpReturn instead of throwing. Each call holds a partial wake lock from
 * just before the request until the result is built, so the CPU stays up while it waits on the
 * network. The plain variants build a DefaultHttpClient with 10-second connect and read timeouts
 * and redirects on. The secure-named variants use AndroidHttpClient, unless isWap finds a WAP
 * mobile APN; in that case they hand the same URL to the plain variant. Failures are caught and
 * reported through the return code and an empty body.
 */
package com.lenovo.leos.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PsPushHttpRequest
{
    private static final String TAG = "RK_PUSHSDK";
    
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout. A stalled
     * server can therefore cost about 10 s to connect plus about 10 s per blocked read.
     */
    private static final int DEFAULTTIMEOUT = 10000;
    
    public PsPushHttpRequest(boolean isHttps)
    {
    
    }
    
    /**
     * Sends post as a string entity with the given Content-Type and returns the status code, the
     * body text and a StringReader over it. On any exception the code keeps the PsPushHttpReturn
     * default of -1 and body is the empty string, so callers can test code == 200 without null
     * checks on body or reader.
     */
    public PsPushHttpReturn executeHttpPost(Context context, String url, String post, String contenttype)
    {
        PsPushHttpReturn ret = new PsPushHttpReturn();
        
        if (PsLogUtil.getDebugLevel(context) > 0)
        {
            Log.i(TAG, "URL: " + url);
            Log.i(TAG, "POST: " + post);
        }
        
        // A partial wake lock keeps the CPU running while the request blocks. It is released only
        // after the try/catch, which swallows every Exception, so the release is reached on both
        // success and failure.
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PushSetting");
        wl.acquire();
        
        try
        {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    DEFAULTTIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, DEFAULTTIMEOUT);
            HttpClientParams.setRedirecting(httpParameters, true);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(url);
            httppost.addHeader("Content-Type", contenttype);
            
            // StringEntity(String) encodes the text with HttpClient's default content charset,
            // ISO-8859-1.
            StringEntity reqEntity = new StringEntity(post);
            httppost.setEntity(reqEntity);
            
            HttpResponse response = httpClient.execute(httppost);
            int code = response.getStatusLine().getStatusCode();
            
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "ResponseCode: " + String.valueOf(code));
            }
            
            // The whole body is read into memory as text. The charset comes from the response
            // Content-Type, or ISO-8859-1 when none is given.
            String body = EntityUtils.toString(response.getEntity());
            
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "Responsebody: " + body);
            }
            // Each call builds its own client, so shutting its manager down after the body has
            // been consumed releases the connection used for this request.
            httpClient.getConnectionManager().shutdown();
            
            ret.code = code;
            ret.body = body;
            // The reader wraps the same body text so an XML pull parser can consume the response
            // directly.
            ret.reader = new StringReader(body);
        }
        catch (Exception e)
        {
            Log.i(TAG, "PsPushHttpRequest.executeHttpPost() Exception");
            ret.body = "";
            ret.reader = new StringReader("");
        }
        
        wl.release();
        return ret;
    }
    
    /**
     * Same flow as executeHttpPost, but with a GET and no request body. On failure code stays -1,
     * with an empty body and reader.
     */
    public PsPushHttpReturn executeHttpGet(Context context, String url)
    {
        PsPushHttpReturn ret = new PsPushHttpReturn();
        
        if (PsLogUtil.getDebugLevel(context) > 0)
        {
            Log.i(TAG, "URL: " + url);
        }
        
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PushSetting");
        wl.acquire();
        
        try
        {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    DEFAULTTIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, DEFAULTTIMEOUT);
            HttpClientParams.setRedirecting(httpParameters, true);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpget = new HttpGet(url);
            
            HttpResponse response = httpClient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "ResponseCode: " + String.valueOf(code));
            }
            
            String body = EntityUtils.toString(response.getEntity());
            
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "Responsebody: " + body);
            }
            httpClient.getConnectionManager().shutdown();
            
            ret.code = code;
            ret.body = body;
            ret.reader = new StringReader(body);
        }
        catch (Exception e)
        {
            Log.i(TAG, "PsPushHttpRequest.executeHttpGet() Exception");
            ret.body = "";
            ret.reader = new StringReader("");
        }
        
        wl.release();
        return ret;
    }
    
    /**
     * Like executeHttpGet, but it returns the raw body bytes as a ByteArrayInputStream in stream
     * and leaves body and reader null.
     */
    public PsPushHttpReturn executeHttpGetInputStream(Context context, String url)
    {
        PsPushHttpReturn ret = new PsPushHttpReturn();
        
        // Set explicitly so that a failure is told apart from any real HTTP status.
        ret.code = -1;
        
        if (PsLogUtil.getDebugLevel(context) > 0)
        {
            Log.i(TAG, "URL: " + url);
        }
        
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PushSetting");
        wl.acquire();
        
        try
        {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    DEFAULTTIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, DEFAULTTIMEOUT);
            HttpClientParams.setRedirecting(httpParameters, true);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpget = new HttpGet(url);
            
            HttpResponse response = httpClient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "ResponseCode: " + String.valueOf(code));
            }
            
            // Bytes are read whole into memory without charset decoding, and the body is not
            // logged on this path.
            byte[] buff = EntityUtils.toByteArray(response.getEntity());
            
            httpClient.getConnectionManager().shutdown();
            
            ret.code = code;
            ret.stream = new ByteArrayInputStream(buff);
        }
        catch (Exception e)
        {
            Log.i(TAG, "PsPushHttpRequest.executeHttpGetInputStream() Exception");
            // On failure stream is still non-null but holds a single zero byte, so a reader gets
            // one byte of data. Callers must check code, which is still -1, to tell this from a
            // real response.
            byte[] buff = new byte[1];
            buff[0] = 0;
            ret.stream = new ByteArrayInputStream(buff);
        }
        
        wl.release();
        return ret;
    }
    
    /**
     * Sends the POST through AndroidHttpClient with a fixed user agent. On any exception it
     * returns -2 as the code, so this path's failures can be told from the plain path's -1. When a
     * WAP APN is active the whole request goes to executeHttpPost, and that method's -1 failure
     * code applies instead.
     */
    public PsPushHttpReturn executeHttpsPost(Context context, String url,
            String post, String contentType)
    {
        PsPushHttpReturn ret = new PsPushHttpReturn();
        
        if (PsLogUtil.getDebugLevel(context) > 0)
        {
            Log.i(TAG, "URL: " + url);
            Log.i(TAG, "POST: " + post);
        }
        
        // The check runs before any wake lock is taken here; the delegate acquires and releases
        // its own lock.
        if (isWap(context))
        {
            Log.i(TAG, "Connect is WAP");
            return executeHttpPost(context, url, post, contentType);
        }
        
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PushSDK");
        wl.acquire();
        // Declared outside the try so finally can close it. It stays null if newInstance throws,
        // hence the null check there.
        AndroidHttpClient httpClient = null;
        
        try
        {
            httpClient = AndroidHttpClient.newInstance("Android-Push/0.1");
            HttpPost httppost = new HttpPost(url);
            httppost.addHeader("Content-Type", contentType);
            
            StringEntity reqEntity = new StringEntity(post);
            httppost.setEntity(reqEntity);
            
            HttpResponse response = httpClient.execute(httppost);
            int code = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            
            ret.code = code;
            ret.body = body;
            ret.reader = new StringReader(body);
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "ResponseCode: " + String.valueOf(code));
            }
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "Responsebody: " + body);
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "PsPushHttpRequest.executeHttpsPost() Exception");
            ret.code = -2;
            ret.body = "";
            ret.reader = new StringReader("");
        }
        finally
        {
            // An AndroidHttpClient must be closed after use; this runs on both success and
            // failure, before the wake lock is released.
            if (null != httpClient)
            {
                httpClient.close();
            }
        }
        
        wl.release();
        return ret;
    }
    
    /**
     * GET counterpart of executeHttpsPost: same WAP delegation (to executeHttpGet), same -2
     * failure code and same closing of the client in finally.
     */
    public PsPushHttpReturn executeHttpsGet(Context context, String url)
    {
        PsPushHttpReturn ret = new PsPushHttpReturn();
        
        if (PsLogUtil.getDebugLevel(context) > 0)
        {
            Log.i(TAG, "URL: " + url);
        }
        
        if (isWap(context))
        {
            Log.i(TAG, "Connect is WAP");
            return executeHttpGet(context, url);
        }
        
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PushSDK");
        wl.acquire();
        AndroidHttpClient httpClient = null;
        
        try
        {
            httpClient = AndroidHttpClient.newInstance("Android-Push/0.1");
            HttpGet httpget = new HttpGet(url);
            
            HttpResponse response = httpClient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            ret.code = code;
            ret.body = body;
            ret.reader = new StringReader(body);
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "ResponseCode: " + String.valueOf(code));
            }
            if (PsLogUtil.getDebugLevel(context) > 0)
            {
                Log.i(TAG, "Responsebody: " + body);
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "PsPushHttpRequest.executeHttpsGet() Exception");
            ret.code = -2;
            ret.body = "";
            ret.reader = new StringReader("");
        }
        finally
        {
            if (null != httpClient)
            {
                httpClient.close();
            }
        }
        
        wl.release();
        return ret;
    }
    
    // 判断是否处于WAP连接状态
    private boolean isWap(Context context)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
            {
                return false;
            }
            
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null)
            {
                return false;
            }
            // Only an active network whose type name is "mobile" can count as WAP; Wi-Fi or any
            // other type returns false.
            String strTypeName = info.getTypeName().toLowerCase(); // WIFI/MOBILE(APN)
            if ("mobile".equals(strTypeName))
            {
                // The APN from the extra info is lower-cased and searched for "wap" at an index
                // above 0. For example "cmwap" gives 2 and returns true, while "3gnet" gives -1
                // and falls through to false. A null extra info makes toLowerCase throw, and the
                // catch below turns that into false.
                String apn = info.getExtraInfo().toLowerCase(); // 3gnet/3gwap;CMNET/CMWAP;
                                                                // guanghuawap/whbcgprs/bcgprs
                if (apn.indexOf("wap") > 0)
                {
                    return true;
                }
            }
            else
            {
                return false;
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
