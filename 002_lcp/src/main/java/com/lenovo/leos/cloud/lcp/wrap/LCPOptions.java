/*
 * Process-wide singleton that keeps boolean options in a map keyed by the string name of each
 * OpName constant. The constructor seeds the defaults, so BackupSimCardContact starts as true.
 * Public accessors wrap the generic bool getter and setter.
 */
package com.lenovo.leos.cloud.lcp.wrap;

import java.util.HashMap;
import java.util.Map;

public class LCPOptions {
    private static LCPOptions inst;
     protected LCPOptions() {optionsDefaultValue();}
     protected void optionsDefaultValue() {
         backupSimCardContact(true);
     }
    public static LCPOptions I() {
        if(inst == null) {
            synchronized (LCPOptions.class) {
                if(inst == null) {
                    inst = new LCPOptions();
                }
            }
        }
        return inst;
    }
    enum OpName {
        BackupSimCardContact,
    }

    Map<String, Object> options = new HashMap<String, Object>();
    /**
     * A null opname is ignored, and nothing is stored.
     */
    void bool(OpName opname, boolean val){
        if(opname != null) {
            String name = opname.toString();
            options.put(name, val);
        }
    }
    /**
     * Returns false when opname is null, has no entry, or maps to a non-Boolean value.
     */
    boolean bool(OpName opname) {
        if(opname != null) {
            String name = opname.toString();
            if(options.containsKey(name)) {
                Object obj = options.get(name);
                if(obj != null && obj instanceof  Boolean) {
                    Boolean val = (Boolean)obj;
                    return val.booleanValue();
                }
            }
        }
        return false;
    }
    public void backupSimCardContact(boolean val){ bool(OpName.BackupSimCardContact, val); }
    public boolean backupSimCardContact(){ return bool(OpName.BackupSimCardContact); }
}
