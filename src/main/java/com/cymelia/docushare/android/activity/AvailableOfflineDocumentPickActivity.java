/*
 * Document picker that reuses the shared pick-activity flow and gives it the available-offline
 * pick fragment.
 */
package com.cymelia.docushare.android.activity;

import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.activity.base.BaseDocumentPickActivity;
import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.fragment.pick.AvailableOfflineDocumentPickFragment;

public class AvailableOfflineDocumentPickActivity extends BaseDocumentPickActivity {

    /**
     * Defaults to single choice.
     */
    public static void start(Fragment fragment, int requestCode) {
        start(fragment, requestCode, false);
    }

    public static void start(Fragment fragment, int requestCode, boolean multiChoice) {
        start(fragment, AvailableOfflineDocumentPickActivity.class, requestCode, multiChoice);
    }

    /**
     * Called by the base activity to get the fragment it hosts; each call returns a new instance.
     */
    @Override
    protected BaseDocumentPickFragment getPickFragment() {
        return new AvailableOfflineDocumentPickFragment();
    }

}
