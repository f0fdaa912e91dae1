package com.cymelia.docushare.android.helpers;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;

/**
 * Helper class to generate filenames strategy for downloaded/cached files.
 * It should be immutable and stateless.
 */
public class FilenameStrategy {

    private static final String TAG = FilenameStrategy.class.getSimpleName();

    // region types
    public enum Type {
        CONTENT_DOWNLOAD("content_"),
        CACHED_CONTENT_DOWNLOAD("cached_content_");

        private final String filenamePrefix;

        private Type(String filenamePrefix) {
            this.filenamePrefix = filenamePrefix;
        }
    }
    // endregion

    // region fields
    private final String filenamePrefix;
    // endregion

    /**
     * Constructor
     *
     * @param filenamePrefix value will be added to the head of the file's name
     */
    private FilenameStrategy(String filenamePrefix) {
        this.filenamePrefix = filenamePrefix;
    }

    // local methods

    /**
     * @return filename prefix
     */
    public String getFilenamePrefix() {
        return filenamePrefix;
    }

    /**
     * @param accountId id of the account
     * @param document  document
     * @return generated filename, including {@link #filenamePrefix}
     */
    public String createFilename(String accountId, Document document) {
        // Name is the prefix plus the MD5 hex of "accountId//id//millis", e.g. "a1//42//1000". The
        // same document under another account or revision gets another name.
        String id = document.getId();
        GregorianCalendar lastModification = document.getLastModificationDate();
        // A missing date becomes the literal "null", so the name stays stable for such documents.
        String lastModificationDate = lastModification == null ? "null" : String.valueOf(lastModification.getTimeInMillis());
        List<String> parts = Lists.newArrayList(accountId, id, lastModificationDate);
        // Joiner throws NullPointerException if accountId or id is null.
        String toDigest = Joiner.on("//").join(parts);
        Log.d(TAG, "createFilename: " + filenamePrefix + toDigest);
        // add the filenamePrefix
        return filenamePrefix
                + Hashing.md5().hashString(toDigest, Charsets.UTF_8);
    }

    // static stuff

    /**
     * Factory
     *
     * @param type type of the desired strategy
     * @return instance of the {@link FilenameStrategy} class according to type
     */
    public static FilenameStrategy create(Type type) {
        return new FilenameStrategy(type.filenamePrefix);
    }

}
