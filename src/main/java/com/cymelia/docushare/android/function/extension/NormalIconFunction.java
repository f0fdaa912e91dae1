/*
 * Maps each FileExtensionType to the drawable id of its normal-size file-type icon, matching
 * BigIconFunction case for case except for the drawable set.
 */
package com.cymelia.docushare.android.function.extension;

import com.cymelia.docushare.android.R;

public class NormalIconFunction implements IconFunction {

    @Override
    public Integer apply(final FileExtensionType type) {
        final int resId;
        switch (type) {
            case ARCHIVE:
                resId = R.drawable.ic_filetype_archive;
                break;
            case AUDIO:
                resId = R.drawable.ic_filetype_audio;
                break;
            case DOCUMENT:
                resId = R.drawable.ic_filetype_office_documents;
                break;
            case IMAGE:
                resId = R.drawable.ic_filetype_images;
                break;
            case PDF:
                resId = R.drawable.ic_filetype_pdf;
                break;
            case TEXT:
                resId = R.drawable.ic_filetype_text;
                break;
            case VIDEO:
                resId = R.drawable.ic_filetype_video;
                break;
            case URL:
                resId = R.drawable.ic_filetype_url;
                break;
            // Constants without their own case fall through to the UNKNOWN icon via the shared
            // default label. A null type throws NullPointerException at the switch.
            default:
            case UNKNOWN:
                resId = R.drawable.ic_filetype_unknown;
                break;
        }
        return resId;
    }
}
