/*
 * Lists uploads that have failed at least once, are not finished and have no cancelled record, and
 * lets the user retry or discard them one at a time or all together. On resume it rebuilds the
 * list from the upload DAO and listens for upload-progress broadcasts until pause; the handler
 * updates matching rows, drops finished ones and appends uploads that fail while the screen is
 * open. Retrying resets the stored progress and restarts the upload service. Discarding records a
 * cancel, broadcasts it synchronously and deletes the upload's files itself when no receiver
 * handled it. When the last row would go, or the list loads empty, it switches the main activity
 * to drawer item 0.
 */
package com.cymelia.docushare.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.DiscardAllFailedUploadsConfirmationDialog;
import com.cymelia.docushare.android.fragment.view.adapter.FailedToUploadListAdapter;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.helpers.Trackers;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.service.UploadService;

import java.util.ArrayList;

public class FailedToUploadFragment extends BaseFragment
										 implements DiscardAllFailedUploadsConfirmationDialog.DiscardAllFailedUploadsConfirmationDialogListener {
	
    private static final String TAG = FailedToUploadFragment.class.getSimpleName();
    
    private ListView listView;
    private NewDocumentUploadDao dao;
    private CancelledNewDocumentUploadDao cancelledDao;
    private BaseListAdapter<NewDocumentUpload> adapter;

    /**
     * Both callbacks are handed to the list adapter in onCreate, so row buttons reach retryUpload
     * and cancelUpload through them after sending a tracking event.
     */
    private final RetryUploadCallback retryUploadCallback = new RetryUploadCallback() {
		@Override
		public void onRetryUpload(NewDocumentUpload upload) {
			Log.d(TAG, "onRetryUpload: " + upload);
			Trackers.sendEventFailedToUpload(getActivity(), R.string.ga_action_retry_failed_upload);
			retryUpload(upload);
		}
	};
    private final CancelUploadCallback cancelUploadCallback = new CancelUploadCallback() {
        @Override
        public void onCancelUpload(NewDocumentUpload upload) {
            Log.d(TAG, "onCancelUpload: " + upload);
            Trackers.sendEventFailedToUpload(getActivity(), R.string.ga_action_discard_failed_upload);
            cancelUpload(upload);
        }
    };
    
	private final BroadcastReceiver uploadNewDocumentProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The handler changes the adapter and may switch drawer items, so broadcasts are
			// dropped unless the fragment is resumed and not being removed.
			if (!(isResumed() && !isRemoving())) return;

			// A broadcast without an id extra reads as 0.
			final int uploadId = intent.getIntExtra("id", 0);
			
			final int size = adapter.getCount(); 
			// Linear search for the row with this id. A DONE status removes the row, or leaves the
			// screen if it was the only one. Any other status stores the new state on the row and
			// redraws.
			for (int i = 0; i < size; i++) {
				final NewDocumentUpload upload = adapter.getItem(i);
				if (upload.id == uploadId) {
					UploadService.ProgressState progressState = extractProgressState(intent);
					upload.progressState = progressState;
					switch (progressState.status) {
					case DONE:
						removeUploadOrShowAccounts(upload);
						break;
					default:
						adapter.notifyDataSetChanged();
						break;
					}
					return;
				}
			}
			
			// An id not in the list is added only when its status is FAILED, using the upload read
			// from the DAO, so a failure elsewhere shows up here.
			UploadService.ProgressState progressState = extractProgressState(intent);
			if (progressState.status == UploadService.ProgressState.Status.FAILED) {
				NewDocumentUpload newFailedUpload = dao.get(uploadId);
				adapter.add(newFailedUpload);
			}
		}
		
		private UploadService.ProgressState extractProgressState(Intent intent) {
			return (UploadService.ProgressState) intent.getSerializableExtra("progress_state");			
		}
	};

    public static FailedToUploadFragment create() {
        return new FailedToUploadFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        dao = new NewDocumentUploadDao(getActivity());
        cancelledDao = new CancelledNewDocumentUploadDao(getActivity());
        // The adapter starts empty and is filled by reload on each resume.
        adapter = new FailedToUploadListAdapter(getActivity(), Lists.<NewDocumentUpload> newArrayList(),
        		cancelUploadCallback, retryUploadCallback);
        setHasOptionsMenu(true);
        // The instance, its DAOs and its adapter survive configuration changes, so onCreate runs
        // once for them.
        setRetainInstance(true);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// The layout's root is the ListView itself, so the inflated view is cast and returned
    	// directly.
    	listView = (ListView) inflater.inflate(R.layout.fragment_failed_to_upload, container, false);
    	listView.setAdapter(adapter);
		return listView;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
    
	@Override
	public String getBackStackTag() {
		return TAG;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateActionBar();
		reload();
		// The list is reloaded before the receiver is registered, so progress updates always find
		// the current rows.
		registerLocalReceiver(uploadNewDocumentProgressReceiver, new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterLocalReceiver(uploadNewDocumentProgressReceiver);
	}
	
	@Override
	public void onDrawerClosed() {
		super.onDrawerClosed();
		updateActionBar();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.failed_to_upload_fragment, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final boolean drawerClosed = isDrawerClosed();
		prepareMenuItem(menu, R.id.retry_failed_downloads, drawerClosed);
		prepareMenuItem(menu, R.id.discard_all_failed_downloads, drawerClosed);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.retry_failed_downloads:
			Trackers.sendEventFailedToUpload(getActivity(), R.string.ga_action_retry_failed_uploads);
			// Only rows whose status is FAILED are restarted; rows already retrying are left
			// alone.
			final int len = adapter.getCount();
			for (int i = 0; i < len; i++) {
				final NewDocumentUpload upload = adapter.getItem(i);
				if (upload.progressState.status == UploadService.ProgressState.Status.FAILED) {
					retryUpload(upload);
				}
			}
			break;
		case R.id.discard_all_failed_downloads:
			Trackers.sendEventFailedToUpload(getActivity(), R.string.ga_action_discard_failed_uploads);
			// Discarding everything waits for the confirmation dialog, which calls back into
			// onDiscardAllUploadsConfirmed.
			DiscardAllFailedUploadsConfirmationDialog.show(getChildFragmentManager());
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDiscardAllUploadsConfirmed() {
		Log.d(TAG, "onDiscardAllUploadsConfirmed: resumed = " + isResumed());
		// Iterates over a copy because cancelUpload removes rows from the adapter's list during
		// the loop.
		for (NewDocumentUpload upload : Lists.newArrayList(adapter.getList())) {
			cancelUpload(upload);
		}
	}
	
	private void reload() {
		// Keeps an upload only if it has failed once, is not DONE and has no cancelled record. For
		// example, a failed upload that is being retried (UPLOADING) stays listed.
		Predicate<NewDocumentUpload> predicate = new Predicate<NewDocumentUpload>() {
			@Override
			public boolean apply(NewDocumentUpload upload) {
				return  upload.failedOnce 
						&& upload.progressState.status != UploadService.ProgressState.Status.DONE 
						&& cancelledDao.get(upload.id) == null;
			}
		};
		ArrayList<NewDocumentUpload> uploads = Lists.newArrayList(Iterables.filter(dao.asList(), predicate));
		if (uploads.isEmpty()) {
			// Reload runs inside onResume, so the drawer switch is posted to run after the current
			// callback returns.
			showAccounts(true);
		} else {
			adapter.reload(uploads);
		}
	}
	
	private void showAccounts(boolean post) {
		// Stops progress updates before leaving the screen. With post true the switch is queued on
		// the list view; otherwise it runs at once.
		unregisterLocalReceiver(uploadNewDocumentProgressReceiver);
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				((MainActivity) getActivity()).selectDrawerMenuItem(0);				
			}
		};
		if (post) {
			listView.post(action);			
		} else {
			action.run();
		}
	}
	
	private void updateActionBar() {
		// The title is set only while the drawer is closed; onDrawerClosed calls this again once
		// the drawer shuts.
		if (isDrawerClosed()) {
			getActivity().getActionBar().setTitle(R.string.failed_to_upload);
		}
	}
	
	private void retryUpload(NewDocumentUpload upload) {
		// Progress is reset and saved before the service starts, so neither the stored record nor
		// the row still shows FAILED.
		upload.resetProgressState();
		dao.put(upload);
		adapter.notifyDataSetChanged();
		UploadService.start(getActivity(), upload);
	}
	
    private void cancelUpload(NewDocumentUpload upload) {
    	// The cancelled record is written first, so later reloads filter this upload out.
    	cancelledDao.put(upload);
        Intent intent = new Intent(UploadService.ACTION_CANCEL_UPLOAD);
        intent.putExtra("id", upload.id);
        // With a synchronous send, receivers run before this returns. The handled flag is then
        // read back from the same intent. If nothing handled the cancel, the prepared upload file
        // is deleted here, and for audio uploads the source file as well.
        getLocalBroadcastManager().sendBroadcastSync(intent);
        if (!intent.getBooleanExtra(UploadService.KEY_CANCEL_UPLOAD_HANDLED, false)) {
        	UploadService.removeUploadFile(getActivity(), upload);
        	if (upload.isAudio) {
        		UploadService.removeSrcFile(upload);
        	}
        }
        removeUploadOrShowAccounts(upload);
        getLocalBroadcastManager().sendBroadcastSync(new Intent(MainActivity.ACTION_DISCARD_UPLOAD_NEW_DOCUMENT));
    }
    
	private void removeUploadOrShowAccounts(final NewDocumentUpload upload) {
		// A count of one means this upload is the last row, so the screen is left at once instead
		// of showing an empty list.
		if (adapter.getCount() == 1) {
			showAccounts(false);
		} else {
			adapter.remove(upload);
		}
	}
	
	/**
	 * Implemented by the callback fields above and used by the list adapter for per-row actions.
	 */
	public interface RetryUploadCallback {
		void onRetryUpload(NewDocumentUpload upload);		
	}
	
	public interface CancelUploadCallback {
		void onCancelUpload(NewDocumentUpload upload);		
	}
}
