/*
 * Downloads document content from a content-management session into local files for offline use
 * and registers each finished file as a downloaded document. Callers store Download records and
 * start the service with them. Each record becomes a DownloadTask handed to a one-thread pool, so
 * downloads run one after another. A task moves through PREPARING, DOWNLOADING and FINISHING
 * states, persisting each state, updating its own notification and sending a local progress
 * broadcast. The shared tasks list drives the foreground notification's count and stops the
 * service once it is empty. A local cancel broadcast marks a matching task cancelled, and its
 * files and records are then removed.
 */
package com.cymelia.docushare.android.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.CmisIOHelper;
import com.cymelia.docushare.android.helpers.HtmlHelper;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.NotificationUtil;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.helpers.progress.ProgressBufferedOutputStream;
import com.cymelia.docushare.android.helpers.progress.ProgressHelper;
import com.cymelia.docushare.android.helpers.progress.ProgressHelper.Listener;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.CancelledDownloadDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.cymelia.docushare.android.task.base.ResultTask;
import com.cymelia.docushare.android.task.model.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;

/**
 * Keeps one DAO-backed record per download so that a system restart with no intent can rebuild the
 * queue from stored states.
 */
public class DownloadService extends BaseService {

    /**
     * Size of each read in the copy loop, 65536 bytes, so a large document is streamed in chunks
     * rather than held whole.
     */
    private static final int BUF_SIZE = 64 * 1024/* 64KB */;

    /**
     * Intent extra holding an ArrayList of Download records; onStartCommand casts it straight to
     * ArrayList<Download>, so callers must put exactly that type.
     */
    public static final String KEY_DOWNLOADS = "downloads";
    /**
     * Extra in each progress broadcast carrying the current Download, including its progressState.
     */
    public static final String KEY_DOWNLOAD = "download";
    /**
     * Extra added only to the success broadcast, carrying the DownloadedDocument just registered.
     */
    public static final String KEY_DOWNLOADED_DOCUMENT = "downloaded_document";

    /**
     * Local broadcast whose int "id" extra names the download to cancel; an id with no live task
     * is ignored.
     */
    public static final String ACTION_CANCEL_DOWNLOAD = DownloadService.class.getName() + ".cancel";
    public static final String ACTION_DOWNLOAD_PROGRESS = DownloadService.class.getName() + ".download_progress";
    /**
     * Set to true on the cancel intent when a live task with that id was found and cancelled.
     */
    public static final String KEY_CANCEL_DOWNLOAD_HANDLED = DownloadService.class.getName() + ".cancel_request_handled";

    private NotificationManager notificationManager;

    private DownloadDao downloadsDao;
    private CancelledDownloadDao cancelledDownloadsDao;
    private DownloadedDocumentsDao downloadedDocumentsDao;
    /**
     * Shared builder for the foreground notification; its content text is rewritten with the
     * current task count on every update.
     */
    private Builder foregroundNotificationBuilder;
    /**
     * Set the first time startForegroundIfRequired runs; it guards both the foreground update and
     * the stop.
     */
    private boolean startedForeground;
    private NormalFileSizeFunction fileSizeFunction;

