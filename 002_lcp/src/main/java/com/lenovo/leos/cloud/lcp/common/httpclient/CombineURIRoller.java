package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.io.IOException;

/** Another roller's URL with a path or query added. */
public class CombineURIRoller extends URIRoller {
    private final URIRoller base;
    private final String suffix;

    public CombineURIRoller(URIRoller base, String suffix) {
        this.base = base;
        this.suffix = suffix;
    }

    @Override
    public String getURI() throws IOException {
        // The base is asked anew each time, so a renewed ticket carries over.
        return join(base.getURI(), suffix);
    }

    @Override
    public void retryAfter(Exception reason) {
        // Passed on so the base can react, e.g. renew its ticket after a 401.
        base.retryAfter(reason);
    }
}
