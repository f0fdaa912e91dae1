/*
 * Wraps either an image URL or plain text in a minimal HTML page with zeroed margins and padding.
 */
package com.cymelia.docushare.android.helpers;

import com.google.common.xml.XmlEscapers;

import java.util.Locale;

/**
 * Helper class for HTML staff
 */
public class HtmlHelper {

    private static final String BODY = "<!DOCTYPE html><html>\n"
            + "<head><style>* {margin:0;padding:0;}</style></head>\n"
            + "<body>%s</body></html>";
    /**
     * Each doubled %% becomes a single % after String.format, giving max-height:100%.
     */
    private static final String IMAGE_TAG = "<center><img"
            + " style=\"max-height:100%%; max-width:100%%; height:auto; "
            + "width:auto;\" border=\"0\" src=\"%s\" /></center>";

    public static String getHtmlForImage(String src) {
        String imgTag = String.format(Locale.US, IMAGE_TAG, src);
        return String.format(Locale.US, BODY, imgTag);
    }
    
    public static String getHtmlForText(String txt) {
        // Escaping makes markup characters in the text show literally, and pre keeps its line
        // breaks and spacing.
        final String escaped = "<pre>" + XmlEscapers.xmlContentEscaper().escape(txt) + "</pre>";
        return String.format(Locale.US, BODY, escaped);
    }
    
}
