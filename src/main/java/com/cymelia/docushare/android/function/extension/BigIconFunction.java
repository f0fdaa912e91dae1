/*
 * Maps each FileExtensionType to the drawable id of its large file-type icon. It is an
 * IconFunction, so ExtensionInfoFiller can be given it in place of the normal-size mapping.
 */
package com.cymelia.docushare.android.function.extension;

import com.cymelia.docushare.android.R;

public class BigIconFunction implements IconFunction {

    @Override
    public Integer apply(final FileExtensionType type) {
        final int resId;
        switch (type) {
            case ARCHIVE:
                resId = R.drawable.ic_filetype_archive_big;
                break;
            case AUDIO:
                resId = R.drawable.ic_filetype_audio_big;
                break;
            case DOCUMENT:
                resId = R.drawable.ic_filetype_office_documents_big;
                break;
            case IMAGE:
                resId = R.drawable.ic_filetype_images_big;
                break;
            case PDF:
                resId = R.drawable.ic_filetype_pdf_big;
                break;
            case TEXT:
                resId = R.drawable.ic_filetype_text_big;
                break;
            case VIDEO:
                resId = R.drawable.ic_filetype_video_big;
                break;
            case URL:
                resId = R.drawable.ic_filetype_url_big;
                break;
            // The default label shares the UNKNOWN branch, so any constant without its own case
            // gets the unknown-type icon. A null type throws NullPointerException at the switch
            // before any case is reached.
            default:
            case UNKNOWN:
                resId = R.drawable.ic_filetype_unknown_big;
                break;
        }
        return resId;
    }
}
