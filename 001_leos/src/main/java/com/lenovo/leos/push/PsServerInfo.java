/*
 * Finds the server address for a service id, first replacing the id with its DataCache entry when
 * one exists. queryServerUrl returns a cached address while its stored fetch time plus TTL, less
 * 60 seconds, is still ahead. Otherwise it builds a query URL from the "lds" base entry, the
 * device id type and id, and optional user names, then tries up to three GETs with pauses of 1 s
 * and 2 s. A 200 response is parsed as XML, and the address, TTL and fetch time are saved in
 * UrlCache; any other outcome falls back to the UrlData entry. queryServerUrlV does the same
 * without the cache and returns every Address.
 */
package com.lenovo.leos.push;

import android.content.Context;
import android.text.format.Time;

import java.io.Reader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// 获得SID的服务器地址
public class PsServerInfo
{
    /**
     * Status of the latest request attempt as text, for example "-1" when the GET failed. It is
     * static and shared by both query methods, so concurrent queries overwrite each other's value.
     */
    private static String mErrorCode = null;
    
    /**
     * One shared request helper; PsPushHttpRequest holds no per-call fields, so reuse across calls
     * carries no state.
     */
    private static PsPushHttpRequest mRequest = new PsPushHttpRequest(false);
    
    /**
     * 获得SID的服务器地址
     * 
     * @param context
     * @param sid
     * @return
     */
    public static String queryServerUrl(Context context, String sid)
    {
        int i;
        
        // When DataCache holds an entry keyed by sid, that value becomes the service id for every
        // later key and for the query. For example, sid "mail" stored there as "m2" makes the
        // cache keys "m2url", "m2time" and "m2ttl".
        String qsid = PsPushUserData.getValue(context, PsPushUserData.SID_DATA,
                sid);
        
        String serviceid = sid;
        if (null != qsid)
        {
            serviceid = qsid;
        }
        
        try
        {
            String oldurl = PsPushUserData.getValue(context,
                    PsPushUserData.SID_URL,
                    serviceid + "url");
            if (null != oldurl)
            {
                String soldtime = PsPushUserData.getValue(context,
                        PsPushUserData.SID_URL,
                        serviceid + "time");
                String soldttl = PsPushUserData.getValue(context,
                        PsPushUserData.SID_URL,
                        serviceid + "ttl");
                // Stored time and TTL are in seconds, and the 60 s margin refreshes early: time
                // 1000 with ttl 3600 keeps the cache until second 4540. A missing time or ttl
                // makes Long.valueOf throw, which is caught and treated as a cache miss.
                long ttltime = Long.valueOf(soldtime) + Long.valueOf(soldttl)
                        - 60;
                Time newtime = new Time();
                newtime.setToNow();
                // toMillis(false) gives epoch milliseconds; dividing by 1000 matches the seconds
                // stored by parseServerUrl.
                long curtime = newtime.toMillis(false) / 1000;
                if (curtime < ttltime)
                {
                    return oldurl;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Without a device id no request is made, and the static UrlData entry for the service is
        // returned, which may be null.
        String imei = PsDeviceInfo.getDeviceId(context);
        if (null == imei)
        {
            return PsPushUserData.getValue(context,
                    PsPushUserData.SID_URLDATA,
                    serviceid);
        }
        
        String ldsServer = PsPushUserData.getValue(context,
                PsPushUserData.SID_DATA,
                "lds");
        
        // The "lds" entry is used as a prefix directly before "addr/", so it must end with its own
        // slash. Values are appended without URL encoding.
        String url = ldsServer
                + "addr/1.0/query?" + "sid=" + serviceid + "&didt="
                + PsDeviceInfo.getDeviceidType(context) + "&did="
                + PsDeviceInfo.getDeviceId(context);
        
        String pid = PsPushUserData.getValue(context,
                PsPushUserData.SID_PUSS,
                PsPushUserData.CONF_USSUSERNAME);
        // pid and uid are appended only when present and non-empty.
        if ((null != pid) && (0 != pid.length()))
        {
            url += "&pid=" + pid;
        }
        
        String uid = PsPushUserData.getValue(context,
                PsPushUserData.SID_LUSS,
                PsPushUserData.CONF_USSUSERNAME);
        if ((null != uid) && (0 != uid.length()))
        {
            url += "&uid=" + uid;
        }
        
        // Up to three GETs. After the first and second failures the thread sleeps (i + 1) seconds,
        // so a full failure costs 3 s of sleep plus the request time. An interrupt only cuts a
        // pause short.
        for (i = 0; i < 3; i++)
        {
            PsPushHttpReturn ret = mRequest.executeHttpGet(context, url);
            mErrorCode = String.valueOf(ret.code);
            if (ret.code == 200)
            {
                // On a 200 the result comes from parsing, which itself falls back to UrlData when
                // no Address is found, so a 200 is never retried.
                String serverUrl = parseServerUrl(context, ret.reader, serviceid);
                return serverUrl;
            }
            
            if (i != 2)
            {
                try
                {
                    Thread.sleep((i + 1) * 1000);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        
        return PsPushUserData.getValue(context,
                PsPushUserData.SID_URLDATA,
                serviceid);
    }
    
    /**
     * Pull-parses the body and keeps the text of the last Address and last TTL start tags met,
     * comparing names without regard to case. The cache is written only when both are found, so an
     * address without a TTL is returned but not cached. If parsing fails partway, whatever was
     * read before the error is kept.
     */
    private static String parseServerUrl(Context context, Reader reader,
            String sid)
    {
        String url = null;
        String ttl = null;
        
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            
            xp.setInput(reader);
            
            int eventType = xp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    if (xp.getName().equalsIgnoreCase("Address"))
                    {
                        url = xp.nextText();
                    }
                    else if (xp.getName().equalsIgnoreCase("TTL"))
                    {
                        ttl = xp.nextText();
                    }
                }
                eventType = xp.next();
            }
            
            if ((url != null) && (ttl != null))
            {
                // The fetch time is taken after parsing, in seconds. queryServerUrl adds the TTL
                // to this value.
                Time time = new Time();
                time.setToNow();
                PsPushUserData.setValue(context,
                        PsPushUserData.SID_URL,
                        sid + "url",
                        url);
                PsPushUserData.setValue(context,
                        PsPushUserData.SID_URL,
                        sid + "ttl",
                        ttl);
                PsPushUserData.setValue(context,
                        PsPushUserData.SID_URL,
                        sid + "time",
                        String.valueOf(time.toMillis(false) / 1000));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // A null here means no Address was read, so the static UrlData entry is returned instead.
        if (null == url)
        {
            return PsPushUserData.getValue(context,
                    PsPushUserData.SID_URLDATA,
                    sid);
        }
        
        return url;
    }
    
    /**
     * 获得SID的服务器地址
     * 
     * @param context
     * @param sid
     * @return
     */
    public static Vector<String> queryServerUrlV(Context context, String sid)
    {
        // Reads no UrlCache entry and returns all addresses. Every fallback wraps the single
        // UrlData entry in a one-element vector, or returns null when that entry is absent.
        int i;
        
        String qsid = PsPushUserData.getValue(context, PsPushUserData.SID_DATA,
                sid);
        
        String serviceid = sid;
        if (null != qsid)
        {
            serviceid = qsid;
        }
        
        String imei = PsDeviceInfo.getDeviceId(context);
        if (null == imei)
        {
            String url = PsPushUserData.getValue(context,
                    PsPushUserData.SID_URLDATA,
                    serviceid);
            if (null == url)
            {
                return null;
            }
            Vector<String> value = new Vector<String>();
            value.add(url);
            return value;
        }
        
        String ldsServer = PsPushUserData.getValue(context,
                PsPushUserData.SID_DATA,
                "lds");
        String url = ldsServer
                + "addr/1.0/query?" + "sid=" + serviceid + "&didt="
                + PsDeviceInfo.getDeviceidType(context) + "&did="
                + PsDeviceInfo.getDeviceId(context);
        
        String pid = PsPushUserData.getValue(context,
                PsPushUserData.SID_PUSS,
                PsPushUserData.CONF_USSUSERNAME);
        if ((null != pid) && (0 != pid.length()))
        {
            url += "&pid=" + pid;
        }
        
        String uid = PsPushUserData.getValue(context,
                PsPushUserData.SID_LUSS,
                PsPushUserData.CONF_USSUSERNAME);
        if ((null != uid) && (0 != uid.length()))
        {
            url += "&uid=" + uid;
        }
        
        for (i = 0; i < 3; i++)
        {
            
            PsPushHttpReturn ret = mRequest.executeHttpGet(context, url);
            mErrorCode = String.valueOf(ret.code);
            if (ret.code == 200)
            {
                // A 200 response is not retried even if parsing finds nothing; parseServerUrlV
                // then applies the same UrlData fallback.
                return parseServerUrlV(context, ret.reader, serviceid);
            }
            
            if (i != 2)
            {
                try
                {
                    Thread.sleep((i + 1) * 1000);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        
        url = PsPushUserData.getValue(context,
                PsPushUserData.SID_URLDATA,
                serviceid);
        if (null == url)
        {
            return null;
        }
        Vector<String> value = new Vector<String>();
        value.add(url);
        return value;
    }
    
    /**
     * Collects the text of every Address tag in document order, ignores TTL and writes nothing to
     * UrlCache. Addresses read before a parse error are kept.
     */
    private static Vector<String> parseServerUrlV(Context context, Reader reader,
            String sid)
    {
        Vector<String> value = new Vector<String>();
        
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            
            xp.setInput(reader);
            
            int eventType = xp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    if (xp.getName().equalsIgnoreCase("Address"))
                    {
                        String url = xp.nextText();
                        value.add(url);
                    }
                }
                eventType = xp.next();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if (value.isEmpty())
        {
            String url = PsPushUserData.getValue(context,
                    PsPushUserData.SID_URLDATA,
                    sid);
            if (null == url)
            {
                return null;
            }
            value.add(url);
            return value;
        }
        
        return value;
    }
    
    /**
     * Returns the status of the last attempt as a string, or null if no request has run yet. A
     * cached answer or a no-device-id answer leaves it unchanged.
     */
    public static String getLastError()
    {
        return mErrorCode;
    }
}
