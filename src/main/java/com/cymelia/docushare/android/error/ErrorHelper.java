/*
 * Static helpers that turn raw failures into the app's typed exceptions, so the UI can pick a
 * message. Failures from CMIS session actions become a DocuShareException. Failures in email and
 * print requests become an API2DocuShareException whose type depends on the HTTP status and on
 * which flow failed. A free-space check decides whether an IOException is reported as a full disk.
 */
package com.cymelia.docushare.android.error;

import com.cymelia.docushare.android.helpers.DSFeatureDisabledException;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.network.BadHttpStatusException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Random;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.http.HttpStatus;

public class ErrorHelper {
    /**
     * True only for a CmisConnectionException whose direct cause is a SocketTimeoutException. A
     * timeout nested deeper in the cause chain is not detected.
     */
    public static boolean isSocketTimeout(CmisBaseException cmisException) {
        return (cmisException instanceof CmisConnectionException)
                && cmisException.getCause() != null
                && cmisException.getCause() instanceof SocketTimeoutException;

    }

    public static boolean isCmisResourceNotFound(CmisBaseException cmisException) {
        return cmisException instanceof CmisObjectNotFoundException;
    }

    /**
     * A DocuShareException passes through unchanged. For CMIS errors the timeout test runs before
     * the not-found test, and any other CMIS error becomes CMIS_SERVER. Everything else, including
     * null, becomes GENERIC with the throwable kept as cause.
     */
    public static DocuShareException convertSimpleSessionActionError(Throwable throwable) {
        DocuShareException dsException;
        if (throwable instanceof DocuShareException) {
            dsException = (DocuShareException) throwable;
        }
        else if (throwable instanceof CmisBaseException) {
            CmisBaseException cmisException = (CmisBaseException) throwable;
            if (isSocketTimeout(cmisException)) {
                dsException = new DocuShareException(ErrorType.SOCKET_TIMEOUT, throwable);
            }
            else if (isCmisResourceNotFound(cmisException)) {
                dsException = new DocuShareException(ErrorType.CMIS_RESOURCE_NOT_FOUND, throwable);
            }
            else {
                dsException = new DocuShareException(ErrorType.CMIS_SERVER, throwable);
            }
        }
        else {
            dsException = new DocuShareException(ErrorType.GENERIC, throwable);
        }

        return dsException;
    }

    /**
     * An existing API2DocuShareException is returned as is. For a BadHttpStatusException, 401
     * gives LOGIN in either flow, while 416 and 404 give the current flow's own type. Any other
     * status falls through to the checks below and ends as the flow's generic type. Example: a 404
     * during email gives EMAIL_ERROR_404.
     */
    public static API2DocuShareException convertAPI2Error(Throwable throwable, boolean isEmailFlow) {
        API2DocuShareException api2Exception;
        if (throwable instanceof API2DocuShareException) {
            api2Exception = (API2DocuShareException) throwable;
        } else {
            if (throwable instanceof BadHttpStatusException) {
                int statusCode = ((BadHttpStatusException) throwable).getStatusCode();
                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    return new API2DocuShareException(API2ErrorType.LOGIN, throwable);
                } else if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    API2ErrorType type = isEmailFlow ? API2ErrorType.EMAIL_ERROR_416 : API2ErrorType.PRINT_ERROR_416;
                    return new API2DocuShareException(type, throwable);
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    API2ErrorType type = isEmailFlow ? API2ErrorType.EMAIL_ERROR_404 : API2ErrorType.PRINT_ERROR_404;
                    return new API2DocuShareException(type, throwable);
                }
            }
            // A disabled feature gets the same type as a 404, so both show the
            // email-print-disabled message.
            if (throwable instanceof DSFeatureDisabledException) {
                API2ErrorType type = isEmailFlow ? API2ErrorType.EMAIL_ERROR_404 : API2ErrorType.PRINT_ERROR_404;
                api2Exception = new API2DocuShareException(type, throwable);
            } else if (throwable instanceof SocketTimeoutException) {
                api2Exception = new API2DocuShareException(API2ErrorType.SOCKET_TIMEOUT, throwable);
            } else {
                API2ErrorType type = isEmailFlow ? API2ErrorType.EMAIL_GENERIC : API2ErrorType.PRINT_GENERIC;
                api2Exception = new API2DocuShareException(type, throwable);
            }
        }

        return api2Exception;
    }

    /**
     * A requirement of zero or less never counts as out of space. Example: 5000 required with 4000
     * available gives true, and exactly 5000 available is still true because of the <= test.
     */
    public static boolean isNoFreeFileSpace(long requiredFreeSpace) {
        return requiredFreeSpace > 0 && IOHelper.getAvailableInternalMemorySize() <= requiredFreeSpace;
    }

    /**
     * Only a positive requirement that available internal memory does not exceed yields
     * NO_FREE_FILE_SPACE. Otherwise the IOException is reported as GENERIC.
     */
    public static DocuShareException convertPotentialNoFreeFileSpaceError(IOException ioException, long requiredFreeSpace) {
        return isNoFreeFileSpace(requiredFreeSpace) ?
                new DocuShareException(ErrorType.NO_FREE_FILE_SPACE, ioException) :
                new DocuShareException(ErrorType.GENERIC, ioException);
    }

    public static void generateError() {
        if (new Random().nextBoolean()) {
            throw new NullPointerException();
        }
    }
}
