/*
 * Tracks which document a screen should show and loads it through a DocumentTaskFragment. It keeps
 * the account id, document id, last failed id and the refresh and force flags in the state bundle.
 * onCreate merges bundle values over the current fields, and isReady compares them with the last
 * result. compute then either clears the result or starts a task, or reattaches to one already
 * running. The task reports back through onDocumentTaskFinished, which records success or failure
 * before handing off to onTaskFinished; listeners are attached in onResume and released in
 * onPause.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.OkOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.DocumentTaskFragment;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.model.Result;

public abstract class DocumentDataState extends OkOnErrorDataState<DocumentTaskData>
        implements DocumentTaskFragment.DocumentTaskFragmentListener {

    private static final String TAG = DocumentDataState.class.getSimpleName();

    //////////////////////////////////////////////////////////////
    // Keys and values
    //////////////////////////////////////////////////////////////

    public static final String KEY_ACCOUNT_ID = TAG + ".account_id";
    public static final String KEY_DOCUMENT_ID = TAG + ".document_id";

    public static final String KEY_REFRESH = TAG + ".refresh";

    /**
     * Pass this under KEY_DOCUMENT_ID to clear the current document instead of loading one;
     * onCreate turns it into a null documentId.
     */
    public static final String VALUE_REMOVE_DOCUMENT = "";

    /**
     * This key is private and is written only by onSaveInstanceState, not by put, so extras built
     * by callers never preset a failure.
     */
    private static final String KEY_FAILED_DOCUMENT_ID = TAG + ".failed_document_id";

    private static final String KEY_FORCE_COMPUTE = TAG + ".force_compute";

    //////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////

    private String accountId;
    private String documentId;
    /**
     * Holds the id whose last load failed; isReady uses it to treat that failure as settled
     * instead of loading again.
     */
    private String failedDocumentId;

    private boolean refresh;
    private boolean forceCompute;

    //////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////

    public static Bundle put(Bundle extras, String accountId, String documentId, boolean refresh, boolean forceCompute) {
        // Writes the keys that onCreate reads, so callers can build the extras that steer the next
        // onCreate.
        extras.putString(KEY_ACCOUNT_ID, accountId);
        extras.putString(KEY_DOCUMENT_ID, documentId);
        extras.putBoolean(KEY_REFRESH, refresh);
        extras.putBoolean(KEY_FORCE_COMPUTE, forceCompute);
        return extras;
    }

    public DocumentDataState(Fragment fragment) {
        super(fragment, TAG, R.string.error_title_reading_document);
    }

    //////////////////////////////////////////////////////////////
    // Callbacks
    //////////////////////////////////////////////////////////////

    @Override
    public void onDocumentTaskFinished(Result<DocumentTaskData> result) {
        // On success the refresh flag is copied onto the data, so consumers can tell a refreshed
        // load, and any earlier failure is forgotten. On failure the requested id is remembered.
        if (result.success) {
            result.data.refresh = refresh;
            failedDocumentId = null;
        } else {
            failedDocumentId = documentId;
        }
        // Both flags are cleared before onTaskFinished because isReady stays false while either
        // one is set.
        refresh = false;
        forceCompute = false;
        onTaskFinished(result, findDocumentTaskFragment());
    }

    //////////////////////////////////////////////////////////////
    // Activity callbacks
    //////////////////////////////////////////////////////////////

    @Override
    public boolean onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any leftover task fragment is passed to clean before the bundle is read.
        clean(findDocumentTaskFragment());

        // Each getString falls back to the current field, so a missing key keeps the value already
        // held. savedInstanceState must not be null.
        accountId = savedInstanceState.getString(KEY_ACCOUNT_ID, accountId);
        failedDocumentId = savedInstanceState.getString(KEY_FAILED_DOCUMENT_ID, failedDocumentId);

        String newDocumentId = savedInstanceState.getString(KEY_DOCUMENT_ID, documentId);
        // A null id leaves documentId as it was.
        if (newDocumentId != null) {
            // An empty id clears the current document
            if (VALUE_REMOVE_DOCUMENT.equals(newDocumentId)) {
                newDocumentId = null;
            }
            documentId = newDocumentId;
        }

        // Unlike the ids, the flags default to false when absent, so they never carry over from an
        // earlier onCreate.
        refresh = savedInstanceState.getBoolean(KEY_REFRESH);
        forceCompute = savedInstanceState.getBoolean(KEY_FORCE_COMPUTE);

        return true;
    }

    @Override
    public Bundle onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_FAILED_DOCUMENT_ID, failedDocumentId);
        return put(outState, accountId, documentId, refresh, forceCompute);
    }

    @Override
    public void onResume(Bundle savedInstanceState) {
        super.onResume(savedInstanceState);
        setListener(this, findDocumentTaskFragment());
    }

    @Override
    public void onPause(Bundle savedInstanceState) {
        super.onPause(savedInstanceState);
        setListener(findDocumentTaskFragment());
    }

    //////////////////////////////////////////////////////////////
    // State management
    //////////////////////////////////////////////////////////////

    @Override
    public boolean isReady() {
        // The state is ready when no document is wanted and none is loaded, or when a result
        // matches the wanted id. For example, with documentId "42" it is ready on a successful
        // result whose cmisDocumentId is "42", or on a failed result while failedDocumentId is
        // "42". A pending refresh or forced compute always makes it not ready, and a shown error
        // does so whenever a result exists.
        return !refresh && !forceCompute &&
                ((((documentId == null) && (result == null)) ||
                        (!showError && (result != null) &&
                                (result.success ?
                                        (result.data.cmisDocumentId.equals(documentId)) :
                                        Objects.equal(failedDocumentId, documentId)))));
    }

    @Override
    public void compute() {
        // With no document there is nothing to load, so the result is cleared and readiness is
        // reported with null data.
        if (documentId == null) {
            result = null;
            onReady(null);
        } else {
            if (onPreCompute()) {
                // Find previous task fragment
                DocumentTaskFragment taskFragment = (DocumentTaskFragment) setListener(this, findDocumentTaskFragment());
                // A new task with the current account, document and refresh flag is created only
                // when setListener hands back no existing fragment, so a load already in flight is
                // reused rather than started twice.
                if (taskFragment == null) {
                    // Create new task fragment
                    taskFragment = DocumentTaskFragment.create(accountId, documentId, refresh);
                    addFragment(this, taskFragment);
                }
            }
        }
    }

    /**
     * The fragment is looked up by DocumentTaskFragment.TAG on every call instead of being cached
     * in a field.
     */
    private DocumentTaskFragment findDocumentTaskFragment() {
        return (DocumentTaskFragment) findFragmentByTag(DocumentTaskFragment.TAG);
    }

}
