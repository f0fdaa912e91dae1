/*
 * Stores downloaded document content in the app's cache directory, named from account, document id
 * and last modification date, and records each stored file's attributes in a DAO keyed by file
 * name. One shared instance handles put and get under its own lock. Before a file is moved in, the
 * oldest cached entries are deleted until the cached total plus the incoming file fits the cap.
 * Their records are then dropped together. Because the name includes the modification date, a
 * changed document gets a new entry, and the old one stays until it is evicted.
 */
package com.cymelia.docushare.android.helpers;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.document.CachedDocumentsDao;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.PropertyIds;

public class FileCache {

    private static final String TAG = FileCache.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * This is 524,288,000 bytes, counted only over files that carry the cache prefix, so other
     * files in the cache directory are neither counted nor evicted.
     */
    private static final long MAX_SIZE = 500 * 1024 * 1024L; // 500 Mb
    private static final FilenameStrategy FILENAME_STRATEGY = FilenameStrategy.create(FilenameStrategy.Type.CACHED_CONTENT_DOWNLOAD);
    private static final FilenameFilter CACHED_CONTENT_DOWNLOADS_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(FILENAME_STRATEGY.getFilenamePrefix());
        }
    };

    private static FileCache instance;

    private final File dir;
    private final CachedDocumentsDao docAttributesStorage;

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static synchronized FileCache getInstance(Context context) {
        if (instance == null) {
            instance = new FileCache(context);
        }
        return instance;
    }

    private FileCache(Context context) {
        dir = context.getCacheDir();
        docAttributesStorage = new CachedDocumentsDao(context);
    }

    /**
     * Moves file in under a name built from account, document id and modification date. An entry
     * with the same name is replaced, and its attribute record goes with it. A file on another
     * volume is copied in and then deleted; if that fails, nothing is recorded.
     */
    public synchronized File putDocumentContent(String accountId, Document document, File file) throws IOException {
        if (DEBUG) {
            Log.i(TAG, "putDocumentContent: accountId = "
                    + String.valueOf(accountId) + ", document id = "
                    + String.valueOf(document.getId()) + ", file = "
                    + String.valueOf(file));
        }
        File cacheFile = new File(dir, FILENAME_STRATEGY.createFilename(accountId, document));

        // The old copy is removed before cleanUpToFit so its size is not counted against the cap.
        if (cacheFile.exists()) {
            cacheFile.delete();
            docAttributesStorage.del(Lists.newArrayList(cacheFile.getName()));
        }

        cleanUpToFit(file);

        Files.move(file, cacheFile);

        updateDocAttributesStorage(document, cacheFile);

        Log.d(TAG, "putDocumentContent: has put " + String.valueOf(cacheFile));
        return cacheFile;
    }

    public synchronized File getDocumentContent(String accountId, Document document) {
        File cacheFile = new File(dir, FILENAME_STRATEGY.createFilename(accountId, document));
        // Null signals a miss; only the file's existence is checked, not its attribute record.
        if (!cacheFile.exists()) {
            cacheFile = null;
        }
        if (DEBUG) {
            Log.i(TAG, "getDocumentContent: accountId = "
                    + String.valueOf(accountId) + ", document id = "
                    + String.valueOf(document.getId()) + " => "
                    + String.valueOf(cacheFile));
        }
        return cacheFile;
    }

    private void cleanUpToFit(File fitMe) {
        ArrayList<String> docAttrsIdsToDelete = new ArrayList<String>();
        long fitMeSize = fitMe.length();
        while (true) {
            // The size is recomputed on each pass because each eviction shrinks the folder. For
            // example, 480 MB cached plus a 30 MB file gives 510 MB, which is over the cap, so the
            // oldest file goes.
            long folderSizeWithCache = IOHelper.getFolderSize(dir, CACHED_CONTENT_DOWNLOADS_FILTER) + fitMeSize;
            if (folderSizeWithCache <= MAX_SIZE) {
                break;
            }
            File oldest = IOHelper.getOldestFile(dir, CACHED_CONTENT_DOWNLOADS_FILTER);
            // When no prefixed file is left, the loop stops, so a single file larger than the cap
            // is still accepted.
            if (oldest == null) {
                break;
            }
            Log.d(TAG, "cleanUpToFit: removing " + String.valueOf(oldest));
            oldest.delete();
            docAttrsIdsToDelete.add(oldest.getName());
        }
        // Records are dropped in one call after the loop; the list is empty when nothing was
        // evicted.
        docAttributesStorage.del(docAttrsIdsToDelete);
    }

    private void updateDocAttributesStorage(Document document, File file) {
        String mimeType = getMimeType(document);

        // Id and path are both the bare file name; the timestamp is the time of storing, and the
        // size is read from the cached file after the move.
        CachedDocument docAttributes = new CachedDocument(
                file.getName(), // id
                file.getName(), // path
                document.getName(), // name
                mimeType,
                System.currentTimeMillis(), // timestamp
                file.length() // size
        );

        docAttributesStorage.put(docAttributes);
    }

    private String getMimeType(Document document) {
        String mimeType = null;
        // Returns null when the document has no content-stream MIME type property.
        Object value = document.getPropertyValue(PropertyIds.CONTENT_STREAM_MIME_TYPE);
        if (value != null) {
            mimeType = String.valueOf(value);
        }
        return mimeType;
    }
}
