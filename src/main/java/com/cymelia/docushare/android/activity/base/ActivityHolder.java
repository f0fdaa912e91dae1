/*
 * Describes something that can hand out an Activity and start other activities for a result.
 */
package com.cymelia.docushare.android.activity.base;

import android.app.Activity;
import android.content.Intent;

public interface ActivityHolder {
    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);
}
