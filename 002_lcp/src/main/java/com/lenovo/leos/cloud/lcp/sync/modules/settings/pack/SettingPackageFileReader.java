/*
 * The constructor opens the zip, read fetches entries by name while it is open, close releases it,
 * and removePackageFile deletes the file afterwards.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the entries of a settings package. */
public class SettingPackageFileReader {
    private final String path;
    private ZipFile zip;

    public SettingPackageFileReader(String path) throws IOException {
        this.path = path;
        this.zip = new ZipFile(path);
    }

    /** The entry's bytes, or null when the package has no such entry. */
    public byte[] read(String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        InputStream in = zip.getInputStream(entry);
        return IOUtil.readAll(in);
    }

    /**
     * Clearing zip makes a second close do nothing; read must not be called after close.
     */
    public void close() {
        if (zip != null) {
            IOUtil.close(zip);
            zip = null;
        }
    }

    public void removePackageFile() {
        new File(path).delete();
    }
}
