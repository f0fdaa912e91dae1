/*
 * Scans an XML stream with a pull parser in one forward pass. It stops as soon as the wanted value
 * is found, so only the start of a longer document is read.
 */
package com.cymelia.docushare.android.helpers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values out of the small XML documents the server's plain-HTTP pages answer with.
 */
public class ParserHelper {

    /**
     * Returns the trimmed text of the first childTag element directly inside a parentTag element,
     * e.g. "false" for parentTag "EmailAction" and childTag "Enable" in
     * {@code <EmailAction><Enable>false</Enable></EmailAction>}. Returns an empty string when there
     * is no such element. The stream is read as far as needed and is not closed.
     */
    public static String getTagValue(InputStream in, String parentTag, String childTag)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);

        // Depth of the open parentTag element, or -1 while outside it.
        int parentDepth = -1;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parentDepth == -1) {
                    if (parentTag.equals(parser.getName())) {
                        // The parser's depth at the opening parentTag is remembered so that
                        // children and the matching end tag can be recognised by depth.
                        parentDepth = parser.getDepth();
                    }
                } else if (parser.getDepth() == parentDepth + 1 && childTag.equals(parser.getName())) {
                    // nextText reads the element's text and moves to its end tag. Text with a
                    // nested element inside makes it throw XmlPullParserException.
                    return parser.nextText().trim();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Matching both depth and name closes only the parentTag that opened, so the
                // search resets and a later parentTag element can still match.
                if (parentDepth == parser.getDepth() && parentTag.equals(parser.getName())) {
                    parentDepth = -1;
                }
            }
            eventType = parser.next();
        }
        return "";
    }

}
