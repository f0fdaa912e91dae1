/*
 * Lists the file categories the app recognizes. Each one is tied to a string resource listing its
 * extensions and to a color resource used as its badge background. getExtensions reads that list
 * from resources on each call and splits it on commas.
 */
package com.cymelia.docushare.android.function.extension;

import android.content.Context;

import com.google.common.base.Splitter;
import com.cymelia.docushare.android.R;

/**
 * Contains file types by extension; in particular, string resource ids for extension
 * lists and related resources.
 */
public enum FileExtensionType {
    DOCUMENT(R.string.extensions_document, R.color.extension_document),
    ARCHIVE(R.string.extensions_archive, R.color.extension_archive),
    AUDIO(R.string.extensions_audio, R.color.extension_audio),
    IMAGE(R.string.extensions_image, R.color.extension_image),
    TEXT(R.string.extensions_text, R.color.extension_text),
    VIDEO(R.string.extensions_video, R.color.extension_video),
    PDF(R.string.extensions_pdf, R.color.extension_pdf),
    URL(R.string.extensions_url, R.color.extension_url),
    UNKNOWN(R.string.extensions_unknown, R.color.extension_unknown);

    /**
     * Trims whitespace and drops empty pieces, so a resource value of "doc, docx,," yields doc and
     * docx.
     */
    private static final Splitter SPLITTER =
            Splitter.on(',').omitEmptyStrings().trimResults();

    private final int stringResId;

    public final int colorResId;

    private FileExtensionType(final int stringResId, final int colorResId) {
        this.stringResId = stringResId;
        this.colorResId = colorResId;
    }

    public Iterable<String> getExtensions(final Context context) {
        return SPLITTER.split(context.getString(stringResId));
    }
}
