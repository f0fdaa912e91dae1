/*
 * Answers whether a MIME type can be previewed inside the app, using fixed lists of image and text
 * types plus HTML.
 */
package com.cymelia.docushare.android.helpers;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helper methods for mime types
 */
public class MimeTypeHelper {

    private static final ArrayList<String> SUPPORTED_IMAGE_MIME_TYPES = new ArrayList<String>();
    private static final ArrayList<String> SUPPORTED_TEXT_MIME_TYPES = new ArrayList<String>();
    private static final ArrayList<String> SUPPORTED_ALL_MIME_TYPES = new ArrayList<String>();

    static {
        Collections.addAll(SUPPORTED_IMAGE_MIME_TYPES,
                "image/jpeg",
                "image/png",
                "image/gif",
                "image/bmp");
        Collections.addAll(SUPPORTED_TEXT_MIME_TYPES, "text/plain");
        // The combined list is built from the two lists after they are filled, and then text/html
        // is added, so HTML is previewable though it is neither an image nor a text type here.
        SUPPORTED_ALL_MIME_TYPES.addAll(SUPPORTED_IMAGE_MIME_TYPES);
        SUPPORTED_ALL_MIME_TYPES.addAll(SUPPORTED_TEXT_MIME_TYPES);
        SUPPORTED_ALL_MIME_TYPES.add("text/html");
    }

    public static boolean isHtml(String mimeType) {
        return "text/html".equals(mimeType);
    }

    public static boolean isSupportedImage(String mimeType) {
        // The match is exact and case-sensitive: "image/JPEG" or "text/plain; charset=utf-8" does
        // not match, and null gives false.
        return SUPPORTED_IMAGE_MIME_TYPES.contains(mimeType);
    }

    public static boolean isSupportedText(String mimeType) {
        return SUPPORTED_TEXT_MIME_TYPES.contains(mimeType);
    }

    /**
     * Checks if given mimetype is supported by the app.
     *
     * @param mimeType mimetype to check.
     * @return true if mimetype is supported, false otherwise.
     */
    public static boolean isSupportedForInAppPreview(String mimeType) {
        return SUPPORTED_ALL_MIME_TYPES.contains(mimeType);
    }

}
