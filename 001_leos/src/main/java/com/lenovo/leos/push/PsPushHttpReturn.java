/*
 * Result holder for the HTTP helpers: status code (-1 until set), body text, reader and byte
 * stream.
 */
package com.lenovo.leos.push;

import java.io.InputStream;
import java.io.Reader;

public class PsPushHttpReturn
{
    public int code = -1;
    
    public String body = null;
    
    public Reader reader = null;
    
    public InputStream stream = null;
}
