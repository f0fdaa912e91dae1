/*
 * Failure kinds for the email and print requests, each tied to a string resource. The 416 variants
 * reuse the generic messages and the 404 variants share the disabled message. They stay distinct
 * constants, so code can still tell them apart.
 */
package com.cymelia.docushare.android.error;

import com.cymelia.docushare.android.R;

public enum API2ErrorType {
    NO_NETWORK(R.string.error_message_no_network),
    SOCKET_TIMEOUT(R.string.error_message_socket_timeout),
    LOGIN(R.string.error_message_login),
    EMAIL_GENERIC(R.string.error_message_email_generic),
    PRINT_GENERIC(R.string.error_message_print_generic),
    EMAIL_ERROR_416(R.string.error_message_email_generic),
    PRINT_ERROR_416(R.string.error_message_print_generic),
    EMAIL_ERROR_404(R.string.error_message_email_print_disabled),
    PRINT_ERROR_404(R.string.error_message_email_print_disabled);

    /**
     * String resource id of the message shown for this failure.
     */
    public final int messageResId;

    API2ErrorType(int messageResId) {
        this.messageResId = messageResId;
    }
}
