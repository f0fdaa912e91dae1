/*
 * Builds a Notification from a builder on both old and new API levels.
 */
package com.cymelia.docushare.android.helpers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;

/**
 * Helper methods to build notifications.
 */
public class NotificationUtil {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Notification buildNotification(Notification.Builder builder) {
        Notification notification;
        // build() is used when AndroidVersions reports Jelly Bean or later; otherwise the older
        // getNotification() is used.
        if (AndroidVersions.isAtLeastJellyBean()) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }
}
