package com.cymelia.docushare.android.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cymelia.docushare.android.R;

import java.util.ArrayList;

/**
 * Helper class for some intent-relative routine
 */
public class Intents {

    private static final String TAG = Intents.class.getSimpleName();

    /**
     * Resolution is tested on intentToResolve, because a chooser would always resolve to the
     * system chooser even when no app handles the inner intent.
     */
    private static void startIntent(Activity activity, Intent intentToResolve, Intent intentToStart, Toast toast) {
        if (intentToResolve.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intentToStart);
        } else {
            // The given Toast is reused, and its text is replaced.
            toast.setText(R.string.no_corresponding_apps_found);
            toast.show();
        }
    }

    /**
     * @param activity
     * @param intent
     * @param toast {@link Toast} to show if no corresponding apps found
     */
    private static void createSendChooser(Activity activity, Intent intent, Toast toast) {
        startIntent(activity, intent, Intent.createChooser(intent, activity.getText(R.string.send_using)), toast);
    }

    /**
     * @param activity
     * @param intent must not be chooser
     * @param toast {@link Toast} to show if no corresponding apps found
     */
    public static void createOpenInChooser(Activity activity, Intent intent, Toast toast) {
        // Resolves and starts the same intent; a chooser passed here would never trigger the
        // no-app toast.
        startIntent(activity, intent, intent, toast);
    }

    /**
     * Creates file opening intent
     *
     * @param uri
     * @param mimetype
     * @param toast {@link Toast} to show if no corresponding apps found
     */
    public static void createOpenInChooser(Activity activity, Uri uri, String mimetype, Toast toast) {
        // analytics
        Trackers.sendEventDocuments(activity, R.string.ga_action_open_in, mimetype);

        // view action
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
                uri,
                mimetype
        );
        // The uri is also put in EXTRA_STREAM for apps that read it there. The read grant lets the
        // receiver open it.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        createOpenInChooser(activity, intent, toast);
    }

    /**
     * Creates file sending intent
     *
     * @param uri
     * @param mimetype
     * @param toast {@link Toast} to show if no corresponding apps found
     */
    public static void createSendChooser(Activity activity, Uri uri, String mimetype, Toast toast) {
        Trackers.sendEventDocuments(activity, R.string.ga_action_send, mimetype);

        // send action
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // Only the type is set, so resolution matches on MIME type alone.
        intent.setType(mimetype);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        createSendChooser(activity, intent, toast);
    }

    public static void createSendMultipleChooser(Activity activity, ArrayList<Uri> uris, Toast toast) {
        Trackers.sendEventDocuments(activity, R.string.ga_action_send_multiple);

        // multiple send action
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        createSendChooser(activity, intent, toast);
    }

    /**
     * @param intent
     * @return {@code intent.getClipData()}
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static ClipData getClipData(Intent intent) {
        // getClipData exists only from API 16, so callers must check the version first.
        return intent.getClipData();
    }

    /**
     * @param intent
     * @return {@code true} if intent extras may be used safely,
     * otherwise {@code false}
     */
    public static boolean areExtrasUsable(Intent intent) {
        // Reading keySet unparcels the extras. This throws if they hold classes this process
        // cannot load, so such extras count as unusable.
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            try {
                Log.d(TAG, "keySet: " + String.valueOf(bundle.keySet().hashCode()));
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

}
