/*
 * Holds the base URLs of the two storage servers and hands out a fresh URIRoller over each on
 * every call; DEFAULT is the shared instance that PilotUtils fills before storage calls.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;

/** Where the object storage is: its server (cos) and its bulk-transfer server (iocos). */
public class Config implements Cloneable {
    /** Filled by PilotUtils.loadPilotParameter from the address lookup. */
    public static final Config DEFAULT = new Config();

    private String cosServer;
    private String iocosServer;

    public URIRoller getCosURIRoller() {
        return new URIRoller.DefaultURIRoller(cosServer);
    }

    public URIRoller getIocosURIRoller() {
        return new URIRoller.DefaultURIRoller(iocosServer);
    }

    /**
     * Both servers are replaced together, and a null from the lookup is stored as it is.
     */
    public void setServers(String cosServer, String iocosServer) {
        this.cosServer = cosServer;
        this.iocosServer = iocosServer;
    }

    @Override
    public Config clone() throws CloneNotSupportedException {
        // A shallow clone is enough because both fields are immutable strings.
        return (Config) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Config)) {
            return false;
        }
        Config c = (Config) o;
        return same(cosServer, c.cosServer) && same(iocosServer, c.iocosServer);
    }

    @Override
    public int hashCode() {
        // String.valueOf maps null to "null", so unset servers hash without failing, which agrees
        // with equals treating two nulls as equal.
        return String.valueOf(cosServer).hashCode() * 31 + String.valueOf(iocosServer).hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
