/*
 * Compares the running platform's API level with Build.VERSION_CODES constants.
 */
package com.cymelia.docushare.android.helpers;

import android.os.Build;

public class AndroidVersions {

    public static boolean isAtLeast(final int androidVersionCode/* "as defined in Build.VERSION_CODES" */) {
        return Build.VERSION.SDK_INT >= androidVersionCode;
    }

    public static boolean isAtLeastJellyBean() {
        return isAtLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isClipDataSuported() {
        return isAtLeastJellyBean();
    }

    /**
     * Uses an exact equality test, so later platform versions return false, unlike the at-least
     * checks above.
     */
    public static boolean isJellyBeanMR1() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

}
