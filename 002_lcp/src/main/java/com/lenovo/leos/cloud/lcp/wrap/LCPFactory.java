/*
 * Lazily built process-wide singleton, created with double-checked locking, that looks up objects
 * by the string form of an APINAME constant in a map.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import java.util.HashMap;
import java.util.Map;

public class LCPFactory {
    private static LCPFactory inst;
    protected LCPFactory(){}
    public static LCPFactory I() {
        if(inst == null) {
            synchronized (LCPFactory.class) {
                if(inst == null) {
                    inst = new LCPFactory();
                }
            }
        }
        return inst;
    }
    public static enum APINAME {

    }
    Map<String, Object> singletonObjs = new HashMap<String, Object>();
    public Object singletonAPI(APINAME apiName) {
        String nameStr = apiName.toString();
        // Returns null when no object is stored under that name.
        return (this.singletonObjs.containsKey(nameStr)) ? this.singletonObjs.get(nameStr) : null;
    }
}
