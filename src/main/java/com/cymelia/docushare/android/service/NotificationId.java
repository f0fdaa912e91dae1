/*
 * Fixed notification ids for the foreground upload, new-version upload and download services,
 * exposed through id.
 */
package com.cymelia.docushare.android.service;

public enum NotificationId {

    /*
     * Upload service
     */
    UPLOAD_SERVICE_FOREGROUND(1),
    UPLOAD_NEW_VERSION_SERVICE_FOREGROUND(2),

    /*
     * Download service
     */
    DOWNLOAD_SERVICE_FOREGROUND(3),
    ;

    public final int id;

    NotificationId(int id) {
        this.id = id;
    }
}
