package com.lenovo.leos.cloud.lcp.file.impl;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.Config;

/** Sets up the object storage's addresses. */
public final class PilotUtils {
    private PilotUtils() {
    }

    /** Points Config.DEFAULT at the storage servers that the address lookup gives. */
    public static void loadPilotParameter(Context context) {
        // A null from the lookup is stored as is.
        Config.DEFAULT.setServers(LDSUtil.getServer(context, LDSUtil.SID_COS),
                LDSUtil.getServer(context, LDSUtil.SID_IOCOS));
    }
}
