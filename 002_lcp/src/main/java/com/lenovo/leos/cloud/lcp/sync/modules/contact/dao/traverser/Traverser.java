package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.traverser;

import android.database.Cursor;

/**
 * Walks one bucket of Data rows (columns as RawContactDaoImpl.contactDataFields). Buckets come one
 * after another, so once the visitor has stopped, later buckets are skipped.
 */
public interface Traverser {
	/**
	 * @param total rows over all buckets
	 * @param told rows handled before this bucket
	 * @return told plus the rows handled here
	 */
	int traverseData(int total, int told, Cursor cursor);
}
