/*
 * Static helpers for closing streams, reading text, scanning directories and looking up documents
 * by uri. The close helpers never throw, and safelyCloseAsync moves the close onto a short-lived
 * thread. The directory scans look only one level deep. getDocumentDisplayName and getDocumentSize
 * branch the same way: file uris are answered from the file system, and any other uri is asked of
 * the content resolver for a single OpenableColumns column.
 */
package com.cymelia.docushare.android.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.Log;

import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOHelper {

    /**
     * Log tag, also used to name the threads started by safelyCloseAsync.
     */
    private static final String TAG = IOHelper.class.getSimpleName();

    /**
     * Closes quietly: null is ignored, and a failure to close is only logged.
     */
    public static void safelyClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Only IOException is caught, so any other exception from close still propagates.
                Log.w(TAG, "safelyClose: failed to close " + closeable, e);
            }
        }
    }

    /**
     * Same as safelyClose(Closeable). ParcelFileDescriptor is Closeable only from Jelly Bean on, so
     * it gets its own overload for older releases.
     */
    public static void safelyClose(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "safelyClose: failed to close " + parcelFileDescriptor, e);
            }
        }
    }

    /**
     * Closes the stream on a new background thread and returns at once. Closing a network stream
     * that was not read to the end can block while the rest of the content drains, so this is the
     * way to close one from the UI thread.
     */
    public static void safelyCloseAsync(final InputStream in) {
        if (in != null) {
            // One new thread per call, and nothing waits for it, so the caller cannot know when,
            // or whether, the close finished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    safelyClose(in);
                }
            }, TAG + ".safelyCloseAsync").start();
        }
    }

    /**
     * Reads the stream to its end and decodes it with the named charset. The stream is left open;
     * the caller closes it.
     */
    public static String getStringFromStream(InputStream in, String charsetName) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException, which is itself an
        // IOException.
        return CharStreams.toString(new InputStreamReader(in, charsetName));
    }

    /**
     * Total length in bytes of the files directly in dir that the filter accepts. Subdirectories
     * are not counted. A missing or unreadable dir gives 0.
     */
    public static long getFolderSize(File dir, FilenameFilter filter) {
        long size = 0;
        // A null filter accepts every name.
        File[] files = dir.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                // Accepted entries that are directories are skipped. For example, files of 100 and
                // 250 bytes plus one subfolder give 350.
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * The accepted file in dir with the earliest modification time, or null when there is none.
     */
    public static File getOldestFile(File dir, FilenameFilter filter) {
        File oldest = null;
        File[] files = dir.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                // The strict less-than keeps the first file found when two share a modification
                // time, and since listFiles has no set order, which file wins a tie is not fixed.
                if (file.isFile() && (oldest == null || file.lastModified() < oldest.lastModified())) {
                    oldest = file;
                }
            }
        }
        return oldest;
    }

    /**
     * Bytes free for the app on internal storage, the partition that holds the app's data.
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both branches give available blocks times block size. For example, 1000 blocks of 4096
        // bytes give 4096000.
        if (AndroidVersions.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            return stat.getAvailableBytes();
        }
        // The int getters are the only ones before Jelly Bean MR2; the product is taken as long
        // so it cannot overflow.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * For a file uri this is the file name. For other uris it is the display name the content
     * provider reports, or the last path segment of the uri if the provider reports none. May be
     * null.
     */
    public static String getDocumentDisplayName(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).getName();
        }

        String displayName = null;
        // The projection has one column, so the value is always at index 0; there is no selection
        // and no sort order.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        // query may return null; the cursor is closed in finally even if reading throws.
        if (cursor != null) {
            try {
                // moveToFirst is false for an empty cursor, and only the first row is read.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    displayName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return displayName != null ? displayName : uri.getLastPathSegment();
    }

    /**
     * Size in bytes of the document behind the uri: the file length for a file uri, otherwise the
     * size the content provider reports. -1 when the size is unknown.
     */
    public static long getDocumentSize(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // A missing file gives -1, the same as an unknown size from a provider, while an
            // existing empty file gives 0.
            return file.exists() ? file.length() : -1;
        }

        long size = -1;
        // Same query shape as getDocumentDisplayName but for OpenableColumns.SIZE. A provider may
        // leave that column null, which keeps -1.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { OpenableColumns.SIZE }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    size = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return size;
    }

    /**
     * The whole content of the file.
     */
    public static byte[] read(File file) throws IOException {
        // Loads the whole file into memory in one array.
        return Files.toByteArray(file);
    }

    /**
     * Writes the bytes to the file, replacing any earlier content. The parent directory must
     * already exist.
     */
    public static void save(File file, byte[] data) throws IOException {
        Files.write(data, file);
    }

}
