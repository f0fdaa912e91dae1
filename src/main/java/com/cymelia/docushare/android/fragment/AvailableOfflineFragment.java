/*
 * Shows one list that combines downloads still in progress with documents already stored for
 * offline use, using ViewModeDocumentFragment's list, selection and delete handling. loadData puts
 * unfinished, uncancelled downloads first, then stored documents in reverse natural order, and
 * only the stored documents form the second half of the PairCollection. While resumed, a local
 * receiver applies DownloadService progress broadcasts. A progress update changes the matching row
 * in place, and a finished download becomes a stored-document row and the list is rebuilt. The
 * adapter calls back for cancel and retry, and cancellations are recorded in CancelledDownloadDao
 * so that later loads hide them.
 */
package com.cymelia.docushare.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.fragment.view.adapter.AvailableOfflineListAdapter;
import com.cymelia.docushare.android.fragment.view.item.OfflineItemModel;
import com.cymelia.docushare.android.helpers.PairCollection;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.CancelledDownloadDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;

import java.util.ArrayList;
import java.util.List;

public class AvailableOfflineFragment extends
        ViewModeDocumentFragment<OfflineItemModel, DownloadedDocument, AvailableOfflineListAdapter> {

    private static final String TAG = AvailableOfflineFragment.class.getSimpleName();

    public static AvailableOfflineFragment create() {
        return new AvailableOfflineFragment();
    }

    /**
     * Wraps each pending Download as a row model for the combined list.
     */
    private static final Function<Download, OfflineItemModel> FUNCTION_DOWNLOAD_TO_LIST_ITEM =
            new Function<Download, OfflineItemModel>() {
                @Override
                public OfflineItemModel apply(Download input) {
                    return new OfflineItemModel(input);
                }
            };

    /**
     * Wraps each stored document as a row model; used for the part of the list after the pending
     * downloads.
     */
    private static final Function<DownloadedDocument, OfflineItemModel> FUNCTION_DOWNLOADED_DOC_LIST_ITEM =
            new Function<DownloadedDocument, OfflineItemModel>() {
                @Override
                public OfflineItemModel apply(DownloadedDocument input) {
                    return new OfflineItemModel(input);
                }
            };

    /**
     * Created in onCreate and used by loadData, downloadsPredicate and retryDownload, so none of
     * these may run before onCreate.
     */
    private DownloadDao downloadDao;
    /**
     * Holds downloads the user cancelled. downloadsPredicate checks it so they stay out of later
     * loads.
     */
    private CancelledDownloadDao cancelledDownloadDao;

    public AvailableOfflineFragment() {
        // Passes the title, the single and plural delete-confirmation messages, the event category
        // used by sendEvent, and the provider helper for downloaded documents.
        super(R.string.available_offline_fragment_title,
                R.string.delete_downloaded_document_confirmation_message,
                R.plurals.delete_downloaded_documents_confirmation_message,
                R.string.ga_categoty_available_offline,
                DownloadedDocumentProvider.HELPER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadDao = new DownloadDao(getActivity());
        cancelledDownloadDao = new CancelledDownloadDao(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause. Broadcasts sent while paused are
        // not applied to the list by this receiver.
        registerLocalReceiver(downloadProgressReceiver,
                new IntentFilter(DownloadService.ACTION_DOWNLOAD_PROGRESS));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterLocalReceiver(downloadProgressReceiver);
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }

    @Override
    protected boolean isAsycnDataLoading() {
        // Returns false, and loadData reads only the local DAOs.
        return false;
    }

    @Override
    protected BaseDocumentDao<DownloadedDocument> createDocumentDao() {
        return new DownloadedDocumentsDao(getActivity());
    }

    @Override
    protected AvailableOfflineListAdapter createAdapter() {
        return new AvailableOfflineListAdapter(getActivity(),
                Lists.<OfflineItemModel>newArrayList(), viewMode, cancelDownloadCallback, retryDownloadCallback);
    }

    @Override
    protected DownloadedDocument getDocumentInPosition(int position) {
        // Maps a list position to the stored document (item2) held by that row.
        return adapter.getItem(position).item2;
    }

    @Override
    protected OfflineItemModel createViewItemMopel(DownloadedDocument doc) {
        return new OfflineItemModel(doc);
    }

    @Override
    protected void onViewItemClicked(OfflineItemModel model) {
        // Only stored documents open on click; clicks on in-progress rows do nothing.
        if (model.type == OfflineItemModel.Type.DOWNLOADED) {
            onDocumentClicked(model.item2);
        }
    }

    @Override
    protected PairCollection<OfflineItemModel, DownloadedDocument> loadData() {
        // Example: stored documents X and Y plus pending downloads A and B give rows A, B, then X
        // and Y in reverse natural order. The second collection holds just the sorted documents.
        List<DownloadedDocument> downloadedDocs =
                Ordering.natural().reverse().immutableSortedCopy(documentDao.filteredValues());
        // Drops finished and cancelled downloads, since finished ones already appear among the
        // stored documents.
        Iterable<Download> downloads = Iterables.filter(downloadDao.asList(), downloadsPredicate);

        Iterable<OfflineItemModel> downloadingItems =
                Iterables.transform(downloads, FUNCTION_DOWNLOAD_TO_LIST_ITEM);
        Iterable<OfflineItemModel> downloadedItems =
                Iterables.transform(downloadedDocs, FUNCTION_DOWNLOADED_DOC_LIST_ITEM);

        // Lists.newArrayList copies the lazy transformed views into one list, so each row model is
        // built once rather than on every iteration.
        return new PairCollection<OfflineItemModel, DownloadedDocument>(Lists.newArrayList(Iterables.concat(downloadingItems, downloadedItems)), downloadedDocs);
    }

    /**
     * Finds the in-progress row whose download id matches the broadcast's "id" extra. If there is
     * none, the broadcast is ignored.
     */
    private final BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips broadcasts while the fragment is not resumed or is being removed, when the
            // adapter should not be changed.
            if (isResumed() && !isRemoving()) {
                final int downloadId = intent.getIntExtra("id", 0);
                List<OfflineItemModel> items = adapter.getList();
                OfflineItemModel item = null;
                int itemPosition = -1;
                for (int i = 0, size = items.size(); i < size; i++) {
                    OfflineItemModel testMe = items.get(i);
                    if (testMe.type == OfflineItemModel.Type.DOWNLOAD_IN_PROGRESS &&
                            testMe.item1.id == downloadId) {
                        itemPosition = i;
                        item = testMe;
                        break;
                    }
                }

                // item and itemPosition are set together in the loop, so item is non-null here.
                if (itemPosition != -1) {
                    Download updatedDownload = (Download) intent.getSerializableExtra("download");
                    switch (updatedDownload.progressState.status) {
                        case DONE:
                            DownloadedDocument downloadedDocument =
                                    (DownloadedDocument) intent.getSerializableExtra("downloaded_document");
                            // Turns the finished row into a stored-document row in place, before
                            // the list is regrouped.
                            items.set(itemPosition, new OfflineItemModel(downloadedDocument));

                            // Starting capacity for each partition. Example: 7 rows give 7 / 2 + 1
                            // = 4, and the lists grow if one side holds more.
                            int guessSize = items.size() / 2 + 1;

                            List<OfflineItemModel> downloadingItems = new ArrayList<OfflineItemModel>(guessSize);
                            List<OfflineItemModel> downloadedItems = new ArrayList<OfflineItemModel>(guessSize);
                            List<DownloadedDocument> downloadedDocs = new ArrayList<DownloadedDocument>(guessSize);
                            for (int i = 0, size = items.size(); i < size; i++) {
                                OfflineItemModel testMe = items.get(i);
                                if (testMe.type == OfflineItemModel.Type.DOWNLOAD_IN_PROGRESS) {
                                    downloadingItems.add(testMe);
                                }
                                else {
                                    downloadedItems.add(testMe);
                                    downloadedDocs.add(testMe.item2);
                                }
                            }

                            // Rebuilds the same layout as loadData: pending rows first, then
                            // stored rows sorted in reverse natural order.
                            PairCollection<OfflineItemModel, DownloadedDocument> data =
                                    new PairCollection<OfflineItemModel, DownloadedDocument>(
                                            Lists.newArrayList(Iterables.concat(downloadingItems,
                                                    Ordering.natural().reverse().immutableSortedCopy(downloadedItems))),
                                            downloadedDocs);
                            applyLoadedData(data);
                            break;
                        default:
                            // Copies the new properties and progress into the Download already
                            // held by the row, then redraws instead of rebuilding the list.
                            item.item1.properties = updatedDownload.properties;
                            item.item1.progressState = updatedDownload.progressState;
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }
            }
        }
    };

    private final CancelDownloadCallback cancelDownloadCallback = new CancelDownloadCallback() {
        @Override
        public void onCancelDownload(Download download) {
            Log.d(TAG, "onCancelDownload: " + download);
            // Records the action under this fragment's event category before cancelling.
            sendEvent(R.string.ga_action_cancel_download);
            cancelDownload(download);
        }
    };


    private final RetryDownloadCallback retryDownloadCallback = new RetryDownloadCallback() {
        @Override
        public void onRetryDownload(Download download) {
            Log.d(TAG, "onRetryDownload: " + download);
            // Records the retry as an event, then restarts the download.
            sendEvent(R.string.ga_action_retry_download);
            retryDownload(download);
        }
    };

    private void retryDownload(Download download) {
        // Clears the failed or partial progress before handing the download back to
        // DownloadService.
        download.resetProgressState();
        DownloadService.downloadForOffline(getActivity(), downloadDao, download);
        adapter.notifyDataSetChanged();
    }

    private void cancelDownload(Download download) {
        // Records the cancellation first, so any reload from this point leaves the download out
        // through downloadsPredicate.
        cancelledDownloadDao.put(download);

        Intent intent = new Intent(DownloadService.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra("id", download.id);
        // sendBroadcastSync runs the matching local receivers before returning. The next line
        // reads a flag that a receiver may have set on this same Intent.
        getLocalBroadcastManager().sendBroadcastSync(intent);
        // When no receiver reports the cancel as handled (default false), the download's files are
        // removed here.
        if (!intent.getBooleanExtra(DownloadService.KEY_CANCEL_DOWNLOAD_HANDLED, false)) {
            DownloadService.removeDownloadFiles(getActivity(), download);
        }

        // Removes the row directly rather than reloading the whole list.
        adapter.removeItemForDownload(download);
    }

    /**
     * Used lazily by Iterables.filter in loadData; it queries cancelledDownloadDao once per
     * download.
     */
    private final Predicate<Download> downloadsPredicate = new Predicate<Download>() {
        @Override
        public boolean apply(Download input) {
            return input.progressState.status != DownloadService.ProgressState.Status.DONE &&
                    cancelledDownloadDao.get(input.id) == null;
        }
    };

    /**
     * Implemented by cancelDownloadCallback and handed to the adapter in createAdapter.
     */
    public interface CancelDownloadCallback {
        void onCancelDownload(Download download);
    }

    /**
     * Implemented by retryDownloadCallback and handed to the adapter along with the cancel
     * callback.
     */
    public interface RetryDownloadCallback {
        void onRetryDownload(Download download);
    }
}
