/*
 * Shows a form for creating a new collection under a given parent folder, with fields taken from
 * the object type's properties that pass FILTER_CREATE. The static create method puts the type and
 * folder id into the arguments, and onViewCreated reads them back, seeds default values, builds
 * the form and wires the buttons. Pressing Create adds a task fragment with this dialog as its
 * listener, and the dialog registers for it again only between onResume and onPause. When the task
 * finishes, the task fragment is removed; on success the dialog closes and tells the main-content
 * fragment, and on failure it shows an error dialog.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.task.CreateCollectionTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.data.CreateCollectionTaskData;
import com.cymelia.docushare.android.task.model.Result;

import org.apache.chemistry.opencmis.client.api.ObjectType;

/**
 * 
 * Dialog allows to create a new collection with user-defined properties.
 * 
 * 
 * 
 */
public class CreateCollectionDialogFragment extends BasePropertiesDialogFragment
        implements
        CreateCollectionTaskFragment.CreateCollectionTaskFragmentListener,
        SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener {

    private static final String TAG = CreateCollectionDialogFragment.class.getSimpleName();
    private static final String KEY_OBJECT_TYPE = TAG + ".object_type";
    private static final String KEY_PARENT_FOLDER_ID = TAG + ".parent_folder_id";

    private Button createButton;

    /**
     * Both values go into the arguments bundle, so onViewCreated can read them again each time the
     * view is created.
     */
    public static void create(FragmentManager fm, ObjectType objectType, String parentFolderId) {
        Bundle data = new Bundle();
        data.putSerializable(KEY_OBJECT_TYPE, objectType);
        data.putSerializable(KEY_PARENT_FOLDER_ID, parentFolderId);
        Fragments.show(fm, new CreateCollectionDialogFragment(), TAG, data);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.create_collection);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Declared final because the Create click listener below captures parentFolderId, and it
        // is read again on every view creation.
        final String parentFolderId = getArguments().getString(KEY_PARENT_FOLDER_ID);
        final ObjectType objectType = (ObjectType) getArguments().getSerializable(KEY_OBJECT_TYPE);

        final TableLayout table = (TableLayout) view.findViewById(R.id.root);

        Button cancelButton = (Button) view.findViewById(R.id.btn_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();
            }
        });

        createButton = (Button) view.findViewById(R.id.btn_positive);
        createButton.setText(R.string.create);
        createButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // Each click builds a fresh bundle from the table's current fields; the result
                // comes back through onCreateCollectionTaskFinished, because this dialog is passed
                // as the task's listener.
                Bundle properties = new Bundle();
                putUserInputToBundle(table, properties, true);
                CreateCollectionTaskFragment.add(parentFolderId, properties,
                        getFragmentManager(), CreateCollectionDialogFragment.this);
            }
        });

        Bundle props;
        Bundle state = getState(savedInstanceState);

        // Defaults are seeded only when state holds no input state yet, so recreating the dialog
        // keeps what the user already typed.
        props = getInputState(state);
        if (props == null) {
            props = new Bundle();
            // Defaults are filled only for the properties that the object type defines and that
            // pass FILTER_CREATE.
            props = fillWithDefaultPropertyValues(props,
                    getFilteredDefinedProperties(objectType, null, FILTER_CREATE));
            // This must run before restoreUserInputAndInitMainActionHelper, which reads the same
            // state.
            putInputState(state, props);
        }

        // Uses the same object type, null and FILTER_CREATE arguments as the default-value lookup
        // above.
        buildForm(table, objectType, null, FILTER_CREATE);

        initShowAllPropertiesButton(view, state);

        // Called after buildForm, because it is given the table that buildForm has just filled,
        // along with the state and the Create button.
        restoreUserInputAndInitMainActionHelper(state, table, createButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set on resume and cleared on pause, so the task fragment refers to this
        // dialog only while it is resumed. The task fragment is looked up again each time rather
        // than stored in a field.
        TaskFragments.setListener(this, findCreateCollectionTaskFragment());
    }

    @Override
    public void onPause() {
        super.onPause();
        TaskFragments.setListener(null, findCreateCollectionTaskFragment());
    }

    @Override
    public void onCreateCollectionTaskFinished(Result<CreateCollectionTaskData> result) {
        // Removed first in both outcomes, so the lookup in a later onResume no longer finds a
        // finished task.
        TaskFragments.removeFragment(getFragmentManager(), findCreateCollectionTaskFragment());
        if (result.success) {
            showToast(R.string.collection_has_been_created);
            dismiss();
            // Only the fragment in R.id.main_content is notified, and only if it implements
            // CreateCollectionDialogListener; otherwise success shows just the toast.
            Fragment realParent = getFragmentManager().findFragmentById(R.id.main_content);
            if (realParent instanceof CreateCollectionDialogListener) {
                ((CreateCollectionDialogListener) realParent).onCreateCollectionSuccess(result.data);
            }
        } else {
            // Re-checks readiness so the Create button matches the current input again after the
            // failed attempt.
            mainActionHelper.evaluateState();
            // Any error that is not the expected exception type is rethrown as a RuntimeException
            // instead of being shown in a dialog.
            if (!(result.error instanceof DocuShareException)) {
                throw new RuntimeException("onObjectTypeTaskFinished: unexpected error "
                        + result.error);
            }
            DocuShareException exception = (DocuShareException) result.error;
            // The flow id -1 comes back in onSimpleErrorDialogDismissed, which only logs it.
            SimpleErrorDialogFragment.show(this, -1, R.string.create_collection,
                    exception.errorType);
        }
    }

    private CreateCollectionTaskFragment findCreateCollectionTaskFragment() {
        return CreateCollectionTaskFragment.find(getFragmentManager());
    }

    /**
     * Implemented by the fragment shown in R.id.main_content, not by a parent fragment; it
     * receives the task data of the new collection.
     */
    public interface CreateCollectionDialogListener {
        public void onCreateCollectionSuccess(CreateCollectionTaskData result);
    }

    @Override
    public void onSimpleErrorDialogDismissed(int flowId, Bundle data) {
        Log.d(TAG, "onSimpleErrorDialogDismissed");
    }

}
