package com.lenovo.leos.cloud.lcp.common.util;

import java.io.File;

/** File helpers of the package writers. */
public final class ZipUtil {
    private ZipUtil() {
    }

    /** Deletes everything inside the directory, and the directory itself. */
    public static void delAllFile(String dirPath) {
        delete(new File(dirPath));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so such a path deletes just
        // that file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are deleted first, because a directory must be empty before it can be deleted.
        file.delete();
    }
}
