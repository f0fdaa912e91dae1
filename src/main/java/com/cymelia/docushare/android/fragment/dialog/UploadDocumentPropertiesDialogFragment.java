/*
 * Shows the properties form a user fills in before uploading a new document, audio recording,
 * photo or video, and hands the result to the parent fragment, which must implement
 * UploadDocumentPropertiesDialogListener. The PreUploadDocumentData in the arguments drives
 * everything: its media type picks the title, the preview or audio recorder and the negative
 * button label, and its object type drives the generated property rows. Typed input is taken from
 * saved state first, then from the arguments, then from a fresh bundle with the name and default
 * values, and it is stored back into the state. On OK the form values go into data.propertyValues
 * before the listener is called. Changing the object type dismisses the dialog and returns the
 * current input, so the caller can reopen it with another type without losing what was typed.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.OverwriteAudioConfirmationDialog;
import com.cymelia.docushare.android.fragment.dialog.property.DocumentTypePropertyDefnition;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Uris;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.model.DocumentMediaType;

import java.io.File;
import java.util.Arrays;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.PropertyIds;

public class UploadDocumentPropertiesDialogFragment extends BasePropertiesDialogFragment implements OverwriteAudioConfirmationDialog.OverwriteAudioConfirmationDialogListener {
    private static final String TAG = UploadDocumentPropertiesDialogFragment.class.getSimpleName();

    private static final String KEY_PRE_UPLOAD_DOCUMENT_DATA = "pre_upload_document_data";

    /**
     * Optional bundle of earlier form input passed in the arguments, read only when the saved
     * state has no input yet.
     */
    private static final String KEY_USER_INPUT = "userInput";

    private TableLayout table;

    private UploadDocumentPropertiesDialogListener listener;

    /**
     * Exists only for AUDIO uploads. It belongs to the fragment instance rather than its view, so
     * a recording survives view recreation and is released only in onDestroy.
     */
    private RecordAudioState recordAudioState;

    /**
     * userInput may be null, in which case the form starts from the document title and the default
     * property values.
     */
    public static void createAndShow(FragmentManager fm, PreUploadDocumentData preUploadDocumentData, Bundle userInput) {
        UploadDocumentPropertiesDialogFragment fragment = create(preUploadDocumentData, userInput);
        fragment.show(fm, TAG);
    }

    private static UploadDocumentPropertiesDialogFragment create(PreUploadDocumentData preUploadDocumentData, Bundle userInput) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_PRE_UPLOAD_DOCUMENT_DATA, preUploadDocumentData);
        // The key is left out when there is no input, so onViewCreated gets null from getBundle
        // and builds fresh input.
        if (userInput != null) {
            args.putBundle(KEY_USER_INPUT, userInput);
        }
        UploadDocumentPropertiesDialogFragment fragment = new UploadDocumentPropertiesDialogFragment();
        return Fragments.setArguments(fragment, args);
    }

    /**
     * This dialog is used for multiple document types (document, audio, photo, video),
     * so should choose title based on document type
     */
    @Override
    protected String getTitle() {
        PreUploadDocumentData preUploadDocumentData = getPreUploadDocumentData();
        int titleResId = preUploadDocumentData.mediaType.getDialogTitleResId();
        return getString(titleResId);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is the parent fragment, not the activity, so this dialog has to be shown
        // from a child FragmentManager. A wrong parent type is rethrown with a message naming both
        // classes.
        Fragment parentFragment = getParentFragment();
        try {
            listener = (UploadDocumentPropertiesDialogListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent fragment " + parentFragment.getClass() + " must implement " + UploadDocumentPropertiesDialogListener.class);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PreUploadDocumentData data = getPreUploadDocumentData();
        
        table = (TableLayout) view.findViewById(R.id.root);

        ViewGroup previewContainer = (ViewGroup) view.findViewById(R.id.upload_preview_container);
        

        // For audio, the preview container holds the record and play controls instead of a
        // preview.
        if (data.mediaType == DocumentMediaType.AUDIO) { // audio record
            View audioRecordView = layoutInflater.inflate(R.layout.property_audio_preview, previewContainer);

            Button btnRecord = (Button) audioRecordView.findViewById(R.id.btn_record);
            Button btnPlay = (Button) audioRecordView.findViewById(R.id.btn_play);
            TextView timerView = (TextView) audioRecordView.findViewById(R.id.timer);
            // The path of data.uri is used as the file the recording is written to and checked
            // later.
            final File audioFile = new File(Uri.parse(data.uri).getPath());
            // A recorder already held from an earlier view only needs to be bound to the new
            // buttons and timer view. This keeps an ongoing recording and its file.
            if (recordAudioState == null) {
                recordAudioState = new RecordAudioState(btnRecord, btnPlay, audioFile.getAbsolutePath(),
                        new RecordAudioState.RecordAudioErrorListener() {
                    @Override
                    public void onRecordAudioError() { showErrorToast(R.string.record_audio_error_message); }
                    @Override
                    public void onPlayAudioError() { showErrorToast(R.string.play_audio_error_message); }
                    private void showErrorToast(int resId) {
                        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
                    }
                }, new RecordAudioState.OverwriteAudioListener() {
                    @Override
                    public void onOverwriteAudio() {
                        // Asks for confirmation in a child dialog; the answer comes back through
                        // onOverwriteAudioConfirmed.
                        OverwriteAudioConfirmationDialog.show(getChildFragmentManager());
                    }
                }, timerView);
            } else {
                recordAudioState.attachUI(btnRecord, btnPlay, timerView);
            }
            // Reports the audio as ready only when no recording is running and the recorded file
            // exists on disk.
            addRequiredPropertyReadyStateProvider(new ReadyStateProvider() {
                @Override
                public boolean isReady() {
                    return !recordAudioState.isRecording() && audioFile.exists();
                }
            });
        } else {
            preparePreview(view, data, layoutInflater);

            // hide preview container for "document" mode (that has no preview)
            if (data.mediaType == DocumentMediaType.DOCUMENT) {
                previewContainer.setVisibility(View.GONE);
            }
        }

        Button btnNegative = (Button) view.findViewById(R.id.btn_negative);
        btnNegative.setText(getNegativeButtonResId(data));
        btnNegative.setVisibility(View.VISIBLE);
        btnNegative.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                // The negative button goes through handleCancel, the same path as onCancel, so the
                // recorder and the listener are told the same way.
                dismiss();
                handleCancel();
            }
        });

        final Button btnPositive = (Button) view.findViewById(R.id.btn_positive);
        btnPositive.setText(R.string.pre_upload_document_properties_dialog_positive_btn_label);
        btnPositive.setOnClickListener(new ClickListener() {
            @Override
            protected void click(View v) {
                dismiss();

                // A fresh bundle on each OK means values from an earlier attempt cannot remain in
                // the data.
                data.propertyValues = new Bundle();
                putUserInputToBundle(table, data.propertyValues, true);

                //add additional properties to the data.propertyValues
                handleCustomProperties(table, data);

                // Media uploads need a file name that ends with the source extension. Example:
                // with name "Meeting", no content stream file name and extension "m4a", the name
                // becomes "Meeting.m4a", while "Meeting.m4a" is kept as it is.
                if (DocumentMediaType.isMediaType(data.mediaType)) {
                    String fileName = data.propertyValues.getString(PropertyIds.CONTENT_STREAM_FILE_NAME);
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = data.propertyValues.getString(PropertyIds.NAME);
                    }

                    String expectedExt = "." + data.srcMediaFileExtension;
                    if (!fileName.endsWith(expectedExt)) {
                        fileName = fileName + expectedExt;
                    }

                    data.propertyValues.putString(PropertyIds.CONTENT_STREAM_FILE_NAME, fileName);
                }

                // The listener receives the same data object, now holding propertyValues and, for
                // photos, resizeImagePercents.
                listener.onUploadDocumentPropertiesDialogOk(data);
            }
        });

        Bundle state = getState(savedInstanceState);

        DocumentTypePropertyDefnition documentTypePropertyDefnition =
                new DocumentTypePropertyDefnition(data.getSubTypes(), data.getObjectType());

        // Input is chosen in this order: input already in the state, then input from the
        // arguments, then a new bundle with only the name. Default values are added only on this
        // first pass, and the result is stored in the state so later view recreations reuse it
        // unchanged.
        Bundle userInput = getInputState(state);
        if (userInput == null) {
            // no input in the state yet: take it from the arguments or start with the name and default values

            Bundle args = getArguments();
            userInput = args.getBundle(KEY_USER_INPUT);
            if (userInput == null) {
                userInput = new Bundle();
                fillNameField(userInput, data.documentTitle);
            }
            fillWithDefaultPropertyValues(userInput,
                    getFilteredDefinedProperties(data.getObjectType(), documentTypePropertyDefnition, FILTER_CREATE)
            );
            putInputState(state, userInput);
        }

        // Builds the rows for the object type, filtered to the properties that apply on create.
        buildForm(table, data.getObjectType(), documentTypePropertyDefnition, FILTER_CREATE);

        // Runs after buildForm because the photo size row is inserted at index 0, above the
        // generated property rows.
        prepareCustomProperties(table, data, layoutInflater);

        initShowAllPropertiesButton(view, state);

        // Runs last, after all rows, the photo size row and the readiness checks above have been
        // added.
        restoreUserInputAndInitMainActionHelper(state, table, btnPositive);
    }

    /**
     * Cancel is used for a plain document; captured media get Discard instead.
     */
    private int getNegativeButtonResId(PreUploadDocumentData data) {
        return data.mediaType == DocumentMediaType.DOCUMENT ? android.R.string.cancel :
                R.string.discard;
    }

    /**
     * The base call sets up mainActionHelper, which is then passed to the recorder. For non-audio
     * uploads recordAudioState is null and nothing more happens.
     */
    @Override
    protected void restoreUserInputAndInitMainActionHelper(Bundle state, TableLayout table, Button btnPositive) {
        super.restoreUserInputAndInitMainActionHelper(state, table, btnPositive);
        if (recordAudioState != null) {
            recordAudioState.setMainActionHelper(mainActionHelper);
        }
    }

    /**
     * Dismisses the dialog and returns the current form input, so the listener can open a new form
     * for newObjectType that keeps the typed values.
     */
    @Override
    protected void onObjectTypeChanged(ObjectType newObjectType) {
        dismiss();

        listener.onUploadObjectTypeChanged(
                newObjectType,
                getPreUploadDocumentData(),
                putUserInputToBundle(table, new Bundle(), false)
        );
    }

    /**
     * Back presses and other dialog cancels take the same path as the negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        handleCancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private PreUploadDocumentData getPreUploadDocumentData() {
        Bundle args = getArguments();
        return args.getParcelable(KEY_PRE_UPLOAD_DOCUMENT_DATA);
    }

    /**
     * The recorder is released here and not when the view is destroyed, which is why it can be
     * bound to a recreated view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recordAudioState != null)  {
            recordAudioState.onDestroy();
            recordAudioState = null;
        }
    }

    /**
     * Called from OverwriteAudioConfirmationDialog, which is shown only from the audio recorder's
     * overwrite callback, so recordAudioState is set here.
     */
    @Override
    public void onOverwriteAudioConfirmed() {
        recordAudioState.onOverwriteConfirmed();
    }

    /**
     * The recorder is told about the cancel before the listener is notified. For non-audio uploads
     * only the listener is called.
     */
    private void handleCancel() {
        if (recordAudioState != null)  {
            recordAudioState.onUploadCancel();
        }
        listener.onUploadDocumentPropertiesDialogCancelled(getPreUploadDocumentData());
    }


    public interface UploadDocumentPropertiesDialogListener {
        void onUploadDocumentPropertiesDialogOk(PreUploadDocumentData data);

        void onUploadDocumentPropertiesDialogCancelled(PreUploadDocumentData data);

        void onUploadObjectTypeChanged(ObjectType newObjectType, PreUploadDocumentData data, Bundle userInput);
    }

    /**
     * Fills the preview container for photo and video uploads only; for document uploads it does
     * nothing and the container is hidden by the caller.
     */
    private void preparePreview(View view, final PreUploadDocumentData data, LayoutInflater layoutInflater) {
        final boolean isPhotoUpload = data.mediaType == DocumentMediaType.PHOTO;
        final boolean isVideoUpload = data.mediaType == DocumentMediaType.VIDEO;
        if (isPhotoUpload || isVideoUpload) {
            ViewGroup previewContainer = (ViewGroup) view.findViewById(R.id.upload_preview_container);
            int layoutIdRes = isPhotoUpload ? R.layout.property_photo_preview : R.layout.property_video_preview;
            View previewView = layoutInflater.inflate(layoutIdRes, previewContainer);

            // photo upload mode. We could find photo thumbnail, so it can be shown immediately
            if (isPhotoUpload && data.getPreview() != null) {
                ImageView imageView = (ImageView) previewView.findViewById(R.id.upload_photo_preview);
                imageView.setImageBitmap(data.getPreview());

                previewView.findViewById(R.id.preview_not_available_label).setVisibility(View.GONE);
            } else if (isVideoUpload) {
                final ImageView previewBtn = (ImageView) previewView.findViewById(R.id.upload_video_preview_btn);
                final TextView videoNotAvailableTextView = (TextView) previewView.findViewById(R.id.upload_video_preview_not_available);

                // Checks the video URI again on each readiness check. If the video is gone, the
                // view is switched to its not-available state and the upload reports not ready.
                addRequiredPropertyReadyStateProvider(new ReadyStateProvider() {
                    @Override
                    public boolean isReady() {
                        boolean isReady = Uris.checkUriIsValid(getActivity(), Uri.parse(data.uri));
                        Log.d(TAG, "checkUriFileExists isReady?" + isReady);
                        if (!isReady) {
                            FindView.makeVisible(videoNotAvailableTextView);

                            previewBtn.setImageResource(R.drawable.ic_video_not_available);
                            previewBtn.setOnClickListener(null);
                        }
                        return isReady;
                    }
                });

                // Sets the first state of the preview: a play button that opens the video in
                // another app, or the not-available state when the URI does not resolve.
                if (Uris.checkUriIsValid(getActivity(), Uri.parse(data.uri))) {
                    FindView.makeGone(videoNotAvailableTextView);
                    previewBtn.setImageResource(R.drawable.btn_audio_playback_start);
                    previewBtn.setOnClickListener(new ClickListener() {
                        @Override
                        protected void click(View v) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.uri)));
                            } catch (ActivityNotFoundException e) {
                                // Shown when no installed app can handle ACTION_VIEW for the video
                                // URI.
                                showToast(R.string.upload_unable_to_play_video_msg);
                            }
                        }
                    });
                } else { // no file associated with video
                    FindView.makeVisible(videoNotAvailableTextView);

                    previewBtn.setImageResource(R.drawable.ic_video_not_available);
                    previewBtn.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Adds an image size dropdown, for photo uploads only. It is not a property row, so its value
     * is read back separately in handleCustomProperties.
     */
    private void prepareCustomProperties(TableLayout table, final PreUploadDocumentData data, LayoutInflater layoutInflater) {
        if (data.mediaType == DocumentMediaType.PHOTO) {
            Resources resources = table.getResources();

            TableRow dropDownRow = (TableRow) layoutInflater.inflate(R.layout.property_row_dropdown, table, false);

            TextView labelTextView = (TextView) dropDownRow.findViewById(R.id.label);
            labelTextView.setSaveEnabled(false); //to prevent wrong restoring from saved instance state
            labelTextView.setText(R.string.upload_photo_image_size_label);

            //filling the hint
            setPropertyHint(labelTextView, resources.getString(R.string.upload_photo_image_size_hint));

            // The last choice counts as the original size.
            String[] imageSizeChoices = resources.getStringArray(R.array.upload_image_quality_choices);

            Spinner sizeSpinner = (Spinner) dropDownRow.findViewById(R.id.spinner);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(table.getContext(),
                    android.R.layout.simple_spinner_item,
                    imageSizeChoices);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sizeSpinner.setAdapter(spinnerArrayAdapter);
            // The position stored on the data object outlives this dialog, because the same data
            // is handed back on an object type change. The NO_RESIZE_SPINNER_POSITION value falls
            // back to the last choice, so with 4 choices the spinner starts at position 3.
            int spinnerPosition = data.resizeSpinnerPosition;
            if (spinnerPosition == PreUploadDocumentData.NO_RESIZE_SPINNER_POSITION) {
                //set default position
                spinnerPosition = imageSizeChoices.length - 1; //original
            }
            sizeSpinner.setSelection(spinnerPosition);
            sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the selection back from the table through the row tag rather than from
                    // position, and stores it in the shared data object.
                    data.resizeSpinnerPosition = getImageQualitySpinnerPosition(UploadDocumentPropertiesDialogFragment.this.table, getPreUploadDocumentData());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            table.addView(dropDownRow, 0); //add at the first position
            // The tag is how getImageQualitySpinnerPosition finds this row among the generated
            // rows.
            dropDownRow.setTag(R.id.image_size_spinner_tag, Boolean.TRUE);
        }
    }

    /**
     * Returns NO_RESIZE_SPINNER_POSITION for non-photo uploads or when no child row has the image
     * size tag. Every child of the table is cast to TableRow during the scan.
     */
    private static int getImageQualitySpinnerPosition(TableLayout table, PreUploadDocumentData data) {
        int spinnerPosition = PreUploadDocumentData.NO_RESIZE_SPINNER_POSITION;
        if (data.mediaType == DocumentMediaType.PHOTO) {
            //now we need to get value of the control
            int rowCount = table.getChildCount();
            for (int i = 0; i < rowCount; ++i) {
                TableRow row = (TableRow) table.getChildAt(i);
                if (Boolean.TRUE.equals(row.getTag(R.id.image_size_spinner_tag))) {
                    Spinner sizeSpinner = (Spinner) row.findViewById(R.id.spinner);
                    spinnerPosition = sizeSpinner.getSelectedItemPosition();
                    break;
                }
            }
        }
        return spinnerPosition;
    }

    /**
     * The spinner position is used as an index into the values array, so
     * upload_image_quality_values has to line up with upload_image_quality_choices. A position
     * outside that array, including NO_RESIZE_SPINNER_POSITION, is only logged and leaves
     * resizeImagePercents unchanged.
     */
    private static void handleCustomProperties(TableLayout table, PreUploadDocumentData data) {
        if (data.mediaType == DocumentMediaType.PHOTO) {
            int spinnerPosition = getImageQualitySpinnerPosition(table, data);
            int[] resizePercents = table.getResources().getIntArray(R.array.upload_image_quality_values);
            if (spinnerPosition < resizePercents.length && spinnerPosition >= 0) {
                data.resizeImagePercents = resizePercents[spinnerPosition];
            } else {
                Log.w(TAG, "Image size not set: #" + spinnerPosition + " of " + Arrays.toString(resizePercents));
            }
        }
    }
}
