package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * A contact's photo through ContactsContract: the high-resolution photo when the provider has one,
 * else the thumbnail.
 */
public final class ContactPhotoProxy {
	private ContactPhotoProxy() {
	}

	/** The photo of the aggregate contact (Contacts._ID), or null when it has none. */
	public static InputStream openContactPhotoInputStream(Context context, long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		try {
			return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);
		} catch (RuntimeException e) {
			LogUtil.w(e);
			return null;
		}
	}

	/** The photo's length in bytes, 0 when the contact has none. */
	public static int getContactPhotoLength(Context context, long contactId) {
		InputStream in = openContactPhotoInputStream(context, contactId);
		if (in == null) {
			return 0;
		}
		try {
			// The whole photo is read into memory only to count its bytes. A read error counts as
			// 0, and the stream is closed either way.
			return IOUtil.readAll(in).length;
		} catch (IOException e) {
			LogUtil.w(e);
			return 0;
		} finally {
			IOUtil.close(in);
		}
	}
}
