/*
 * One shared instance hashes a string's UTF-8 bytes with MD5; a null string or any digest failure
 * comes out as IllegalStateException.
 */
package com.lenovo.leos.push;

import java.security.MessageDigest;

// MD5 of a string, as 32 lower-case hex digits
public class MD5PasswordEncoder
{
    private static final MD5PasswordEncoder INSTANCE = new MD5PasswordEncoder();

    public static MD5PasswordEncoder instance()
    {
        return INSTANCE;
    }

    public String encode(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                // Masking with 0xff turns a byte such as -1 into 255, so it prints as "ff" and not
                // as a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
