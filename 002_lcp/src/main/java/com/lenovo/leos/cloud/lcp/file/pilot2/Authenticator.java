package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;

/** Signs a user in to the storage and gives the operator that acts for them. */
public class Authenticator {
    private Config config;

    public Authenticator(Config config) {
        this.config = config;
    }

    /**
     * Only operators made afterwards use the new config. Existing ones keep the config they were
     * given.
     */
    public void setConfig(Config config) {
        this.config = config;
    }

    public CosOperator getOperatorByLpsust(String realmId, String lpsust) throws AuthenticationException {
        Connector connector = new Connector(config, realmId, lpsust);
        // Asks for the session at once, so a sign-in failure comes from this call and not from the
        // first operation. The answer itself is not kept.
        connector.getSessionId();
        return new CosOperator(config, connector);
    }
}
