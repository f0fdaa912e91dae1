/*
 * Checked exception carrying an API2ErrorType, which selects the message for email or print
 * failures. An optional cause keeps the underlying error.
 */
package com.cymelia.docushare.android.error;

public class API2DocuShareException extends Exception {
    private static final long serialVersionUID = -5474616356141759696L;

    public final API2ErrorType errorType;

    public API2DocuShareException(API2ErrorType errorType) {
        this.errorType = errorType;
    }

    public API2DocuShareException(API2ErrorType errorType, Throwable cause) {
        super(cause);
        this.errorType = errorType;
    }

    @Override
    public String toString() {
        // Appends the error type to the standard class and message text, for logs.
        return super.toString() + ", errorType = " + errorType;
    }
}
