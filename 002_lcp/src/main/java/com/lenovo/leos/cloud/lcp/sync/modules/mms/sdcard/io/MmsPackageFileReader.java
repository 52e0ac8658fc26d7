package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an SD-card MMS package: a zip holding "info.mt", one or more ".txt" entries each with
 * {"data":[message…]} (RequestMmsEntity keys, "file" naming the message's zip) and, for every
 * message, the zip of its parts. The package is unpacked into a directory of the app's cache.
 */
public class MmsPackageFileReader extends PackageFileReader {

	private File mmsDir;

	public MmsPackageFileReader(String filePath) {
		super(filePath);
	}

	public List<RequestMmsEntity> readMmsList(Context context) throws IOException {
		mmsDir = new File(context.getCacheDir(), "mms-package");
		// Earlier unpacked content is removed first, so the list holds only this package's
		// entries.
		if (mmsDir.exists()) {
			MmsFileUtil.deleteCacheDir(mmsDir);
		}
		MmsFileUtil.createDirectory(mmsDir);
		new ZipManager().releaseZipToFile(filePath, mmsDir.getAbsolutePath());
		List<RequestMmsEntity> list = new ArrayList<RequestMmsEntity>();
		File[] files = mmsDir.listFiles();
		// listFiles returns null on an I/O error; that case is treated as an empty directory.
		for (File file : files == null ? new File[0] : files) {
			// Only top-level .txt files are read. info.mt and the message zips stay in mmsDir for
			// the caller.
			if (!file.getName().endsWith(".txt")) {
				continue;
			}
			FileInputStream in = new FileInputStream(file);
			try {
				JSONArray data = new JSONObject(readInputStream(in)).getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					RequestMmsEntity entity = new RequestMmsEntity();
					entity.parse(data.getJSONObject(i));
					list.add(entity);
				}
			} catch (JSONException e) {
				// One bad entry fails the whole read; no partial list is returned.
				throw new IOException("bad MMS package entry " + file.getName(), e);
			} finally {
				IOUtil.close(in);
			}
		}
		return list;
	}

	/**
	 * The directory that readMmsList unpacked the package into.
	 */
	public File getMmsDir() {
		// Null until readMmsList has run.
		return mmsDir;
	}
}
