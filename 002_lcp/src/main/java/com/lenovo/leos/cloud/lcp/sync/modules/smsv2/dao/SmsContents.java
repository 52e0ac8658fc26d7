/*
 * Holds the URI, MIME types, sort order and column names for a sync-SMS content provider;
 * CONTENT_URI joins the content scheme, the authority and the "/syncsms" path. The nested
 * interfaces group column names for message rows and for sync result rows.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.net.Uri;

/**
 * <br>
 * 功能简述:短信类提供者
 */
public final class SmsContents {
	public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncSms";

	/**
	 * Sorts by the "created" column, the same name as SyncResultInfo.COLUMN_CREATE_DATE.
	 */
	public static final String DEFAULT_SORT_ORDER = "created DESC";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.syncsms";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.syncsms";
	private static final String SCHEME = "content://";
	private static final String PATH_SYNC_SMS = "/syncsms";

	/**
	 * Private constructor, since only the static constants are meant to be used.
	 */
	private SmsContents() {}

	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SYNC_SMS);

	/** 与短信对应的字段 **/
	public interface SmsMessage {
		/**
		 * Several fields come in two spellings: a camelCase name and a TABLE_ variant whose
		 * snake_case form ("thread_id", "reply_path_present", "service_center") matches the
		 * columns read in SmsDaoV2Impl.
		 */
		public static final String ID = "_id";
		public static final String COLUMN_NAME_ID = "clientId";
		public static final String COLUMN_NAME_THREAD_ID = "threadId";
		public static final String COLUMN_NAME_TABLE_THREAD_ID = "thread_id";
		/* 联系人的手机号码 */
		public static final String COLUMN_NAME_ADDRESS = "address";
		public static final String COLUMN_NAME_PERSON = "person";
		/* 短信日期 */
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_PROTOCOL = "protocol";
		public static final String COLUMN_NAME_READ = "read";
		public static final String COLUMN_NAME_STATUS = "status";
		/* 短信类型 1接收 2发送 3草稿 4发件箱 */
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_REPLYPATHPRESENT = "replyPathPresent";
		public static final String COLUMN_NAME_TABLE_REPLYPATHPRESENT = "reply_path_present";
		public static final String COLUMN_NAME_SUBJECT = "subject";
		/* 短信内容 */
		public static final String COLUMN_NAME_BODY = "body";
		public static final String COLUMN_NAME_SERVICECENTER = "serviceCenter";
		public static final String COLUMN_NAME_TABLE_SERVICECENTER = "service_center";
		/* 是否加锁 */
		public static final String COLUMN_NAME_LOCKED = "locked";
		public static final String MSG_TIMESTAMP = "msgTimestamp";
	}
	public interface SyncResultInfo{
		/**
		 * Columns tying a local message id to its id in cloud storage, along with account, dates
		 * and lock state.
		 */
		public static final String ID = "_id";
		public static final String COLUMN_SMS_ID = "sms_id";
		//该短信在云端短信存取中的id
		public static final String COLUMN_SERVER_ID = "server_id";
		public static final String COLUMN_CREATE_DATE = "created";
		public static final String COLUMN_DATE = "date";
		public static final String COLUMN_ACCOUNT = "account";
		/* 是否加锁 */
		public static final String COLUMN_LOCKED = "locked";
		public static final String COLUMN_SYNC4 = "sync4";
	}
}
