/*
 * Runs one new-version upload without a view of its own. It starts the upload service, shows a
 * modal progress dialog driven by local progress broadcasts, and offers a cancel button. Once the
 * status is DONE or FAILED it removes itself and hands the stored upload record to its parent
 * fragment, which must implement the listener. The start flag is true only on first creation and
 * is saved with the instance state. A recreated fragment therefore never restarts the service; it
 * rereads the upload from the DAO and either resumes showing progress or reports the result. The
 * dialog and the receiver exist only between resume and pause.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.progress.ProgressDialogHelper;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewVersionUploadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.service.UploadNewVersionService;

public class UploadNewVersionFragment extends Fragment {
	
	/**
	 * Set on the progress intent once this fragment has taken the final result, so code that
	 * receives the same intent object afterwards can see it was handled.
	 */
	public static final String KEY_TASK_RESULT_PROCESSED = "task_result_processed";

	public interface UploadNewVersionListener {
		void onUploadNewVersionFinished(NewVersionUpload upload);
	}
	
	private static final String TAG = UploadNewVersionFragment.class.getSimpleName();
	private static final String KEY_DATA = TAG + ".data";
	private static final String KEY_START_UPLOAD = TAG + ".start_upload";

	private UploadNewVersionListener listener;
	private NewVersionUploadDao newVersionUploadDao;
	private CancelledNewVersionUploadDao cancelledNewVersionUploadDao;
	private LocalBroadcastManager broadcastManager;
	private ProgressDialog popup;
	
	private NewVersionUpload targetUpload;
	private boolean startUpload;
	private final IntentFilter intentFilter = new IntentFilter(UploadNewVersionService.ACTION_UPLOAD_PROGRESS);
	
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int id = intent.getIntExtra("id", 0);
			// Broadcasts for other uploads are ignored.
			if (id != targetUpload.id) {
				return;
			}
			UploadNewVersionService.ProgressState progressState = (UploadNewVersionService.ProgressState) intent.getSerializableExtra("progress_state");
			// While still in progress only the dialog updates. Otherwise the fragment stops
			// listening, marks the intent, and reports the DAO's current record rather than the
			// broadcast state.
			if(isInProgress(progressState)) {
				updateProgress( progressState);
			} else {
				unregisterLocalReceiver(this);
				intent.putExtra(KEY_TASK_RESULT_PROCESSED, true);
				removeSelfAndNotifyListener(newVersionUploadDao.get(targetUpload.id));
			}
		}
	};
	
	public static void createAndShow(FragmentManager fragmentManager, NewVersionUpload upload) {
		// Added without a container, so it has no view, under TAG.
		fragmentManager.beginTransaction()
		.add(create(upload), TAG)
		.commit();
	}

	private static UploadNewVersionFragment create(NewVersionUpload upload) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_DATA, upload);
		UploadNewVersionFragment fragment = new UploadNewVersionFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		final Fragment parentFragment = getParentFragment();
		// The listener is the parent fragment; a parent that lacks the interface fails here with a
		// message naming its class.
		try {
			listener = (UploadNewVersionListener) parentFragment;			
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent fragment " + parentFragment.getClass() + " must implement " + UploadNewVersionListener.class);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No saved state means first creation, so the upload starts on the first resume. After
		// recreation the saved flag, already false, prevents a second start.
		if (savedInstanceState == null) {
			startUpload = true;
		} else {
			startUpload = savedInstanceState.getBoolean(KEY_START_UPLOAD);
		}
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		newVersionUploadDao = new NewVersionUploadDao(getActivity());
		cancelledNewVersionUploadDao = new CancelledNewVersionUploadDao(getActivity());
		targetUpload = (NewVersionUpload) getArguments().getSerializable(KEY_DATA);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_START_UPLOAD, startUpload);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: startUpload = " + startUpload);
		if (startUpload) {
			// Cleared before starting so any state saved later records false.
			startUpload = false;
			startUpload();
		} else {
			NewVersionUpload upload = newVersionUploadDao.get(targetUpload.id);
			// After recreation the stored record decides: still running shows the dialog and
			// listens again, finished reports straight away.
			if (isInProgress(upload.progressState)) {
				showProgressPopup();
				updateProgress(upload.progressState);
				registerLocalReceiver(progressReceiver, intentFilter);
			} else {
				removeSelfAndNotifyListener(upload);				
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed on pause and rebuilt on the next resume if the upload is still
		// running.
		dismissProgressPopup();
		unregisterLocalReceiver(progressReceiver);
	}
	
   private void updateProgress(UploadNewVersionService.ProgressState progressState) {
    	// Does nothing without a dialog. UPLOADING switches to a determinate bar using the data
    	// progress max and progress. PENDING, PREPARING and FINISHING show an indeterminate bar.
    	// DONE and FAILED leave it unchanged, and any other status throws.
    	if (popup != null) {
    		UploadNewVersionService.ProgressState.DataProgress dataProgress;
    		switch (progressState.status) {
            case DONE:
            case FAILED: 
            	break;
            case UPLOADING:
            	popup.setIndeterminate(false);
            	dataProgress = progressState.dataProgress; 
                ProgressDialogHelper.updateProgress(getActivity(), dataProgress.max, dataProgress.progress, popup);
                break;
            case PENDING:
    		case PREPARING:
            case FINISHING:
            	popup.setIndeterminate(true);
    			break;
            default:
                throw new IllegalStateException("unexpected status " + progressState.status);
            }    			
    	}
	}

	private void removeSelfAndNotifyListener(NewVersionUpload upload) {
        // The removal is committed before the parent is told about the result.
        removeSelf();
        listener.onUploadNewVersionFinished(upload);
	}
	
	private void removeSelf() {
		getFragmentManager().beginTransaction()
		.remove(this)
		.commit();
	}
	
	private boolean isInProgress(UploadNewVersionService.ProgressState progressState) {
        // DONE and FAILED are final and everything else counts as running; an unknown status
        // throws.
        switch (progressState.status) {
        case DONE:
        case FAILED: return false;
        case UPLOADING:
        case PENDING:
		case PREPARING:
        case FINISHING: return true;
        default:
            throw new IllegalStateException("unexpected status " + progressState.status);
        }
	}
	
	private void startUpload() {
		showProgressPopup();
		// The receiver is registered before the service starts, so no early progress broadcast is
		// missed.
		registerLocalReceiver(progressReceiver, intentFilter);
		Activity context = getActivity();
		Intent intent = new Intent(context, UploadNewVersionService.class);
		intent.putExtra("new_version_upload", targetUpload);
		context.startService(intent);
	}

	private void showProgressPopup() {
		// A new dialog is built only when none is showing, so resuming never stacks two.
		if (popup == null || !popup.isShowing()) {
			ProgressDialog d = new ProgressDialog(getActivity());
	        d.setMessage(getString(R.string.upload_new_version_progress_popup_message));
	        d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	Log.d(TAG, "cancel upload new version");
	            	// Cancel records the upload as cancelled, broadcasts the cancel synchronously
	            	// for its id, and removes this fragment without notifying the listener.
	            	cancelledNewVersionUploadDao.put(targetUpload);
	                Intent intent = new Intent(UploadNewVersionService.ACTION_CANCEL_UPLOAD);
	                intent.putExtra("id", targetUpload.id);
	                broadcastManager.sendBroadcastSync(intent);
	                removeSelf();
	            }
	        });
	        ProgressDialogHelper.setHorizontalProgressStyle(d, getActivity());
	        d.setIndeterminate(true);
	        // Back cannot dismiss the dialog; only the cancel button or the end of the upload
	        // closes it.
	        d.setCancelable(false);
	        popup = d;
	        popup.show();
	        // The button is styled after show because the dialog creates its buttons only when
	        // shown.
	        ProgressDialogHelper.setCancelButtonStyle(d.getButton(DialogInterface.BUTTON_NEUTRAL), getActivity());
		}
	}
	
	private void dismissProgressPopup() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			// Clearing the reference lets showProgressPopup build a fresh dialog next time.
			popup = null;
		}
	}
	
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		broadcastManager.registerReceiver(receiver, filter);
	}
	
	private void unregisterLocalReceiver(BroadcastReceiver receiver) {
		broadcastManager.unregisterReceiver(receiver);
	}	
}
