/*
 * Edits the properties of an existing repository object, limited to the READWRITE properties of
 * its type. The arguments carry the object id and name, plus the object type and current property
 * values as byte arrays, which are deserialized on first use and cached on the instance. On first
 * creation the form is seeded with default values, which the object's current values then
 * override. Saving adds an EditPropertiesTaskFragment in the parent fragment's manager.
 * taskListener is attached to it only while the dialog is resumed, and on finish it removes the
 * task, then either notifies the parent listener and closes, or re-checks the button and shows an
 * error dialog.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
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
import com.cymelia.docushare.android.fragment.task.EditPropertiesTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.helpers.Bundles;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Serializables;
import com.cymelia.docushare.android.task.model.Result;

import java.util.EnumSet;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

/**
 * 
 * Dialog allows to edit object's properties.
 * 
 * Should be created as a child fragment to corresponding fragment that contains
 * object presentation. The parent fragment should implement
 * {@link EditObjectPropertiesDialogListener} interface.
 * 
 * 
 * 
 */
public class EditObjectPropertiesDialogFragment extends BasePropertiesDialogFragment
        implements
        SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener {

    private static final String TAG = EditObjectPropertiesDialogFragment.class.getSimpleName();

    /**
     * These keys are plain names without the class-name prefix that the other dialogs use.
     */
    private static final String KEY_OBJECT_ID = "object_id";
    private static final String KEY_OBJECT_NAME = "object_name";
    private static final String KEY_OBJECT_TYPE = "object_type";
    private static final String KEY_OBJECT_PROPERTIES = "object_properties";
    /**
     * Used for both the default values and the form, so only updatable properties are shown and
     * seeded.
     */
    private static final EnumSet<Updatability> FILTER_READWRITE = EnumSet
            .of(Updatability.READWRITE);

    public static void createAndShow(FragmentManager fm, String objectId, String name,
            byte[] objectType,
            byte[] properties, boolean showAllProperties) {
        // objectType and properties arrive as serialized bytes; getObjectType and
        // getObjectProperties decode them with Serializables and Bundles.
        EditObjectPropertiesDialogFragment df = create(objectId, name, objectType, properties,
                showAllProperties);
        df.show(fm, TAG);
    }

    public static EditObjectPropertiesDialogFragment create(String objectId, String name,
            byte[] objectType, byte[] properties,
            boolean showAllProperties) {
        Bundle b = new Bundle();
        b.putString(KEY_OBJECT_ID, objectId);
        b.putString(KEY_OBJECT_NAME, name);
        b.putByteArray(KEY_OBJECT_TYPE, objectType);
        b.putByteArray(KEY_OBJECT_PROPERTIES, properties);
        b.putBoolean("show_all_properties", showAllProperties);
        return Fragments.setArguments(new EditObjectPropertiesDialogFragment(), b);
    }

    private EditObjectPropertiesDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Expects to be a child fragment: the listener is taken from the parent fragment, which
        // must implement EditObjectPropertiesDialogListener.
        Fragment parentFragment = getParentFragment();

        try {
            listener = (EditObjectPropertiesDialogListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent fragment " + parentFragment.getClass()
                    + " must implement " + EditObjectPropertiesDialogListener.class);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.edit_object_properties_dialog_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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

        Button editButton = (Button) view.findViewById(R.id.btn_positive);
        editButton.setText(R.string.edit_object_properties_dialog_positive_btn_label);
        editButton.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // The input is serialized to bytes before it goes to the task. The task is added
                // to the parent fragment's manager and reports to taskListener, not to this class.
                Bundle properties = putUserInputToBundle(table, new Bundle(), true);
                EditPropertiesTaskFragment.add(getObjectId(), Bundles.serialize(properties),
                        getParentFragment().getFragmentManager(), taskListener);
            }
        });

        Bundle props;
        Bundle state = getState(savedInstanceState);

        props = getInputState(state);
        if (props == null) {
            props = new Bundle();
            fillWithDefaultPropertyValues(props,
                    getFilteredDefinedProperties(getObjectType(), null, FILTER_READWRITE));
            // Added after the defaults, so for any key in both, the object's stored value replaces
            // the default.
            props.putAll(getObjectProperties());
            // Stored before restoreUserInputAndInitMainActionHelper, which receives the same
            // state.
            putInputState(state, props);
        }

        buildForm(table, getObjectType(), null, FILTER_READWRITE);

        initShowAllPropertiesButton(view, state);

        restoreUserInputAndInitMainActionHelper(state, table, editButton);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Kept as one final field, so the listener given to add in the click handler is the same
     * object that onResume sets and onPause clears.
     */
    private final EditPropertiesTaskFragment.EditPropertiesTaskFragmentListener taskListener = new EditPropertiesTaskFragment.EditPropertiesTaskFragmentListener() {
        @Override
        public void onEditPropertiesTaskFinished(Result<CmisObject> result) {
            // Removed in both outcomes, using the same parent fragment manager that the task was
            // added to.
            EditPropertiesTaskFragment.remove(getParentFragment().getFragmentManager());
            if (result.success) {
                showToast(R.string.edit_object_properties_success_toast);
                dismiss();
                // listener is null after onDetach, so the parent is notified only while this
                // fragment is attached.
                if (listener != null) {
                    listener.onObjectPropertiesEdited(getObjectId());
                }
            } else {
                mainActionHelper.evaluateState();
                // Any error that is not the expected exception type is rethrown as a
                // RuntimeException rather than shown to the user.
                if (!(result.error instanceof DocuShareException)) {
                    throw new RuntimeException("onEditPropertiesTaskFinished: unexpected error "
                            + result.error);
                }
                DocuShareException exception = (DocuShareException) result.error;
                SimpleErrorDialogFragment.show(EditObjectPropertiesDialogFragment.this,
                        -1, R.string.edit_object_properties_err_dialog_title, exception.errorType);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Attached on resume and detached on pause, so the task refers to taskListener only while
        // this dialog is resumed.
        TaskFragments.setListener(taskListener, findTaskFragment());
    }

    @Override
    public void onPause() {
        super.onPause();
        TaskFragments.setListener(null, findTaskFragment());
    }

    private EditPropertiesTaskFragment findTaskFragment() {
        // Must search the same manager that add and remove use, the parent fragment's, or the
        // running task would not be found.
        return EditPropertiesTaskFragment.find(getParentFragment().getFragmentManager());
    }

    private String getObjectId() {
        return getArguments().getString(KEY_OBJECT_ID);
    }

    protected String getObjectName() {
        return getArguments().getString(KEY_OBJECT_NAME);
    }

    private ObjectType cachedObjectType;

    /**
     * Deserialized at most once per fragment instance; a recreated instance decodes the argument
     * bytes again.
     */
    private ObjectType getObjectType() {
        if (cachedObjectType == null) {
            cachedObjectType = (ObjectType) Serializables.deserialize(getArguments().getByteArray(
                    KEY_OBJECT_TYPE));
        }
        return cachedObjectType;
    }

    private Bundle cachedObjectProperties;

    /**
     * The cached Bundle is returned directly; onViewCreated copies its entries into props with
     * putAll.
     */
    private Bundle getObjectProperties() {
        if (cachedObjectProperties == null) {
            cachedObjectProperties = Bundles.deserialize(getArguments().getByteArray(
                    KEY_OBJECT_PROPERTIES));
        }
        return cachedObjectProperties;
    }

    public interface EditObjectPropertiesDialogListener {
        /**
         * Called when user successfully edited object's properties
         * 
         * @param objectId id of object, properties of which were changed
         */
        public void onObjectPropertiesEdited(String objectId);
    }

    @Override
    public void onSimpleErrorDialogDismissed(int flowId, Bundle data) {
        Log.d(TAG, "onSimpleErrorDialogDismissed");
    }
}