    /**
     * Tasks that passed onPreExecute and have not yet gone through handleTaskFinish; its size is
     * the count shown in the foreground notification.
     */
    private final ArrayList<DownloadTask> tasks = new ArrayList<DownloadService.DownloadTask>();
    /**
     * Only one thread, so each task's body runs after the previous one has finished.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    // ==========================
    // base

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        downloadsDao = new DownloadDao(this);
        cancelledDownloadsDao = new CancelledDownloadDao(this);
        downloadedDocumentsDao = new DownloadedDocumentsDao(this);

        // Registered before any task starts so that cancel requests can reach tasks from their
        // first callback.
        registerLocalReceiver(cancelDownloadReceiver, new IntentFilter(ACTION_CANCEL_DOWNLOAD));

        foregroundNotificationBuilder = new Builder(this).setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification_drawer_white);

        // setPriority exists only from Jelly Bean on, so older versions keep the builder's default
        // priority.
        if (AndroidVersions.isAtLeastJellyBean()) {
            foregroundNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        fileSizeFunction = new NormalFileSizeFunction(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent means the system restarted the sticky service, so the queue is rebuilt
        // from the DAO instead.
        if (intent != null) {
            // The extra must be present, since startDownloadTask loops over the list directly.
            startDownloadTask((ArrayList<Download>) intent.getSerializableExtra(KEY_DOWNLOADS));
        }
        else {
            // intent is not specified -> service was restarted by the system -> restore state from stored downloads

            List<Download> succeededOrFailed = new ArrayList<Download>();
            // Cancelled downloads go into both lists: their records are deleted with the finished
            // ones, and only they also lose their files.
            List<Download> cancelled = new ArrayList<Download>();

            List<Download> downloads = downloadsDao.asList();

            ArrayList<Download> toStart = Lists.newArrayList();

            for (Download download : downloads) {
                // A cancel mark wins over any stored status, and the mark itself is consumed here.
                if (cancelledDownloadsDao.get(download.id) != null) {
                    // download marked for removal
                    cancelledDownloadsDao.del(download.id);

                    succeededOrFailed.add(download);
                    cancelled.add(download);
                    continue;
                }

                switch (download.progressState.status) {
                // Pending downloads were never started, so they are simply queued again.
                case PENDING:
                    toStart.add(download);
                    break;

                // Interrupted downloads start over from zero, those stopped while finishing too,
                // as they were not yet registered. The output file is opened with append false, so
                // any partial file is truncated.
                case PREPARING:
                case DOWNLOADING:
                case FINISHING:
                    toStart.add(download);
                    break;

                case DONE:
                case FAILED:
                    succeededOrFailed.add(download);
                    break;
                }
            }

            // DONE and FAILED records are dropped on restart, so a failure stays listed only until
            // the service restarts.
            for (Download d : succeededOrFailed) {
                downloadsDao.del(d.id);
            }

            // Files are removed only for cancelled downloads; finished ones keep their registered
            // files.
            for (Download d : cancelled) {
                DownloadService.removeDownloadFiles(getApplicationContext(), d);
            }

            startDownloadTask(toStart);
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterLocalReceiver(cancelDownloadReceiver);
        // shutdown lets tasks already submitted finish but rejects any new submission.
        executor.shutdown();
    }

    // ==========================
    // internals

    private void startDownloadTask(List<Download> downloads) {

        for (Download download : downloads) {
            // The session is looked up per account; a null session does not stop the task from
            // being created, and produceResult then fails with a GENERIC error.
            Session session = super.getSession(download.accountId);
            new DownloadTask(download, session).executeOnExecutor(executor);
        }
    }

    /**
     * Start service foreground if this is not done yet. Do nothing otherwise.
     */
    private void startForegroundIfRequired() {
        // The flag makes repeated calls from each task's onPreExecute a no-op after the first.
        if (!startedForeground) {
            startedForeground = true;

            Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
            startForeground(NotificationId.DOWNLOAD_SERVICE_FOREGROUND.id, notification);
            // call with the same id to update notification
        }
    }

    private void updateForegroundNotification(int numberOfDownloads) {
        if (startedForeground) {
            // For numberOfDownloads 3 the plural resource is chosen by quantity 3 and formatted
            // with 3, then inserted into the downloading text.
            String countLabel = getResources().getQuantityString(R.plurals.documents_count, numberOfDownloads,
                    numberOfDownloads);
            foregroundNotificationBuilder.setContentText(getString(R.string.downloading_for_offline_notification,
                    countLabel));

            Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
            // Posting under the foreground id replaces the notification shown by startForeground
            // instead of adding another.
            notificationManager.notify(NotificationId.DOWNLOAD_SERVICE_FOREGROUND.id, notification);
            // call with the same id to update notification
        }
    }

    private void stopForegroundIfRequired() {
        // Stops only when no task is left; true also removes the foreground notification.
        if (startedForeground && tasks.isEmpty()) {
            stopForeground(true);
        }
    }

    // ==========================
    // public static initial methods:

    public static void downloadForOffline(Context context, DownloadDao downloadsDao, List<Document> documents,
            String accountId) {

        // Each document gets a fresh id from the DAO, used later as the notification id and the
        // cancel key.
        ArrayList<Download> downloads = Lists.newArrayListWithExpectedSize(documents.size());

        for (Document d : documents) {
            downloads.add(new Download(downloadsDao.assignId(), accountId, d.getId(), new Download.Properties(d)));
        }

        downloadForOffline(context, downloadsDao, downloads);
    }

