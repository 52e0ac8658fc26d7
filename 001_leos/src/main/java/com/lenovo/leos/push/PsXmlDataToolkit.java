/*
 * Turns XML responses into colon-joined strings such as "value:ttl". Each method builds a
 * namespace-aware XmlPullParser over the given Reader and walks its events until it finds the
 * wanted element, matched by local name and mostly ignoring case. It then collects the text of
 * that element's children through nextText. Parse errors are caught and printed, after which the
 * methods return null, except parseSTData, which keeps what it found so far. No state is kept
 * between calls.
 */
package com.lenovo.leos.push;

import android.content.Context;
import android.util.Log;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PsXmlDataToolkit {
    private final static String TAG = "RK_PUSHSDK";
    
    /**
     * Returns "value:ttl" from the first TicketInfo element; for example, Value abc and TTL 7200
     * give "abc:7200". Returns null when that element lacks either child, when there is no
     * TicketInfo, or on a parse error. Later TicketInfo elements are never read.
     */
    public static String parseTgtData(Reader aXmlData) {
        try {
            String value = null;
            String ttl = null;
            
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(aXmlData);

            int eventType = xp.getEventType();
            String name;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = xp.getName();

                    if (name.equalsIgnoreCase("TicketInfo")) {
                        // Reads forward until the TicketInfo end tag. After nextText the parser
                        // sits on the child's end tag, so the TTL test in the same pass sees the
                        // name Value and does not match.
                        while (true) {
                            eventType = xp.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (xp.getName().equalsIgnoreCase("Value")) {
                                    value = xp.nextText();
                                }

                                if (xp.getName().equalsIgnoreCase("TTL")) {
                                    ttl = xp.nextText();
                                }
                            }

                            if ((eventType == XmlPullParser.END_TAG)
                                    && xp.getName().equalsIgnoreCase("TicketInfo")) {
                                break;
                            }
                        }

                        // A TicketInfo with only one of the two children yields null rather than a
                        // partial string.
                        if (value == null || ttl == null) {
                            return null;
                        } else {
                            String tgtdata = value + ":" + ttl;
                            return tgtdata;
                        }
                    }
                }

                eventType = xp.next();
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Same parse as parseTgtData: it reads Value and TTL from the first TicketInfo, joined as
     * "value:ttl", or returns null.
     */
    public static String parseNewTgtData(Reader aXmlData) {
        try {
            String value = null;
            String ttl = null;
            
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(aXmlData);

            int eventType = xp.getEventType();
            String name;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {

                    name = xp.getName();

                    if (name.equalsIgnoreCase("TicketInfo")) {
                        while (true) {
                            eventType = xp.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (xp.getName().equalsIgnoreCase("Value")) {
                                    value = xp.nextText();
                                }

                                if (xp.getName().equalsIgnoreCase("TTL")) {
                                    ttl = xp.nextText();
                                }
                            }
                            if ((eventType == XmlPullParser.END_TAG)
                                    && xp.getName().equalsIgnoreCase("TicketInfo")) {
                                break;
                            }
                        }

                        if (value == null || ttl == null) {
                            return null;
                        } else {
                            String tgtdata = value + ":" + ttl;
                            return tgtdata;
                        }
                    }
                }

                eventType = xp.next();
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike the TGT parsers, this visits every TicketInfo element and keeps the last ST and last
     * TGT it sees. It returns "st:ttl:tgt:tgtttl", or "st:ttl:null" when no TGT entry appeared,
     * because concatenation turns the null into text. It returns USS-0200 when no ST was found.
     */
    public static String parseSTData(Reader aXmlData) {
        // name, value and ttl are not cleared between TicketInfo elements, so a child missing from
        // a later element keeps the earlier element's text.
        String name = null;
        String value = null;
        String ttl = null;
        String tgtdata = null;
        String stdata = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(aXmlData);

            int eventType = xp.getEventType();
            String ename;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    ename= xp.getName();

                    if (ename.equalsIgnoreCase("TicketInfo")) {
                        while (true) {
                            eventType = xp.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (xp.getName().equalsIgnoreCase("Name")) {
                                    name = xp.nextText();
                                }

                                if (xp.getName().equalsIgnoreCase("Value")) {
                                    value = xp.nextText();
                                }

                                if (xp.getName().equalsIgnoreCase("TTL")) {
                                    ttl = xp.nextText();
                                }
                            }
                            if ((eventType == XmlPullParser.END_TAG)
                                    && xp.getName().equalsIgnoreCase("TicketInfo")) {
                                break;
                            }
                        }

                        if (name != null && value != null && ttl != null) {
                            // lpsst matches in any case, while lpsust and lpstgt must match
                            // exactly. Both ST names fill the same slot, and any other name is
                            // ignored.
                            if (name.equalsIgnoreCase("lpsst")) {
                                stdata = value + ":" + ttl;
                            } else if (name.equals("lpsust")) {
                                stdata = value + ":" + ttl;
                            } else if (name.equals("lpstgt")){
                                tgtdata = value + ":" + ttl;
                            }
                        }
                    }
                }

                eventType = xp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (stdata == null) {
            return "USS-0200";
        } else {
            return stdata + ":" +tgtdata;
        }
    }

    /**
     * Returns "accesstoken:tokensecret:uidin3rd:screenname" from the first token element. A
     * missing screenname appears as the text null. A missing one of the other three, no token
     * element, or a parse error gives null.
     */
    public static String parseTokenData(Reader aXmlData) {
        /*
        <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
        <token>
            <accesstoken>ACCESS_TOKEN</accesstoken>
            <tokensecret>TOKEN_SECRET</tokensecret>
            <uidin3rd>sampleuser</uidin3rd>
            <entityid>1234</entityid>
            <screenname>sampleuser</screenname>
        </token>
         */
        try {
            String accessToken = null;
            String tokenSecret = null;
            String uidin3rd = null;
            String screenname = null;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(aXmlData);

            int eventType = xp.getEventType();
            String name;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {

                    name = xp.getName();

                    if (name.equalsIgnoreCase("token")) {
                        while (true) {
                            eventType = xp.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (xp.getName().equalsIgnoreCase("accesstoken")) {
                                    accessToken = xp.nextText();
                                }

                                if (xp.getName().equalsIgnoreCase("tokensecret")) {
                                    tokenSecret = xp.nextText();
                                }

                                if (xp.getName().equalsIgnoreCase("uidin3rd")) {
                                    uidin3rd = xp.nextText();
                                }

                                if (xp.getName().equalsIgnoreCase("screenname")) {
                                    screenname = xp.nextText();
                                }
                            }
                            if ((eventType == XmlPullParser.END_TAG)
                                    && xp.getName().equalsIgnoreCase("token")) {
                                break;
                            }
                        }

                        // Only these three children are required; screenname is joined in even
                        // when absent.
                        if (accessToken == null || tokenSecret == null || uidin3rd == null) {
                            return null;
                        } else {
                            return accessToken + ":" + tokenSecret + ":" + uidin3rd + ":" + screenname;
                        }
                    }
                }

                eventType = xp.next();
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Returns the text of the first Code element at any depth and logs it when the debug level is
     * above 0. Returns null when there is none or parsing fails.
     */
    public static String parseFault(Context aContext, Reader aReader) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(aReader);
            
            int eventType = xp.getEventType();
            String name;
            while(eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = xp.getName();

                    if (name.equalsIgnoreCase("Code")) {
                        String code = xp.nextText();
                        
                        if (PsLogUtil.getDebugLevel(aContext) > 0) {
                            Log.i(TAG, "ErrorCode: " + code);
                        }
                        
                        return code;
                    }
                }

                eventType = xp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
