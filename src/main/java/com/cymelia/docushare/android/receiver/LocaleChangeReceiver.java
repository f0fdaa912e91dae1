/*
 * Reacts to a system locale change by clearing the session cache of the current login, if there is
 * one. The clear runs on a separate thread under goAsync, so the broadcast stays pending until
 * finish is called after the clear.
 */
package com.cymelia.docushare.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.task.data.LoginTaskData;

import java.util.Locale;

/**
 * This Broadcast Receiver class implements the system locale change receiver
 */

public class LocaleChangeReceiver extends BroadcastReceiver {

    private static final String TAG = LocaleChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive(): " + Locale.getDefault());

        DocuShareApp app = (DocuShareApp) context.getApplicationContext();
        final LoginTaskData loginTaskData = app.loginTaskData;

        if (loginTaskData != null) {
            // goAsync lets onReceive return at once while the broadcast is kept open for the
            // background thread.
            final PendingResult pendingResult = goAsync();
            Thread t = new Thread() {
                @Override
                public void run() {
                    loginTaskData.session.clear();
                    Log.i(TAG, "onReceive(): session cache cleared");
                    pendingResult.finish();
                }
            };
            t.start();
        }
    }
}
