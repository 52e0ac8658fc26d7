package com.lenovo.leos.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ContentManagerApi {
	
	public final static String ACTION_REFRESH = "ContentManager.refresh";
	public final static String ACTION_CANCEL = "ContentManager.cancel";
	public final static String ACTION_CHANNEL = "ContentManager.channel";
	public final static String ACTION_DELETE = "ContentManager.delete";
	public final static String ACTION_DELETE_CHANNEL = "ContentManager.delete.channel";
	public final static String ACTION_UNINSTALL = "ContentManager.uninstall";
	public final static String ACTION_FIRST_REFRESH = "ContentManager.first.refresh";
	
	public final static String DB_ID = "_id";
	public final static String DB_INDEX = "id";
	public final static String DB_GUID = "guid";
	public final static String DB_TITLE = "title";
	public final static String DB_ICON = "icon_path";
	public final static String DB_AUTHOR = "author";
	public final static String DB_DATE = "pub_date";
	public final static String DB_DESCRIPTION = "description";
	public final static String DB_LINK = "link";
	public final static String DB_PACKAGE = "package";
	public final static String DB_CATEGORY = "category";
	public final static String DB_ALBUM = "album";
	public final static String DB_REMARK = "remark";
	public final static String DB_EXTENSION = "extension";
	public final static String DB_STATUS = "read_status";
	public final static String DB_PATH = "path";
	public final static String DB_HTML_SAVE_PATH = "html_path";
	public final static String DB_TIME = "time";
	public final static String DB_PUB_STATUS = "pub_status";
	public final static String DB_PUB_PROVIDER = "pub_provider";
	public final static String DB_PUB_SN = "pub_sn";
	public final static String DB_PUB_PRICE = "pub_price";
	public final static String DB_PUB_APPNAME = "pub_appname";
	public final static String DB_SIZE = "size";
	public final static String DB_DURATION = "duration";
	public final static String DB_DOWNLOADABLE = "downloadable";
	public final static String DB_DOWNLOADED = "downloaded";
	public final static String DB_ICON_DOWNLOADED = "icon_downloaded";
	public final static String DB_TYPE = "type";
	public final static String DB_URL = "url";
	public final static String DB_ICON_URL = "iconurl";
	public final static String DB_ICON_DOWN_COUNT = "icon_down_count";
	public final static String DB_SID = "sid";
	public final static String DB_CID = "cid";
	public final static String DB_NAME = "name";
	public final static String DB_INDICATOR = "indicator";
	public final static String DB_TI = "ti";
	public final static String DB_STATE = "state";
	
	public final static int PARSER_TYPE_CONTENT = 1;
	public final static int PARSER_TYPE_CHANNEL = 2;
	public final static int DOWNLOAD_TYPE_ITEM_ICON = 3;
	public final static int DOWNLOAD_TYPE_CHANNEL_ICON = 4;
	public final static int PARSER_TYPE_PUSH = 5;
	public final static int PARSER_TYPE_FIRST_REFRESH = 6;
	public final static int PARSER_TYPE_CHECK_HISTORY = 7;
	
	public final static int MEDIA_TYPE_NEWS = 1;
	public final static int MEDIA_TYPE_AUDIO = 2;
	public final static int MEDIA_TYPE_VIDEO = 3;
	public final static int MEDIA_TYPE_GAME  = 4;
	public final static int MEDIA_TYPE_MAGAZINE  = 5;
	
	/**
	 * setDownloadStatus writes whatever int it is given into DB_DOWNLOADED and checks none of
	 * these codes.
	 */
	public final static int DOWNLOAD_NON = 0;
	public final static int DOWNLOADING = 1;
	public final static int DOWNLOAD_COMPLETE = 2;
	public final static int DOWNLOAD_FAILURE = 3;
	
	public final static String AUTHORITY = "com.android.providers.ContentManager";
	/**
	 * getContent and the setters build the same URI shape from sid, so passing sid "rcntn01"
	 * addresses the same table as this constant.
	 */
	public final static Uri URI_SOHU_NEWS = Uri.parse("content://" + AUTHORITY + "/rcntn01");
	public final static Uri URI_SINA_NEWS = Uri.parse("content://" + AUTHORITY + "/rcntn02");
	public final static Uri URI_163_NEWS = Uri.parse("content://" + AUTHORITY + "/rcntn03");
	public final static Uri URI_SINA_AUDIO = Uri.parse("content://" + AUTHORITY + "/rcnta01");	
	public final static Uri URI_CHANNEL = Uri.parse("content://" + AUTHORITY + "/channel");
	
	/**
	 * 获取内容
	 * @param ctx Context 当前Context
	 * @param sid String sid
	 * @param columns String[] 查询字段
	 * @param selection String 查询语句(不包含"where")
	 * @param selectionArgs String[] 查询参数
	 * @param sortOrder String 排序字段(不包含"order by")
	 * @return Cursor 查询结果
	 */
	public static Cursor getContent(Context ctx, String sid, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		// sid becomes the last path segment as given, so a null sid yields the segment "null"; the
		// caller owns the returned Cursor and must close it.
		return ctx.getContentResolver().query(Uri.parse("content://" + ContentManagerApi.AUTHORITY + "/" + sid), columns, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * 设置内容已读
	 * @param ctx Context 当前Context
	 * @param sid String sid
	 * @param _id int ContentID
	 * @return int 更新记录数
	 */
	public static int setReadStatus(Context ctx, String sid, int _id) {
		ContentValues val = new ContentValues();
		val.put(DB_STATUS, 1);
		// _id is an int concatenated into the selection, so no selection arguments are needed; the
		// result is the number of rows changed, 0 when no row has that _id, and this helper can
		// only set read_status to 1, never back to 0.
		return ctx.getContentResolver().update(Uri.parse("content://" + ContentManagerApi.AUTHORITY + "/" + sid), val, DB_ID + "=" + _id, null);
	}
	
	/**
	 * 更新文件存储路径
	 * @param ctx Context 当前Context
	 * @param sid String sid
	 * @param _id int ContentID
	 * @param path String 存储路径(绝对路径)
	 * @return int 更新记录数
	 */
	public static int setMediaPath(Context ctx, String sid, int _id, String path) {
		ContentValues val = new ContentValues();
		val.put(DB_PATH, path);
		return ctx.getContentResolver().update(Uri.parse("content://" + ContentManagerApi.AUTHORITY + "/" + sid), val, DB_ID + "=" + _id, null);
	}
	
	/**
	 * 更新下载状态
	 * @param ctx Context 当前Context
	 * @param sid String sid
	 * @param _id int ContentID
	 * @param state int 下载状态
	 * @return int 更新记录数
	 */
	public static int setDownloadStatus(Context ctx, String sid, int _id, int state) {
		ContentValues val = new ContentValues();
		val.put(DB_DOWNLOADED, state);
		return ctx.getContentResolver().update(Uri.parse("content://" + ContentManagerApi.AUTHORITY + "/" + sid), val, DB_ID + "=" + _id, null);
	}
	
	/**
	 * 监听数据库变化
	 * @param ctx Context 当前Context
	 * @param sid String sid
	 * @param cob ContentObserver
	 */
	public static void registerContentObserver(Context ctx, String sid, ContentObserver cob) {
		// notifyForDescendants is true, so a change to a child URI such as .../sid/5 also reaches
		// cob, which stays registered until it is unregistered through a ContentResolver.
		ctx.getContentResolver().registerContentObserver(Uri.parse("content://" + ContentManagerApi.AUTHORITY + "/" + sid), true, cob);
	}
	/**
	 * 获取channel列表
	 * */
	public static Cursor getChannelList(Context ctx, String sid){
		// Filters the shared channel table on its sid column and returns only cid, name, indicator
		// and state; the caller closes the Cursor.
		Cursor cursor = ctx.getContentResolver().query(URI_CHANNEL,new String[] { DB_CID, DB_NAME, DB_INDICATOR,DB_STATE }, "sid=?", new String[] { sid }, null);
		return cursor;
	}
	
	/**
	 * 推送信息设置
	 * @param sid push数据库表信息 sid
	 * @param onoff false:停止推送         true:开始推送
	 * @param server 推送类型
	 * @return     true:成功         false:不成功
	 * 
	 * @category 推送信息设置
	 */
	public static boolean addTodo(Context ctx, String sid,boolean  onoff,int server) {		
		Uri uri = Uri.parse("content://"  +AUTHORITY + "/" + "todo");
		Cursor cursor = ctx.getContentResolver().query(uri,
				new String[] { DB_SID, "on_off" }, "sid=?",
				new String[] { sid }, null);
		ContentValues cv = new ContentValues();
		if (onoff) {
			cv.put("on_off", 1);
		}else {
			cv.put("on_off", 0);
		}
		cv.put("type", server);
		// With an existing row, every row for that sid gets the new on_off and type and the call
		// returns true if at least one row changed. Otherwise a row is inserted and the call
		// returns true if the provider returns a Uri. Example: addTodo(ctx, "rcntn01", true, 5)
		// with no row inserts on_off=1, type=5, sid=rcntn01.
		if (cursor.moveToFirst()) {
			int rows =ctx.getContentResolver().update(uri, cv, "sid=?", new String[] {sid});
			if (0<rows) {
				return true;
			}
		}else {
			// sid goes into the values only for the insert, because the update already matches
			// rows on sid in its where clause.
			cv.put("sid", sid);
			Uri url=ctx.getContentResolver().insert(uri, cv);
			if (null!=url) {
				return true;
			}
		}
		return false;				
	}
	
	public static void removeTodo(Context ctx, String sid, Boolean on_off){
		// Both log lines are written before the delete runs, whether or not any row matches.
		PsLogUtil.appendMessage(ctx, "ContentManagerApi", "setPushContent removeTodo SUCCESS for sid: " + sid);
		Log.d("ContentManagerApi", "setPushContent removeTodo SUCCESS for sid: " + sid);		
		Uri uri = Uri.parse("content://"  +AUTHORITY + "/" + "todo");
		// Only rows whose on_off equals the flag are deleted, so removeTodo(ctx, sid, true) leaves
		// an on_off=0 row for the same sid in place.
		if(on_off){
			ctx.getContentResolver().delete(uri, "sid=? AND on_off=1", new String[] { sid });
			
		} else{	
			ctx.getContentResolver().delete(uri, "sid=? AND on_off=0", new String[] { sid });
		}
	}
	
	/**
	 * 开关状态设置
	 * @param sid String
	 * @param onoff true:开    false:关
	 * 
	 * @category 开关状态设置
	 * 
	 */
	public static void setOnOff(Context ctx, String sid,boolean  onoff) {
		// Same update-or-insert on the switch table as addTodo, but without a type column and
		// without reporting the result.
		Uri uri = Uri.parse("content://"  +AUTHORITY + "/" + "switch");
		Cursor cursor = ctx.getContentResolver().query(uri,
				new String[] { DB_SID, "on_off" }, "sid=?",
				new String[] { sid }, null);
		ContentValues cv = new ContentValues();
		if (onoff) {
			cv.put("on_off", 1);
		}else {
			cv.put("on_off", 0);
		}
		if (cursor.moveToFirst()) {			
			ctx.getContentResolver().update(uri, cv, "sid=?", new String[] {sid});
			
		}else {
			cv.put("sid", sid);
			ctx.getContentResolver().insert(uri, cv);							
		}
		cursor.close();
	}
	
	public static boolean getPushStatus(Context context,String sid){
		//查todo表
					Cursor cursor=context.getContentResolver().query(Uri.parse("content://" + ContentManagerApi.AUTHORITY + "/" + "todo"), 
							null, "sid=?", new String[]{sid}, null);
					if (cursor!=null&&cursor.moveToFirst()) {
						int onoff=cursor.getInt(cursor.getColumnIndex("on_off"));
						cursor.close();
						if (onoff==1) {
							return true;
						}
						return false;
					}
					if (cursor != null) {
						cursor.close();
					}
					//查switch表
					cursor =context.getContentResolver().query(Uri.parse("content://" + ContentManagerApi.AUTHORITY + "/" + "switch"), 
							null, "sid=?", new String[]{sid}, null);
					if (cursor!=null&&cursor.moveToFirst()) {
						int onoff=cursor.getInt(cursor.getColumnIndex("on_off"));
						if (onoff==1) {
							return true;
						}
						return false;
					}
			if (cursor != null) {
				cursor.close();
			}
			return false;
	}
}