    public static void downloadForOffline(Context context, DownloadDao downloadsDao, Document document,
            String accountId) {

        downloadForOffline(context, downloadsDao, Lists.newArrayList(document), accountId);
    }

    public static void downloadForOffline(Context context, DownloadDao downloadsDao, ArrayList<Download> downloads) {

        // Records are stored before the service starts, so a restart can find them even if the
        // intent is lost.
        downloadsDao.put(downloads);
        Intent i = new Intent(context, DownloadService.class);
        i.putExtra(KEY_DOWNLOADS, downloads);
        context.startService(i);
    }

    public static void downloadForOffline(Context context, DownloadDao downloadsDao, Download download) {

        downloadForOffline(context, downloadsDao, Lists.newArrayList(download));
    }

    /**
     * Deletes the content file and its preview; a file that does not exist is skipped.
     */
    public static void removeDownloadFiles(Context context, Download download) {
        removeDownloadFile(context, download);
        removeDownloadFilePreview(context, download);
    }

    private static void removeDownloadFile(Context context, Download download) {
        File file = generateDowloadFile(context, download);

        if (file.exists()) {
            file.delete();
        }
    }

    private static void removeDownloadFilePreview(Context context, Download download) {
        File previewFile = generateDowloadPreviewFile(context, download);

        if (previewFile.exists()) {
            previewFile.delete();
        }
    }

    private static File generateDowloadFile(Context context, Download download) {
        return DownloadedDocumentProvider.HELPER.getDocument(context, download.getLocalFileName());
    }

    private static File generateDowloadPreviewFile(Context context, Download download) {
        // The preview lives next to the content file under the same local name with a "preview_"
        // prefix.
        return DownloadedDocumentProvider.HELPER.getDocument(context, "preview_"
                + download.getLocalFileName());
    }

    // ==========================
    // DOWNLOAD TASK

    private class DownloadTask extends ResultTask<Download, ProgressStateWrapper, String> {

        /**
         * Per-download notification, marked ongoing and posted under download.id.
         */
        private final Notification.Builder notificationBuilder;
        public final Download download;
        private final String tag = DownloadTask.class.getSimpleName();

        private final Session session;

        public DownloadTask(Download download, Session session) {

            this.download = download;

            notificationBuilder = new Builder(DownloadService.this).setSmallIcon(R.drawable.ic_download_notification)
                    .setOngoing(true);

            this.session = session;
        }

        @Override
        protected void onPreExecute() {
            Log.d(tag, "onPreExecute: " + download.documentId);

            // Registered before the foreground update so the count includes this task.
            tasks.add(this);
            startForegroundIfRequired();
            updateForegroundNotification(tasks.size());

            // Pending downloads keep their state so the notification does not jump to 0 percent
            // before work starts; any other state, including one left over from a restart, is
            // reset and broadcast.
            ProgressState ps = download.progressState;
            // notification: pending doc should not be moved to 0/100% status
            if (ps == null || ps.status != ProgressState.Status.PENDING) {
                download.resetProgressState();
                sendProgressBroadcast();
            }
        }

        @Override
        protected Result<String> produceResult(Download... downloads) throws Exception {
            Log.d(tag, "doInBackground: " + download.documentId);

            // Checked first, before any state is published, so a missing session fails without
            // showing PREPARING.
            if (session == null) {
                throw new DocuShareException(ErrorType.GENERIC, new IllegalArgumentException("session is null"));
            }

            // notify document preparation

            publishProgress(new ProgressStateWrapper(new ProgressState(100, 0, true, ProgressState.Status.PREPARING,
                    null), null));

            // download into file

            final File downloadFile = generateDowloadFile(getApplicationContext(), download);
            // Cancellation is polled between each step because the task is cancelled without
            // interruption.
            if (isCancelled()) {
                throw new CancellationException();
            }

            // Network is checked again before each remote step so that a lost connection is
            // reported as NO_NETWORK rather than as a session error.
            if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
                throw new DocuShareException(ErrorType.NO_NETWORK);
            }

            Log.d(tag, "doInBackground: " + download.documentId + " - getting document..");

            Document document;
            try {
                // A non-document object or any remote failure lands in the catch and is converted
                // to a DocuShareException.
                document = (Document) session.getObject(download.documentId);
            } catch (Exception e) {
                Log.e(tag, "doInBackground: " + download.documentId + ", failed to get document");

                throw ErrorHelper.convertSimpleSessionActionError(e);
            }

