/*
 * Serializable record of one request to upload a new version of an existing document: the source
 * uri, the account, the current document's name and id, and the new version's name and comments.
 * It also carries the upload's progress and error state. The constructor fills the fields and then
 * calls resetProgressState, so a new instance starts as PENDING with no error. The error is kept
 * as an ErrorType ordinal, with -1 meaning none, and getErrorType turns it back into the enum.
 */
package com.cymelia.docushare.android.model.bean;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.service.UploadNewVersionService;

import java.io.Serializable;

public class NewVersionUpload implements Serializable {
    private static final long serialVersionUID = -3401839240985866951L;

    public static final String KEY_ID = "id";

    public int id;
    public String uri;
    public String accountId;
    public String currentDocumentName;
    public String currentDocumentId;
    public String newVersionDocumentName;
    public String newVersionComments;
    public boolean fileCopied;
    public String mimeType;

    public UploadNewVersionService.ProgressState progressState;
    public int errorTypeOrdinal;

    public NewVersionUpload(int id, String uri, String accountId, String currentDocumentName, String currentDocumentId,
            String newVersionDocumentName, String newVersionComments) {
        this.id = Preconditions.checkNotNull(id);
        this.uri = uri;
        this.currentDocumentName = currentDocumentName;
        // A null currentDocumentId makes checkNotNull throw NullPointerException, so no instance
        // exists without a target document.
        this.currentDocumentId = Preconditions.checkNotNull(currentDocumentId);
        this.newVersionDocumentName = newVersionDocumentName;
        this.newVersionComments = newVersionComments;
        this.accountId = accountId;
        resetProgressState();
    }

    /**
     * Also used to put an existing upload back to a fresh PENDING state with its error cleared.
     */
    public void resetProgressState() {
        progressState = new UploadNewVersionService.ProgressState(100, 0, true,
                UploadNewVersionService.ProgressState.Status.PENDING, null);
        errorTypeOrdinal = -1;
    }

    public ErrorType getErrorType() {
        // The ordinal indexes ErrorType.values(), so reordering ErrorType changes which error a
        // stored ordinal maps back to.
        return (errorTypeOrdinal != -1) ? ErrorType.values()[errorTypeOrdinal] : null;
    }

    public String getUploadFileName() {
        // The name is the decimal id, e.g. id 200005 gives "200005".
        return String.valueOf(id);
    }
}
