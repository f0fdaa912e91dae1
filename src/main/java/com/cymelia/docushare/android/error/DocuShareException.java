/*
 * Checked exception carrying an ErrorType that selects the user message for general document
 * operations. An optional cause keeps the original failure.
 */
package com.cymelia.docushare.android.error;

public class DocuShareException extends Exception {
    private static final long serialVersionUID = 1509156536056282560L;

    public final ErrorType errorType;

    public DocuShareException(ErrorType errorType) {
        this.errorType = errorType;
    }

    public DocuShareException(ErrorType errorType, Throwable cause) {
        super(cause);
        this.errorType = errorType;
    }

    @Override
    public String toString() {
        // Adds the error type to the standard text, so logs show which kind was chosen.
        return super.toString() + ", errorType = " + errorType;
    }
}
