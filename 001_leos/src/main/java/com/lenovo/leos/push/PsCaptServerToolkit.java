/*
 * Fetches a captcha image for an id. The URL is built from the "uss" server address with https
 * turned into http, and the id, source and language are added. A plain GET follows, and a Drawable
 * is decoded only when the response code is 200. Otherwise, or when the server is unknown, it
 * returns null.
 */
package com.lenovo.leos.push;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

public class PsCaptServerToolkit
{
	private static String getSource(Context context)
    {
		String pkg = context.getPackageName();
		String ver;
		try 
		{
			ver = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
		} 
		catch (Exception e) 
		{
			ver = "unkown";
		}
		return "android:" + pkg + "-" + ver;
    }

	private static String getLang(Context context)
    {
		Configuration configuration = context.getResources().getConfiguration();
		// A locale such as en_US becomes en-US.
		String lang = configuration.locale.toString().replace('_','-');
		return lang;
    }

	public static Drawable captGetImage(Context context, String captcha_id)
	{
		String server = PsServerInfo.queryServerUrl(context, "uss");
		if(server == null)
            return null;
		server = server.replace("https://", "http://");
		String url = server + "capt/1.2/getimage?";
		url += "t=" + captcha_id + "&";
		url += "source=" + getSource(context) + "&";
		url += "lang=" + getLang(context);
		PsPushHttpRequest mRequest = new PsPushHttpRequest(false);
		PsPushHttpReturn ret = null;
		ret = mRequest.executeHttpGetInputStream(context, url);
		if(ret.code == 200)
        {
		    return Drawable.createFromStream(ret.stream, "");
        }  
		return null;
	}
}
