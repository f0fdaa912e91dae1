/*
 * Runs queued document uploads to a CMIS repository as an Android service. Each request becomes an
 * UploadTask run one at a time on a single-thread executor: the task copies or downscales the
 * source content into a private upload directory, works out a MIME type, streams the copy to the
 * server with createDocument, and then fetches the created object. Progress flows from the
 * background thread through publishProgress to the main thread, where it is saved through the
 * upload DAO, shown in a per-upload notification and sent as a local broadcast. The shared tasks
 * list tracks live tasks; the service runs in the foreground while that list is non-empty and
 * stops itself once it empties. Cancel requests arrive as a local broadcast and take effect at
 * checkpoints in the background work.
 */
package com.cymelia.docushare.android.service;

import static com.google.common.collect.Lists.newArrayListWithExpectedSize;
import static com.cymelia.docushare.android.helpers.IOHelper.safelyClose;
import static com.cymelia.docushare.android.helpers.NotificationUtil.buildNotification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.ImageHelper;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.helpers.progress.ProgressBufferedInputStream;
import com.cymelia.docushare.android.helpers.progress.ProgressHelper;
import com.cymelia.docushare.android.helpers.progress.ProgressHelper.Listener;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.service.UploadService.ProgressState.DataProgress;
import com.cymelia.docushare.android.task.base.ResultTask;
import com.cymelia.docushare.android.task.model.Result;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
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

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.ObjectIdImpl;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

@SuppressWarnings("serial")
public class UploadService extends BaseService {

    /**
     * Immutable snapshot of one upload's progress, serializable so it can travel as an intent
     * extra and be stored on the upload record. percentMax, percentProgress and indeterminate are
     * passed unchanged to Notification.Builder.setProgress.
     */
    public static class ProgressState implements Serializable {

        private static final long serialVersionUID = -3186761445613151682L;

        /**
         * Stages of one upload. resId is the notification text for every stage except UPLOADING,
         * which shows byte counts instead; after a service restart only PENDING, PREPARING and
         * UPLOADING uploads are resumed.
         */
        public enum Status {
            PENDING(R.string.upload_status_pending),
            PREPARING(R.string.upload_status_preparing),
            UPLOADING(R.string.upload_status_uploading),
            FINISHING(R.string.upload_status_finishing),
            DONE(R.string.upload_status_done),
            FAILED(R.string.upload_status_failed);
            public final int resId;

            private Status(int resId) {
                this.resId = resId;
            }

        }

        /**
         * Byte counts for the transfer: max is the length of the private copy and progress the
         * bytes read from it so far. Only UPLOADING and FINISHING states carry one; the others
         * pass null.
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
                return "DataProgress [max=" + max
                    + ", progress=" + progress
                    + "]";
            }

        }

        /**
         * percentMax is 100 everywhere in this class; when indeterminate is true the progress bar
         * ignores percentProgress, which is then left at 0.
         */
        public final int percentMax;
        public final int percentProgress;
        public final boolean indeterminate;
        public final Status status;
        public final DataProgress dataProgress;

        public ProgressState(
                int percentMax, int percentProgress, boolean indeterminate, Status status,
                DataProgress dataProgress) {
            this.percentMax = percentMax;
            this.percentProgress = percentProgress;
            this.indeterminate = indeterminate;
            this.status = status;
            this.dataProgress = dataProgress;
        }

        @Override
        public String toString() {
            return "ProgressState [percentMax=" + percentMax
                + ", percentProgress=" + percentProgress
                + ", indeterminate=" + indeterminate
                + ", status=" + status
                + ", dataProgress=" + dataProgress
                + "]";
        }

    }

    /**
     * KEY_NEW_DOCUMENT_UPLOADS carries the ArrayList of uploads to onStartCommand;
     * KEY_PROGRESS_STATE and KEY_DOCUMENT are extras of progress broadcasts, which also hold the
     * upload id under "id".
     */
    public static final String KEY_NEW_DOCUMENT_UPLOADS = "new_document_uploads";
    public static final String KEY_PROGRESS_STATE = "progress_state";
    public static final String KEY_DOCUMENT = "document";