            if (isCancelled()) {
                throw new CancellationException();
            }

            final long dataLength = document.getContentStreamLength();
            // Free space is checked against the declared content length before any byte is
            // written.
            if (ErrorHelper.isNoFreeFileSpace(dataLength)) {
                throw new DocuShareException(ErrorType.NO_FREE_FILE_SPACE, null);
            }

            Listener progressListener = new Listener() {

                @Override
                public void onProgressCheckPoint(int progressPercent, long dataProgress) {
                    // Logs once the reported byte count reaches the declared length, marking the
                    // end of content loading.
                    if (dataLength == dataProgress) {
                        Log.d(tag, "doInBackground: " + download.documentId + " - done content loading..");
                    }

                    ProgressState.DataProgress dp = new ProgressState.DataProgress(dataLength, dataProgress);

                    publishProgress(new ProgressStateWrapper(new ProgressState(100, progressPercent, false,
                            ProgressState.Status.DOWNLOADING, dp), null));
                }
            };

            // Turns bytes written into percent checkpoints for the listener above.
            final ProgressHelper progressHelper = new ProgressHelper(1, dataLength, progressListener);

            if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
                throw new DocuShareException(ErrorType.NO_NETWORK);
            }

            final OutputStream output;

            try {
                // Append false truncates any partial file from an earlier attempt. Each write
                // reports progress here, and a cancelled task throws out of the write to end the
                // copy.
                output = new ProgressBufferedOutputStream(new FileOutputStream(downloadFile, false)) {

                    @Override
                    protected void onProgress(int progress) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }

                        progressHelper.processAdvance(progress);
                    }
                };
            } catch (FileNotFoundException e) {
                Log.e(tag, "doInBackground: downloadFile not found = " + downloadFile.getAbsolutePath());
                throw new DocuShareException(ErrorType.FILE_NOT_FOUND, e);
            }

            // Properties are refreshed from the fetched document and passed with the first
            // DOWNLOADING state, which onProgressUpdate copies into the download.
            final Download.Properties documentProperties = new Download.Properties(document, dataLength);
            publishProgress(new ProgressStateWrapper(new ProgressState(100, 0, true,
                    ProgressState.Status.DOWNLOADING, new ProgressState.DataProgress(dataLength, 0)), documentProperties));

            ContentStream cs;
            try {
                cs = document.getContentStream();
            } catch (Exception e) {
                // The output file is already open at this point, so each early exit closes it
                // before throwing.
                IOHelper.safelyClose(output);
                Log.e(tag, "doInBackground: " + download.documentId + ", failed to create ContentStream");

                throw ErrorHelper.convertSimpleSessionActionError(e);
            }

            if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
                IOHelper.safelyClose(output);
                throw new DocuShareException(ErrorType.NO_NETWORK);
            }

            InputStream input;
            try {
                input = cs.getStream();
            } catch (Exception e) {
                IOHelper.safelyClose(output);
                throw ErrorHelper.convertSimpleSessionActionError(e);
            }
            try {

                byte[] buf = new byte[BUF_SIZE];
                int c;
                // The loop ends on cancellation or when read returns 0 or -1, the end of stream.
                while (!isCancelled() && (c = input.read(buf)) > 0) {
                    output.write(buf, 0, c);
                }

                output.flush();
            } catch (IOException e) {
                // An IOException while writing may come from a full disk, so it is checked against
                // the expected length.
                throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, dataLength);
            } catch (Exception e) {
                throw ErrorHelper.convertSimpleSessionActionError(e);
            } finally {
                // A cancelled read first tries a reflective close of the stream, falling back to
                // an asynchronous close; otherwise the stream is closed directly.
                if (isCancelled()) {

                    boolean closed = CmisIOHelper.closeInputStreamViaReflection(input);
                    if (!closed) {
                        IOHelper.safelyCloseAsync(input);
                    }
                }
                else {
                    IOHelper.safelyClose(input);
                }

                // The output stream is closed on every path, success, error or cancellation.
                IOHelper.safelyClose(output);
            }

            // notify downloaded, run prepare for preview
            final Download.Properties documentPropertiesUpdated = new Download.Properties(document, downloadFile
                    .length());
            publishProgress(new ProgressStateWrapper(new ProgressState(100, 0, true,
                    ProgressState.Status.FINISHING, new ProgressState.DataProgress(dataLength, dataLength)), documentPropertiesUpdated));

            if (isCancelled()) {
                throw new CancellationException();
            }

            // Any stale preview is deleted first, so handleTaskFinish only finds a preview built
            // by this run.
            File downloadFilePreview = generateDowloadPreviewFile(getApplicationContext(), download);
            if (downloadFilePreview.exists()) {
                downloadFilePreview.delete();
            }

            // Unsupported types get no preview file, which leaves the stored preview path null.
            if (!MimeTypeHelper.isSupportedForInAppPreview(document.getContentStreamMimeType())) {
                // there is no available preview for this file
            }
            else if (MimeTypeHelper.isHtml(document.getContentStreamMimeType())) {
                // copy as is
                try {
                    Files.copy(downloadFile, downloadFilePreview);
                } catch (IOException e) {
                    // A write failure after cancellation is reported as a cancellation rather than
                    // as a space or IO error.
                    if (isCancelled()) {
                        throw new CancellationException();
                    }

                    throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, dataLength);
                }
            }
            else {
                // create preview
                try {
                    createPreviewContent(downloadFile, downloadFilePreview, document.getContentStreamMimeType());
                } catch (IOException e) {
                    if (isCancelled()) {
                        throw new CancellationException();
                    }

                    throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, dataLength);
                } catch (Throwable e) {
                    throw ErrorHelper.convertSimpleSessionActionError(e);
                }
            }

            // The document id is the success value; handleTaskFinish only checks the success flag.
            return Result.success(document.getId());
        }

        @Override
        protected void onProgressUpdate(ProgressStateWrapper... wrappers) {
            // Updates that arrive after cancel are dropped so they cannot overwrite the record the
            // cancel path deletes.
            if (isCancelled()) {
                return;
            }

            ProgressState currentState = wrappers[0].progressState; 
            Download.Properties properties = wrappers[0].properties;

            download.progressState = currentState;
            // Only some updates carry properties; a null keeps the ones already on the download.
            if (properties != null) {
                // properties are available on the second stage, so update them
                download.properties = properties;
            }

            // Every state is persisted so a restart sees the last status reached.
            downloadsDao.put(download);
            notificationManager.notify(download.id, getNotification());

            sendProgressBroadcast();
        }

        @Override
        protected void onCancelled(Result<String> result) {
            Log.d(tag, "onCancelled: " + download.documentId);

            super.onCancelled(result);
            // Both the cancel and the normal completion path end in handleTaskFinish, which guards
            // against running twice.
            handleTaskFinish(result);
        }

        @Override
        protected void onPostExecute(Result<String> result) {
            Log.d(tag, "onPostExecute: " + download.documentId);

            handleTaskFinish(result);
        }

        private void createPreviewContent(File downloadFile, File downloadFilePreview, String mimeType)
                throws IOException, DocuShareException {

            // Images become an HTML page pointing at the file's URI, and text types become HTML
            // built from the file read as UTF-8; any other type is an error here.
            if (MimeTypeHelper.isSupportedImage(mimeType)) {
                String source = Uri.fromFile(downloadFile).toString();
                String previewHtml = HtmlHelper.getHtmlForImage(source);

                savePreviewHtml(downloadFilePreview, previewHtml);
            }
            else if (MimeTypeHelper.isSupportedText(mimeType)) {
                byte[] data = IOHelper.read(downloadFile);

                String text = new String(data, "UTF-8");
                String previewHtml = HtmlHelper.getHtmlForText(text);

                savePreviewHtml(downloadFilePreview, previewHtml);
            }
            else {
                throw new DocuShareException(ErrorType.GENERIC, new RuntimeException("unexpected mimeType " + mimeType));
            }
        }

        private void savePreviewHtml(File downloadFilePreview, String previewHtml) throws IOException, DocuShareException {
            byte[] data = previewHtml.getBytes("UTF-8");

            try {
                IOHelper.save(downloadFilePreview, data);
            } catch (IOException e) {
                // After cancellation the raw IOException is rethrown, which the caller then turns
                // into a CancellationException.
                if (isCancelled()) {
                    throw e;
                }

                throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, data.length);
            }
        }

        private void sendProgressBroadcast() {
            sendProgressBroadcast(null);
        }

        private void sendProgressBroadcast(final DownloadedDocument progressDownloadDocument) {
            // Both extras are always set, and the whole Download is sent so listeners get its
            // status and properties.
            Intent i = new Intent(ACTION_DOWNLOAD_PROGRESS).putExtra("id", download.id)
                    .putExtra(KEY_DOWNLOAD, download);

            if (progressDownloadDocument != null) {
                i.putExtra(KEY_DOWNLOADED_DOCUMENT, progressDownloadDocument);
            }

            // Sent synchronously, so receivers run before this call returns.
            sendLocalBroadcastSync(i);
        }

        private void handleTaskFinish(Result<String> result) {
            // remove returns false when this task was already handled, so the second callback does
            // nothing.
            if (!tasks.remove(this)) {
                return; // exit task finish handling if it is already processed early
            }

            notificationManager.cancel(download.id);

            // A cancelled download leaves no trace: record, cancel mark and files are all deleted,
            // and no toast is shown.
            if (isCancelled()) {
                downloadsDao.del(download.id);
                cancelledDownloadsDao.del(download.id);
                removeDownloadFiles(getApplicationContext(), download);
            }
            else {
                ProgressState.Status progressStatus;

                if (result.success) {
                    progressStatus = ProgressState.Status.DONE;
                }
                else {
                    progressStatus = ProgressState.Status.FAILED;

                    Log.e(tag, "handleTaskFinish: " + download.documentId + ", failed", result.error);

                    // Non-DocuShare errors are wrapped as GENERIC so the CMIS cause check below
                    // works on one type.
                    DocuShareException e = (result.error instanceof DocuShareException)
                            ? (DocuShareException) result.error
                            : new DocuShareException(ErrorType.GENERIC, result.error);

                    Throwable cause = e.getCause();
                    // CMIS failures log their code, name and server content for diagnosis.
                    if (cause instanceof CmisBaseException) {
                        CmisBaseException cbe = (CmisBaseException) cause;
                        Log.d(tag, "handleTaskFinish: code " + cbe.getCode() + ", ExceptionName: " + cbe.getExceptionName()
                                + ", ErrorContent = " + cbe.getErrorContent());
                    }

                }

                // The final state is indeterminate with no byte counts, so a listener sees only
                // DONE or FAILED.
                download.progressState = new ProgressState(100, 0, true, progressStatus, null);
                Download.Properties p = download.properties;

                int toastResId;

                if (result.success) {
                    String downloadPreviewPath = null;
                    File previewFile = generateDowloadPreviewFile(getApplicationContext(), download);
                    if (previewFile.exists()) {
                        downloadPreviewPath = previewFile.getAbsolutePath();
                    }

                    // The local file name serves as the first two fields; the time is when the
                    // download finished, and the size is the one measured from the file.
                    DownloadedDocument downloadedDocument = new DownloadedDocument(download.localFilename,
                            download.localFilename, p.documentName, p.mimeType, System.currentTimeMillis(), p.documentSize, p.documentFilename,
                            downloadPreviewPath);
                    downloadedDocumentsDao.put(downloadedDocument);
                    // On success the Download record is removed, and the registered document takes
                    // its place.
                    downloadsDao.del(download);

                    sendProgressBroadcast(downloadedDocument);

                    toastResId = R.string.download_for_offline_success_toast;
                }
                else {
                    // On failure the record is kept with FAILED status, while the partial content
                    // and preview are deleted.
                    downloadsDao.put(download);
                    sendProgressBroadcast();

                    removeDownloadFiles(getApplicationContext(), download);

                    // Only a NO_FREE_FILE_SPACE DocuShareException gets the no-space message;
                    // every other failure gets the generic one.
                    if (result.error instanceof DocuShareException
                            && ((DocuShareException) result.error).errorType == ErrorType.NO_FREE_FILE_SPACE) {
                        toastResId = R.string.download_for_offline_failure_toast_no_space;
                    }
                    else {
                        toastResId = R.string.download_for_offline_failure_toast;
                    }
                }

                toast(getString(toastResId, p.documentName));
            }

            // Runs after removal, so the count no longer includes this task.
            updateForegroundNotification(tasks.size());

            // The last task to finish stops the foreground state and the service.
            if (tasks.isEmpty()) {
                stopForegroundIfRequired();
                stopSelf();
            }
        }

        private Notification getNotification() {
            notificationBuilder.setContentTitle(download.properties.documentName);

            ProgressState ps = download.progressState;

            String contentText;

            ProgressState.Status status = ps.status;
            // Every DOWNLOADING state published in this file carries a DataProgress, so the
            // bytes-done over bytes-total text can be built from it.
            if (status == ProgressState.Status.DOWNLOADING) {
                ProgressState.DataProgress dataProgress = ps.dataProgress;

                contentText = fileSizeFunction.apply(dataProgress.progress) + " / "
                        + fileSizeFunction.apply(dataProgress.max);
            }
            else {
                contentText = getString(status.resId);
            }

            notificationBuilder.setContentText(contentText);
            // Every state built in this file uses 100 as its maximum, so percentProgress reads
            // directly as a percentage.
            notificationBuilder.setProgress(ps.percentMax, ps.percentProgress, ps.indeterminate);

            return NotificationUtil.buildNotification(notificationBuilder);
        }

    }

    /**
     * Carries one progress update; a null properties value means the download's properties stay
     * unchanged.
     */
    static class ProgressStateWrapper {

        public final ProgressState progressState;
        public final Download.Properties properties; // could be null

        ProgressStateWrapper(ProgressState progressState, Download.Properties properties) {
            this.progressState = progressState;
            this.properties = properties;
        }

    }

    /**
     * A pojo to store progress.
     */
    public static class ProgressState implements Serializable {

        /**
         * ProgressState is stored on the Download, which travels in intent extras and the DAO, so
         * it must serialize.
         */
        private static final long serialVersionUID = -3186761445613151682L;

        public final int percentMax;
        public final int percentProgress;
        public final boolean indeterminate;
        public final Status status;
        public final DataProgress dataProgress;

        public ProgressState(int percentMax, int percentProgress, boolean indeterminateProgress, Status status,
                DataProgress dataProgress) {
            this.percentMax = percentMax;
            this.percentProgress = percentProgress;
            this.indeterminate = indeterminateProgress;
            this.status = status;
            this.dataProgress = dataProgress;
        }

        @Override
        public String toString() {
            return "ProgressState ["
                    + "percentMax=" + percentMax + ", percentProgress=" + percentProgress + ", indeterminate="
                    + indeterminate + ", status=" + status + ", dataProgress=" + dataProgress
                    + "]";
        }

        /**
         * Byte counts for the DOWNLOADING state, the declared content length and the bytes written
         * so far.
         */
        public static class DataProgress implements Serializable {

            private static final long serialVersionUID = 4147780191481281849L;

            public final long max;
            public final long progress;

            public DataProgress(long max, long progress) {
                this.max = max;
                this.progress = progress;
            }

            @Override
            public String toString() {
                return "DataProgress ["
                        + "max=" + max
                        + ", progress=" + progress
                        + "]";
            }

        }

        /**
         * Each status names the string shown in the notification for any state other than
         * DOWNLOADING.
         */
        public enum Status {
            PENDING(R.string.download_for_offline_status_pending),
            PREPARING(R.string.download_for_offline_status_preparing),
            DOWNLOADING(R.string.download_for_offline_status_downloading),
            FINISHING(R.string.download_for_offline_status_finishing),
            DONE(R.string.download_for_offline_status_done),
            FAILED(R.string.download_for_offline_status_failed),
            ;

            public final int resId;

            Status(int resId) {
                this.resId = resId;
            }

        }

    }

    private BroadcastReceiver cancelDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id reads as 0, which only matches a download whose id is 0.
            int downloadId = intent.getIntExtra("id", 0);
            log("onReceive: downloadId = " + downloadId);

            for (DownloadTask task : tasks) {
                if (task.download.id == downloadId) {
                    log("onReceive: going to cancel download for " + task.download.documentId);
                    // cancel(false) does not interrupt the thread; the copy loop and step checks
                    // poll isCancelled instead.
                    task.cancel(false);
                    notificationManager.cancel(downloadId);

                    // The task stays in the list until handleTaskFinish, so the count is lowered
                    // by one ahead of time.
                    updateForegroundNotification(tasks.size() - 1); // since there is cancel request
                    intent.putExtra(KEY_CANCEL_DOWNLOAD_HANDLED, true);

                    break;
                }
            }
        }

    };

}
