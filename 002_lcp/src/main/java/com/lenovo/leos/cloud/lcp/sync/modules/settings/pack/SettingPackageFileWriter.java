/*
 * The constructor opens a zip stream at the cache path from SettingFileUtil, and putEntry and
 * putFile each add one entry in call order. close finishes the archive so the file at
 * getPackageFilePath is complete, and removePackageFile deletes it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the settings package: a zip of named entries (the settings and the files they name). */
public class SettingPackageFileWriter {
    private final String path;
    private ZipOutputStream zip;

    public SettingPackageFileWriter(Context context) throws IOException {
        path = SettingFileUtil.getPackageFilePath(context);
        zip = new ZipOutputStream(new FileOutputStream(path));
    }

    public void putEntry(String name, byte[] data) throws IOException {
        // ZipOutputStream rejects a name already used in this package with a ZipException.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    public void putFile(String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        IOUtil.fromTo(new FileInputStream(file), zip, false);
        zip.closeEntry();
    }

    /** Finishes the zip; closing again does nothing. */
    public void close() throws IOException {
        if (zip != null) {
            // The field is cleared before closing, so a close that throws is not retried by a
            // later call.
            ZipOutputStream z = zip;
            zip = null;
            z.close();
        }
    }

    public void removePackageFile() {
        new File(path).delete();
    }

    public String getPackageFilePath() {
        return path;
    }
}
