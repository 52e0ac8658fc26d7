/*
 * Refreshes the stored category list for one source id from an XML document. Each Category element
 * becomes a row of values: sid, cid, name, state and, optionally, a downloaded icon folder. If at
 * least one category was parsed, the existing rows for that sid and their indicator paths are
 * deleted and the new rows are bulk-inserted through the content resolver. Icons are fetched over
 * HTTP into a per-sid, per-cid folder on external storage, with canonical-path checks that keep
 * the written file under the base folder.
 */
package com.lenovo.leos.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChannelList {
	private static String TAG = "ChannelList";
	
	public static Vector<ContentValues> parseCatagory(Context ctx, String xmlData, String sid){
		
		Vector<ContentValues> values = new Vector<ContentValues>();
		try{
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xp = factory.newPullParser();
			String Description = null;
			String cid = null;
			String State = null;
			xp.setInput(new StringReader(xmlData));
			// The outer loop looks only for Category start tags; everything inside a Category is
			// consumed by the inner loop, which runs until that Category's end tag.
			for(int eventType = xp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xp.next()){
			  if(eventType == XmlPullParser.START_TAG){
			    if(xp.getName().equals("Category")){
				    ContentValues cv = new ContentValues();
				    int eType = 0;
				    do{
					  eType = xp.next();
					  if(eType == XmlPullParser.START_TAG){
				        if(xp.getName().equals("CID")){
					          // sid is added only when a CID tag is seen, so a Category without a
					          // CID produces a row with no sid column.
					          cv.put("sid", sid);
					          cid = xp.nextText();
					          Log.d(TAG, "CID: " + cid);
					          cv.put("cid", cid);
				         }else if(xp.getName().equals("Description")){
					          Description = xp.nextText();
					          Log.d(TAG, "Description: " + Description);
					          cv.put("name", Description);
				         }else if(xp.getName().equals("State")){
					          State = xp.nextText();
					          Log.d(TAG, "State: " + State);
					          cv.put("state", State);
				         }else if(xp.getName().equals("Image")){
					          Log.d(TAG, "Start Image Tag");
				         }else if(xp.getName().equals("URL") && null != cid){
					            // An IOException from the download only leaves this category
					            // without an icon; later categories are still parsed.
					            String url = xp.nextText();
					            // A URL is handled only after a CID has been read; cid is cleared
					            // below, so a second URL in the same Category is skipped.
					            String path = null;
					            try{
					                path = downloadIcon(ctx, url, sid, cid);
					            }catch(IOException e){
					                Log.e(TAG, "icon download failed", e);
					            }
					          if(null != path){
					        	  Log.d(TAG, "URL: " + path);
					              cv.put("indicator", path);
					          }
					          cid = null;
					      }
				        }
				        // The row is committed only here, so a Category cut off by a parse error
				        // is dropped.
				        if(eType == XmlPullParser.END_TAG && xp.getName().equals("Category")){
				        	values.add(cv);
					        break;
				        }else if(eType == XmlPullParser.END_TAG){
				        	Log.d(TAG, xp.getName());
				        }
				     }while(true);
			      }
			  }
			}
		}catch(XmlPullParserException e){
			    // On a parse or read error the loop stops, but categories finished before it are
			    // still written to the provider below.
			    Log.e(TAG, e.getMessage());
		}
		catch(IOException e){
			    Log.e(TAG, e.getMessage());
		}
		int i = 0;
		ContentValues[] val = new ContentValues[values.size()];
		Log.d(TAG, "values.size(): " + values.size());
		for(;i<values.size();i++){
			val[i] = values.get(i);
		}
		Log.d(TAG, "i: " + i);
		// An empty result leaves the stored rows untouched, so a feed with no categories, or one
		// that fails at once, does not wipe the existing list.
		if(0 != i){
		    Cursor cursor = ctx.getContentResolver().query(
				ContentManagerApi.URI_CHANNEL, null, "sid=?", new String[]{sid}, null);
		    // Removes what each old row's indicator points to before the rows themselves are
		    // deleted, since the new rows carry fresh download paths.
		    if(cursor.moveToFirst()){
			    for(int j=0;j<cursor.getCount();j++){
				    String icon = cursor.getString(cursor.getColumnIndex("indicator"));
				    if(null != icon){
				        delFile(icon);
				    }
				    cursor.moveToNext();
			   }
		   }
		   cursor.close();
		   ctx.getContentResolver().delete(ContentManagerApi.URI_CHANNEL, "sid=?", new String[]{sid});
		   ctx.getContentResolver().bulkInsert(ContentManagerApi.URI_CHANNEL, val);
		   System.out.println("val: " + val);
		}
		   return values;
	    }
	
	
	private static String downloadIcon(Context context, String uri, String sid, String cid) throws IOException{
		// A null return means no indicator; this happens for an empty URL, a missing SD card or a
		// non-200 response.
		if (null== uri ||0 == uri.length())
			return null;
		if (!SDCardExists()) {
			return null;
		}
		System.out.println(uri);
		HttpParams params = new BasicHttpParams();
		DefaultHttpClient httpClient = new DefaultHttpClient(params);

		HttpGet httpget = new HttpGet(uri);

		HttpResponse response = httpClient.execute(httpget);

		int rspCode = response.getStatusLine().getStatusCode();

		if (HttpStatus.SC_OK != rspCode){
			return null;
		}
		
		String base = Environment.getExternalStorageDirectory() + "/.lenovodata/PushContent";
		String path = base + "/" + sid + "/" + cid;
		File target = new File(path + uri.substring(uri.lastIndexOf("/"),uri.length()));
		// Both checks compare canonical paths, so a sid, cid or file name containing ".." that
		// resolves outside PushContent returns null before anything is written.
		if (!isInside(new File(base), new File(path)) || !isInside(new File(path), target)) {
			return null;
		}
		mkDir(path);
		Boolean status = true;
		final int MAX_BUFFER_SIZE = 1024 * 10;
		RandomAccessFile file = new RandomAccessFile(target, "rw");
		file.seek(0);
		InputStream is;
		is = response.getEntity().getContent();
		byte[] buffer = null;
		while (status == true) {
			buffer = new byte[MAX_BUFFER_SIZE];
			int i = is.read(buffer);
			if (i == -1)
				break;
			file.write(buffer, 0, i);
		}
		file.close();
		// Returns the folder, not the file, so the stored indicator is the cid directory.
		return path;
	}
	
	private static boolean isInside(File base, File f) throws IOException {
		// The trailing separator stops a sibling such as PushContentX from counting as inside
		// PushContent, and makes the base itself count as outside.
		String basePath = base.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}
	
	private static boolean mkDir(String directoryName){
		Log.d(TAG, "*********** mkDir **********");
		Log.d(TAG, directoryName);
	    File directory = new File(directoryName);
	    if(!directory.exists())
	    	return directory.mkdirs();
	    return false;
	}
	
	private static boolean delFile(String filePath){
		File f = new File(filePath);
		if(f.exists())
			return f.delete();
		return false;
	}
	public static boolean SDCardExists() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; read-only media ("mounted_ro")
        // counts as absent.
        boolean ret = Environment.getExternalStorageState().equals("mounted");
        if(ret)
        	Log.d(TAG, "SDCard Exists");
        else
        	Log.d(TAG, "SDCard IS NOT Exists");
        return ret;
}
}