    /**
     * Action of the local broadcast the cancel receiver listens for; the sender puts the upload id
     * under "id".
     */
    public static final String ACTION_CANCEL_UPLOAD = UploadService.class.getName() + ".cancel";
    public static final String ACTION_UPLOAD_PROGRESS =
        UploadService.class.getName() + ".upload_progress";

    /**
     * Set to true on the received cancel intent itself when a live task matched its id; left unset
     * when nothing matched.
     */
    public static final String KEY_CANCEL_UPLOAD_HANDLED =
        UploadService.class.getName() + ".cancel_request_handled";

    /**
     * One upload. onPreExecute registers it in tasks, produceResult does the copy and transfer on
     * the executor thread, and both onPostExecute and onCancelled end in handleTaskFinish, which
     * reads the Result's success flag, data and error.
     */
    private class UploadTask extends ResultTask<Void, ProgressState, CmisObject> {

        /**
         * JPEG quality, on the 0 to 100 scale of Bitmap.compress, used for downscaled images.
         */
        private static final int RESIZED_JPEG_QUALITY = 85;
        private final String tag = UploadTask.class.getSimpleName();
        public final NewDocumentUpload upload;
        /**
         * Kept for the task's lifetime so each progress update only changes text and bar; the
         * per-upload notification is posted under upload.id.
         */
        private final Builder notificationBuilder;
        private final Session session;

        /**
         * The session may be null here; produceResult throws at its start in that case, so the
         * failure reaches handleTaskFinish like any other error.
         */
        public UploadTask(NewDocumentUpload upload, Session session) {
            this.upload = upload;
            this.notificationBuilder = new Builder(UploadService.this)
                .setContentTitle(upload.documentName)
                .setSmallIcon(R.drawable.ic_upload_notification)
                .setOngoing(true);
            this.session = session;
        }

        /**
         * Adding to tasks here, before any background work, lets the cancel receiver find a task
         * that is still queued and makes the foreground count include it. The foreground
         * notification is started only by the first task.
         */
        @Override
        protected void onPreExecute() {
            Log.d(tag, "onPreExecute: " + upload.documentName);
            tasks.add(this);
            startForegroundIfRequired();
            updateForegroundNotification(tasks.size());
            ProgressState progressState = new ProgressState(
                100, 0, true, ProgressState.Status.PENDING, null);
            sendProgressBroadcast(progressState);
        }

