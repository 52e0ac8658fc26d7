/*
 * Wraps a device file as an upload entity: its length and name are read from the file when asked,
 * and each getInputPipe call builds a new FileInputPipe over it with the given content type.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.File;

/** A file on the device. */
public class FileEntity<M extends MetaInfo> implements Entity<M> {
    private final File file;
    private final M metaInfo;
    private final String contentType;

    public FileEntity(File file, M metaInfo, String contentType) {
        this.file = file;
        this.metaInfo = metaInfo;
        this.contentType = contentType;
    }

    @Override
    public M getMetaInfo() {
        return metaInfo;
    }

    @Override
    public long length() {
        // File.length returns 0 for a missing file, so a deleted file looks like an entity with
        // meta info only.
        return file.length();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public InputPipe getInputPipe() {
        return new FileInputPipe(file, contentType);
    }
}
