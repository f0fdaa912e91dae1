/*
 * Failure kinds for general document operations, each bound to the string resource shown to the
 * user. DocuShareException carries one, and ErrorHelper chooses which.
 */
package com.cymelia.docushare.android.error;

import com.cymelia.docushare.android.R;

public enum ErrorType {
    NO_NETWORK(R.string.error_message_no_network),
    CMIS_SERVER(R.string.error_message_cmis_server),
    SOCKET_TIMEOUT(R.string.error_message_socket_timeout),
    NO_FREE_FILE_SPACE(R.string.error_message_no_free_file_space),
    FILE_NOT_FOUND(R.string.error_message_file_not_found),
    CMIS_RESOURCE_NOT_FOUND(R.string.error_message_cmis_resource_not_found),
    GENERIC(R.string.error_message_generic),
    LOGIN(R.string.error_message_login);

    /**
     * Resource id of the user-facing message for this kind.
     */
    public final int messageResId;

    ErrorType(int messageResId) {
        this.messageResId = messageResId;
    }
}