        /**
         * Each isCancelled check turns a cancel request into a CancellationException. The
         * persisted fileCopied flag lets a resumed upload skip the copy step when its private copy
         * is still on disk, and the mime type is persisted too so detection is not repeated.
         */
        @Override
        protected Result<CmisObject> produceResult(Void... params)
                throws Exception {
            Log.d(tag, "doInBackground: " + upload.documentName);
            if (session == null) throw new IllegalArgumentException("session is null");
            publishProgress(new ProgressState(100, 0, true, ProgressState.Status.PREPARING, null));
            Uri uri = Uri.parse(upload.uri);
            File uploadFile = new File(uploadDir, upload.getUploadFileName());
            Pair<Long, String> lengthAndType = getLengthAndMimeType(uri);
            // -1 when the content provider reports no size; see getLengthAndMimeType.
            long sourceFileLength = lengthAndType.first;

            // delete the uploadFile if source data has changed
            if (uploadFile.exists() && sourceFileLength != uploadFile.length()) {
                uploadFile.delete();
            }

            if (isCancelled()) {
                throw new CancellationException();
            }

            // sanity check for our "fileCopied" flag
            if (upload.fileCopied && !uploadFile.exists()) {
                // Reset and persisted so the copy branch below runs again and the record matches
                // the disk.
                upload.fileCopied = false;
                uploadDao.put(upload);
            }

            if (!upload.fileCopied) {

                // Free space is checked against the source length before anything is written.
                if (ErrorHelper.isNoFreeFileSpace(sourceFileLength)) {
                    throw new DocuShareException(ErrorType.NO_FREE_FILE_SPACE, null);
                }

                // copy
                try {

                    // Values from 1 to 99 go to resizeImage, which accepts only 25 or 50 and
                    // throws IllegalArgumentException otherwise; that is not an IOException, so it
                    // passes the catch clauses below unchanged. 0 or 100 means a byte-for-byte
                    // copy.
                    if (upload.imageResizePercents > 0 && upload.imageResizePercents < 100) {
                        try {
                            resizeImage(uri, uploadFile, upload.imageResizePercents);
                        } catch (OutOfMemoryError e) {
                            // Turning the decode OutOfMemoryError into an IOException routes it
                            // through the IOException handling below.
                            throw new IOException("Failed to resize file", e);
                        }
                    } else {
                        copyFile(uri, uploadFile);
                    }

                } catch (CancellationException e) {
                    throw e;
                } catch (FileNotFoundException e) {
                    Log.e(tag, "doInBackground: file not found, uri = " + upload.uri);
                    throw e;
                } catch (IOException e) {
                    // An I/O error seen after a cancel request is reported as cancellation, not as
                    // a copy failure.
                    if (isCancelled()) {
                        throw new CancellationException();
                    }
                    Log.e(tag, "doInBackground: failed to copy file, uri = " + upload.uri, e);
                    // The error may come back as a NO_FREE_FILE_SPACE DocuShareException, judged
                    // against the source length.
                    throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, sourceFileLength);
                }

                // Flag and provider-reported type are persisted only after the copy finished, so
                // an interrupted copy is redone on the next attempt.
                upload.fileCopied = true;
                upload.mimeType = lengthAndType.second;
                uploadDao.put(upload);
            }

            Log.d(tag, "doInBackground: " + upload.documentName + " - file copied");

            if (isCancelled()) {
                throw new CancellationException();
            }

            // figure out mime type if needed
            if (TextUtils.isEmpty(upload.mimeType)) {
                Detector detector = TikaConfig.getDefaultConfig().getDetector();
                MediaType mediatype = null;
                InputStream in = null;
                try {
                    in = TikaInputStream.get(new FileInputStream(uploadFile));
                    Metadata metadata = new Metadata();
                    // The resource name lets the detector also use the file extension.
                    metadata.add(Metadata.RESOURCE_NAME_KEY, uploadFile.getName());
                    mediatype = detector.detect(in, metadata);
                    Log.d(tag, "doInBackground: " + upload.documentName
                        + " - got mimeType using Tika: " + mediatype);
                } catch (IOException e) {
                    Log.e(tag, "doInBackground: " + upload.documentName
                        + " - failed to use Tika for mime type detecetion: " + e);
                } finally {
                    IOHelper.safelyClose(in);
                }
                upload.mimeType = mediatype != null
                    ? mediatype.toString()
                    : MediaType.OCTET_STREAM.toString();
                uploadDao.put(upload);
            }

            if (isCancelled()) {
                throw new CancellationException();
            }

            // Network is checked only after all local work, just before the stream to the server
            // is opened.
            if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
                throw new DocuShareException(ErrorType.NO_NETWORK);
            }

            // Taken from the private copy, not the source, so for a downscaled image it is the
            // size of the new JPEG that is sent.
            final long dataLength = uploadFile.length();

            // ProgressHelper calls this at checkpoints. When progress equals dataLength every byte
            // has been read, but createDocument is still waiting for the server's reply.
            Listener listener = new Listener() {
                @Override
                public void onProgressCheckPoint(int percent, long progress) {
                    if (dataLength == progress) {
                        Log.d(tag, "doInBackground: " + upload.documentName
                            + " - done data transfer, waiting for server..");
                    }
                    DataProgress dataProgress = new DataProgress(dataLength, progress);
                    publishProgress(new ProgressState(100, percent, false, ProgressState.Status.UPLOADING,
                        dataProgress));
                }
            };

            // Turns the byte advances reported by the stream into checkpoint calls on the
            // listener.
            final ProgressHelper progressHelper = new ProgressHelper(1, dataLength, listener);
            InputStream in;

            try {
                in = new ProgressBufferedInputStream(new FileInputStream(uploadFile)) {
                    @Override
                    protected void onProgress(int progress) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }
                        progressHelper.processAdvance(progress);
                    }
                };
            } catch (FileNotFoundException e) {
                Log.e(tag, "doInBackground: uploadFile not found = " + uploadFile.getAbsolutePath());
                throw e;
            }

            // Shown as indeterminate with zero bytes until the first checkpoint arrives.
            publishProgress(new ProgressState(100, 0, true, ProgressState.Status.UPLOADING,
                new DataProgress(dataLength, 0)));

            ContentStream contentStream;
            try {
                String fileName = null;
                // In the create-media flow the file name comes from the upload's own CMIS
                // content-stream file-name property; otherwise the document name is used.
                if (upload.isCreateMediaFlow) {
                    fileName = String.valueOf(upload.getCMISProperty(
                        PropertyIds.CONTENT_STREAM_FILE_NAME));
                } else {
                    fileName = upload.documentName;
                }
                contentStream = session.getObjectFactory().createContentStream(fileName, dataLength,
                    upload.mimeType, in);
            } catch (Exception e) {
                Log.e(tag, "doInBackground: " + upload.documentName
                    + ", failed to create ContentStream for " + uploadFile.getAbsolutePath());
                // Closed here because the createDocument block, whose finally also closes it, is
                // never reached.
                safelyClose(in);
                throw e;
            }

            Log.d(tag, "doInBackground: " + upload.documentName + " - starting data transfer..");

            ObjectId documentId;
            try {
                // Creates the document as a major version in the folder given by folderId, with
                // the properties stored on the upload.
                documentId = session.createDocument(
                    upload.getCMISProperties(), new ObjectIdImpl(upload.folderId),
                    contentStream, VersioningState.MAJOR);
            } catch (Exception e) {
                Log.e(tag, "doInBackground: " + upload.documentName
                    + ", failed to create Document");
                throw e;
            } finally {
                // The stream is closed whether the server call succeeded or failed.
                IOHelper.safelyClose(in);
            }

            Log.d(tag, "doInBackground: " + upload.documentName
                + " - document created, id = " + documentId);

            // FINISHING with full byte counts while the created object is fetched back.
            publishProgress(new ProgressState(100, 0, true, ProgressState.Status.FINISHING,
                new DataProgress(dataLength, dataLength)));

            // The "*" filter asks for all properties, so the object returned and sent in the DONE
            // broadcast carries the full property set.
            OperationContext oc = new OperationContextImpl(session.getDefaultContext());
            oc.setFilterString("*");
            CmisObject object = null;
            try {
                object = session.getObject(documentId, oc);
            } catch (Exception e) {
                Log.e(tag, "doInBackground: " + upload.documentName
                        + ", failed to fetch Document from server");
                throw e;
            }

            return Result.success(object);
        }

        /**
         * Runs on the main thread; only the first value is used. Skipped once cancelled so the
         * per-upload notification the receiver already removed is not posted again and no stale
         * state is stored. The stored progressState is what a service restart uses to choose which
         * uploads to resume.
         */
        @Override
        protected void onProgressUpdate(ProgressState... values) {
            if (!isCancelled()) {
                final ProgressState progressState = values[0];
                upload.progressState = progressState;
                uploadDao.put(upload);
                notificationManager.notify(upload.id, getNotification(progressState));
                sendProgressBroadcast(progressState);
            }
        }

        /**
         * handleTaskFinish checks isCancelled first, so on this path the result itself is not
         * read.
         */
        @Override
        protected void onCancelled(Result<CmisObject> result) {
            Log.d(tag, "onCancelled: " + upload.documentName);
            super.onCancelled(result);
            handleTaskFinish(result);
        }

        @Override
        protected void onPostExecute(Result<CmisObject> result) {
            Log.d(tag, "onPostExecute: " + upload.documentName);
            handleTaskFinish(result);
        }

        /**
         * The source is decoded with inSampleSize 100 / percent, which BitmapFactory applies to
         * each side: 50 gives 2, so a 4000x3000 photo becomes 2000x1500, and 25 gives 4, or
         * 1000x750. The result is always written as JPEG, then EXIF tags from the source are
         * copied over. The class-wide lock keeps at most one such decode running at a time across
         * all instances of this service.
         */
        private void resizeImage(Uri uri, File uploadFile, int imageScalePercents)
                throws CancellationException,
                IOException {
            if (imageScalePercents != 50 && imageScalePercents != 25) {
                throw new IllegalArgumentException("only 25 or 50 imageScalePercents "
                    + "supported for resizing, actual: " + imageScalePercents);
            }

            synchronized (UploadService.class) {

                ParcelFileDescriptor pfd = null;
                Bitmap bitmap = null;
                OutputStream out = null;

                try {

                    pfd = getContentResolver().openFileDescriptor(uri, "r");

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 100 / imageScalePercents;
                    bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);

                    // The source descriptor is released before compressing; nulling it stops the
                    // finally block from closing it a second time.
                    safelyClose(pfd);
                    pfd = null;

                    if (isCancelled()) {
                        throw new CancellationException();
                    }

                    // false truncates any earlier copy instead of appending to it.
                    out = new FileOutputStream(uploadFile, false);
                    bitmap.compress(CompressFormat.JPEG, RESIZED_JPEG_QUALITY, out);

                    // preserve memory
                    bitmap.recycle();
                    bitmap = null;

                    safelyClose(out);
                    out = null;

                    if (isCancelled()) {
                        throw new CancellationException();
                    }

                    // copy image EXIF attributes
                    ExifInterface exif = ImageHelper.readExifData(uri);
                    // Skipped when no EXIF could be read from the source.
                    if (exif != null) {
                        ExifInterface exifInNewFile = ImageHelper
                            .readExifData(Uri.fromFile(uploadFile));
                        // Only tags listed in ImageHelper.EXIF_TAGS that have a value in the
                        // source are written, and saveAttributes rewrites the new JPEG once after
                        // all are set.
                        for (String attrName : ImageHelper.EXIF_TAGS) {
                            // don't save old width and height attributes
                            if (attrName == ExifInterface.TAG_IMAGE_WIDTH
                                || attrName == ExifInterface.TAG_IMAGE_LENGTH) {
                                continue;
                            }
                            String val = exif.getAttribute(attrName);
                            if (val != null) {
                                exifInNewFile.setAttribute(attrName, val);
                            }
                        }
                        exifInNewFile.saveAttributes();
                    }

                } finally {
                    // preserve memory
                    if (bitmap != null) {
                        // On the normal path bitmap and out were already released and nulled, so
                        // this only acts when an exception left them open.
                        bitmap.recycle();
                    }
                    safelyClose(out);
                    safelyClose(pfd);
                }
            }
        }

        /**
         * Streams the source through a BUF_SIZE buffer into the private copy, checking for a
         * cancel request before each read. On cancel it throws after the loop, leaving a partial
         * file that the caller does not mark as copied.
         */
        private void copyFile(Uri uri, File uploadFile)
                throws CancellationException,
                IOException {

            ParcelFileDescriptor pfd = null;
            InputStream in = null;
            OutputStream out = null;
            try {

                pfd = getContentResolver().openFileDescriptor(uri, "r");

                in = new BufferedInputStream(new FileInputStream(pfd.getFileDescriptor()));
                out = new FileOutputStream(uploadFile, false);

                int len;
                byte[] buf = new byte[BUF_SIZE];
                while (!isCancelled() && (len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                if (isCancelled()) {
                    throw new CancellationException();
                }

                out.flush();

            } finally {
                // All three are closed on every path; the FileInputStream is built on the
                // descriptor opened from pfd.
                safelyClose(pfd);
                safelyClose(in);
                safelyClose(out);
            }
        }

        /**
         * For file: URIs the length comes from File.length, which is 0 for a missing file, and no
         * type is found. For other schemes the provider is queried for its "_size" and "mime_type"
         * columns; length stays -1 when the cursor is null, empty or lacks the column, and the
         * resolver's getType is the fallback for an empty type.
         */
        private Pair<Long, String> getLengthAndMimeType(Uri uri) {
            long length = -1;
            String mimeType = null;

            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                length = file.length();
            } else {
                String[] projection = {
                    "_size", "mime_type"
                };
                Cursor c = getContentResolver().query(uri, projection, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            int index = c.getColumnIndex("_size");
                            if (index != -1) {
                                length = c.getLong(index);
                            }
                            index = c.getColumnIndex("mime_type");
                            if (index != -1) {
                                mimeType = c.getString(index);
                            }
                        }
                    } finally {
                        c.close();
                    }
                }

                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = getContentResolver().getType(uri);
                }

            }

            log("getLengthAndMimeType: length = " + length + ", mimeType = " + mimeType);
            return Pair.create(length, mimeType);
        }

        /**
         * Progress broadcast for this upload; document is null except in the DONE broadcast, where
         * it is the fetched CMIS object.
         */
        private void sendProgressBroadcast(ProgressState progressState, CmisObject document) {
            Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
            intent.putExtra("id", upload.id);
            intent.putExtra(KEY_PROGRESS_STATE, progressState);
            intent.putExtra(KEY_DOCUMENT, (Serializable)document);
            sendLocalBroadcastSync(intent);
        }

        private void sendProgressBroadcast(ProgressState progressState) {
            sendProgressBroadcast(progressState, null);
        }

        /**
         * tasks.remove makes this run its work at most once per task. Cancelled: the upload
         * record, its cancelled-upload row and the private copy are deleted, and for audio the
         * source file as well, with no toast. Success: the record and copy go and DONE is
         * broadcast with the document. Failure: the record is kept with a FAILED state and
         * failedOnce set. The service stops once no task remains.
         */
        private void handleTaskFinish(Result<CmisObject> result) {
            if (tasks.remove(this)) {
                notificationManager.cancel(upload.id);

                if (isCancelled()) {

                    uploadDao.del(upload.id);
                    cancelledUploadsDao.del(upload.id);
                    removeUploadFile(getApplicationContext(), upload);

                    if (upload.isAudio) {
                        removeSrcFile(upload);
                    }

                } else {

                    final ProgressState.Status status;
                    if (result.success) {
                        status = ProgressState.Status.DONE;
                    } else {
                        status = ProgressState.Status.FAILED;
                        Log.e(tag, "handleTaskFinish: " + upload.documentName + ", failed",
                            result.error);
                        if (result.error instanceof CmisBaseException) {
                            CmisBaseException cmisError = (CmisBaseException) result.error;
                            Log.d(tag, "handleTaskFinish: code "
                                + cmisError.getCode()
                                + ", ExceptionName: "
                                + cmisError.getExceptionName()
                                + ", ErrorContent = "
                                + cmisError.getErrorContent());
                        }
                    }

                    final ProgressState progressState = new ProgressState(
                        100, 0, true, status, null);

                    final int toastResId;

                    if (result.success) {

                        // The record is deleted before broadcasting, so it is gone by the time
                        // listeners get DONE.
                        uploadDao.del(upload.id);
                        sendProgressBroadcast(progressState, result.data);
                        removeUploadFile(getApplicationContext(), upload);
                        if (upload.isAudio) {
                            removeSrcFile(upload);
                        }
                        toastResId = R.string.upload_new_document_success_toast;

                    } else {

                        // Persisting FAILED keeps this upload out of the set resumed by a service
                        // restart.
                        upload.progressState = progressState;
                        upload.failedOnce = true;
                        uploadDao.put(upload);

                        sendProgressBroadcast(progressState);

                        // A finished copy is kept so a later retry can skip copying; a partial or
                        // absent one is deleted.
                        if (!upload.fileCopied) {
                            removeUploadFile(getApplicationContext(), upload);
                        }

                        // Only a DocuShareException of type NO_FREE_FILE_SPACE gets the
                        // out-of-space message; every other error gets the general one.
                        if (result.error instanceof DocuShareException
                            && ((DocuShareException) result.error).errorType
                                == ErrorType.NO_FREE_FILE_SPACE) {
                            toastResId = R.string.upload_new_document_failure_toast_no_space;
                        } else {
                            toastResId = R.string.upload_new_document_failure_toast;
                        }
                    }

                    toast(getString(toastResId, upload.documentName));

                }

                // Counted after removal, so it shows the uploads still left.
                updateForegroundNotification(tasks.size());

                if (tasks.isEmpty()) {
                    stopForegroundIfRequired();
                    stopSelf();
                }
            }
        }

        /**
         * While UPLOADING the text is "sent / total" formatted by fileSizeFunction; in every other
         * stage it is the status string. The shared builder is updated in place before each build.
         */
        private Notification getNotification(ProgressState progressState) {
            String contentText;
            if (progressState.status == ProgressState.Status.UPLOADING) {
                DataProgress p = progressState.dataProgress;
                contentText = fileSizeFunction.apply(p.progress) + " / " + fileSizeFunction.apply(p.max);
            } else {
                contentText = getString(progressState.status.resId);
            }
            notificationBuilder.setContentText(contentText);
            notificationBuilder.setProgress(
                progressState.percentMax, progressState.percentProgress, progressState.indeterminate);
            return buildNotification(notificationBuilder);
        }

    }

    /**
     * 64 KiB, i.e. 65536 bytes per read in copyFile.
     */
    private static final int BUF_SIZE = 64 * 1024;
    /**
     * Holds every task from onPreExecute until handleTaskFinish, queued ones included; read and
     * changed by the task callbacks and the cancel receiver.
     */
    private final ArrayList<UploadTask> tasks = new ArrayList<UploadTask>();
    /**
     * One thread, so uploads run one after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    private File uploadDir;
    private NewDocumentUploadDao uploadDao;
    private NotificationManager notificationManager;
    private NormalFileSizeFunction fileSizeFunction;
    private CancelledNewDocumentUploadDao cancelledUploadsDao;
    private Builder foregroundNotificationBuilder;
    /**
     * Set once startForeground has been called; it is never reset.
     */
    private boolean startedForeground;

    /**
     * Receives requests to cancel the upload.
     */
    private BroadcastReceiver cancelUploadReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to 0 when the intent has no id.
                int uploadId = intent.getIntExtra("id", 0);
                log("onReceive: uploadId = " + uploadId);
                for (UploadTask task : tasks) {
                    if (task.upload.id == uploadId) {
                        log("onReceive: going to cancel upload for " + task.upload.documentName);
                        // cancel(false) does not interrupt the thread; the background work notices
                        // at its isCancelled checks or in the stream's onProgress. The per-upload
                        // notification is removed right away since later progress updates are
                        // skipped.
                        task.cancel(false);
                        notificationManager.cancel(task.upload.id);
                        updateForegroundNotification(tasks.size() - 1); // don't count one to be
                        // cancelled in upcoming async task
                        intent.putExtra(KEY_CANCEL_UPLOAD_HANDLED, true);
                        break;
                    }
                }
            }
        };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        uploadDao = new NewDocumentUploadDao(this);
        cancelledUploadsDao = new CancelledNewDocumentUploadDao(this);
        registerLocalReceiver(cancelUploadReceiver, new IntentFilter(ACTION_CANCEL_UPLOAD));
        uploadDir = new File(getFilesDir(), getString(R.string.files_path_upload));
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }
        foregroundNotificationBuilder = new Builder(this)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_notification_drawer_white);
        if (AndroidVersions.isAtLeastJellyBean()) {
            foregroundNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        fileSizeFunction = new NormalFileSizeFunction(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            ArrayList<NewDocumentUpload> uploads =
                (ArrayList<NewDocumentUpload>) intent.getSerializableExtra(KEY_NEW_DOCUMENT_UPLOADS);
            startUploadTask(uploads);
        } else {
            // restart service flow
            List<NewDocumentUpload> uploads = uploadDao.asList();
            ArrayList<NewDocumentUpload> uploading = newArrayListWithExpectedSize(uploads.size());
            for (NewDocumentUpload upload : uploads) {
                // The cases fall through on purpose; any of the three statuses adds the upload.
                switch (upload.progressState.status) {
                    case PENDING:
                    case PREPARING:
                    case UPLOADING:
                        uploading.add(upload);
                }
            }
            startUploadTask(uploading);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver(cancelUploadReceiver);
        // shutdown lets already submitted tasks finish but accepts no new ones.
        executor.shutdown();
    }

    /**
     * Each upload gets its own task with the session for its account. If tasks is still empty
     * after submitting, as for an empty list, the service stops at once.
     */
    private void startUploadTask(List<NewDocumentUpload> uploads) {
        for (NewDocumentUpload upload : uploads) {
            new UploadTask(upload, getSession(upload.accountId))
                .executeOnExecutor(executor);
        }
        if (tasks.isEmpty()) {
            stopForegroundIfRequired();
            stopSelf();
        }
    }

    @SuppressWarnings("deprecation")
    private void startForegroundIfRequired() {
        if (!startedForeground) {
            startedForeground = true;
            Notification notification = buildNotification(foregroundNotificationBuilder);
            startForeground(NotificationId.UPLOAD_SERVICE_FOREGROUND.id, notification);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateForegroundNotification(int numberOfUploads) {
        if (startedForeground) {
            String countLabel = getResources().getQuantityString(
                R.plurals.documents_count, numberOfUploads, numberOfUploads);
            foregroundNotificationBuilder.setContentText(
                getString(R.string.uploading_documents_notification, countLabel));
            Notification notification = buildNotification(foregroundNotificationBuilder);
            notificationManager.notify(NotificationId.UPLOAD_SERVICE_FOREGROUND.id, notification);
        }
    }

    /**
     * Leaves the foreground and removes its notification only when no task remains.
     */
    private void stopForegroundIfRequired() {
        if (startedForeground) {
            if (tasks.isEmpty()) {
                stopForeground(true);
            }
        }
    }

    /**
     * Static so other components can delete an upload's private copy; the path is built the same
     * way as uploadDir in onCreate.
     */
    public static void removeUploadFile(Context context, NewDocumentUpload upload) {
        File uploadDir = new File(context.getFilesDir(), context.getString(R.string.files_path_upload));
        File uploadFile = new File(uploadDir, upload.getUploadFileName());
        if (uploadFile.exists()) {
            uploadFile.delete();
        }
    }

    public static void removeSrcFile(NewDocumentUpload upload) {
        // Deletes whatever file sits at the path of the upload's source URI; called for audio
        // uploads after success or cancel.
        File srcFile = new File(Uri.parse(upload.uri).getPath());
        if (srcFile.exists()) {
            srcFile.delete();
        }
    }

    public static void start(Context context, NewDocumentUpload newDocumentUpload) {
        // Wraps a single upload in a list and takes the list path.
        start(context, Lists.newArrayList(newDocumentUpload));
    }

    public static void start(Context context, ArrayList<NewDocumentUpload> newDocumentUploads) {
        // Delivers the uploads to onStartCommand, starting the service if it is not running.
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra(KEY_NEW_DOCUMENT_UPLOADS, newDocumentUploads);
        context.startService(intent);
    }

}
