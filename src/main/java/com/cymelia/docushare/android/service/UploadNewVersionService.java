/*
 * Uploads a new version of a document to a CMIS repository by checking in a document fetched by id
 * with the content of a local file. Each request arrives as a serialized NewVersionUpload in a
 * start intent; after a restart, the uploads persisted in the DAO are reloaded instead. Each
 * upload becomes an UploadNewVersionTask run on a single-thread executor. The task copies the
 * source URI into a private directory, resolves the MIME type, checks the content in while
 * reporting progress, and can cache the uploaded file. Progress is stored in the DAO, shown in a
 * per-upload notification and sent as a local broadcast, while a foreground notification counts
 * the tasks in the shared tasks list. Cancel requests arrive as a local broadcast carrying the
 * upload id, and the service stops itself once the tasks list is empty.
 */
package com.cymelia.docushare.android.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.FileCache;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.NotificationUtil;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.helpers.progress.ProgressBufferedInputStream;
import com.cymelia.docushare.android.helpers.progress.ProgressHelper;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewVersionUploadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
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

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class UploadNewVersionService extends BaseService {

	/**
	 * Size of the chunk that copyFile reads and writes per loop pass, 64 KiB; cancellation is
	 * checked once per chunk.
	 */
	private static final int BUF_SIZE = 64 * 1024;

	/**
	 * Intent extra holding the serialized NewVersionUpload that onStartCommand turns into a task.
	 */
	public static final String KEY_NEW_VERSION_UPLOAD = "new_version_upload";

	/**
	 * Local broadcast action sent on every accepted progress change and once at finish, with the
	 * upload id under "id" and the ProgressState under KEY_PROGRESS_STATE.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String ACTION_UPLOAD_PROGRESS = UploadNewVersionService.class.getName() + ".upload_progress";

    @SuppressWarnings("WeakerAccess")
    public static final String KEY_PROGRESS_STATE = "progress_state";

	/**
	 * Action handled by cancelUploadReceiver; the sender puts the upload id under "id".
	 */
	public static final String ACTION_CANCEL_UPLOAD = UploadNewVersionService.class.getName() + ".cancel";

	/**
	 * Subdirectory of the app files dir holding the local copies, one per upload, named by
	 * getUploadFileName.
	 */
	public static final String UPLOAD_NEW_VERSION_DIR_NAME = "upload_new_version";

	public static final String KEY_DOCUMENT = "document";

	/**
	 * Tasks added in onPreExecute and removed in handleTaskFinish; its size drives the foreground
	 * notification text, and an empty list lets the service stop.
	 */
	private final ArrayList<UploadNewVersionTask> tasks = new ArrayList<>();

	/**
	 * A single thread, so the background work of at most one upload runs at a time and the others
	 * wait in the queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1);

	private ApplicationPreferences prefs;
	private FileCache fileCache;
	private NotificationManager notificationManager;
	private NewVersionUploadDao uploadDao;
    private CancelledNewVersionUploadDao cancelledUploadsDao;

    private File uploadDir;

	private Notification.Builder foregroundNotificationBuilder;

	private NormalFileSizeFunction fileSizeFunction;

	/**
	 * Set once startForeground has been called; it gates foreground notification updates and
	 * stopForeground.
	 */
	private boolean startedForeground;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onCreate() {
		super.onCreate();

		prefs = new ApplicationPreferences(this);
		fileCache = FileCache.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		uploadDao = new NewVersionUploadDao(this);
        cancelledUploadsDao = new CancelledNewVersionUploadDao(this);

		// Paired with the unregister call in onDestroy.
		registerLocalReceiver(cancelUploadReceiver, new IntentFilter(ACTION_CANCEL_UPLOAD));

		uploadDir = new File(getFilesDir(), UPLOAD_NEW_VERSION_DIR_NAME);
		// Created once here; copyFile and removeUploadFile work inside it.
		if (!uploadDir.exists()) uploadDir.mkdir();

		// create notification builder for foreground service notification
		foregroundNotificationBuilder = new Notification.Builder(this)
			.setContentTitle(getString(R.string.app_name))
			.setSmallIcon(R.drawable.ic_notification_drawer_white);
		// setPriority is only called on Jelly Bean or newer, which is why the method carries the
		// TargetApi annotation.
		if (AndroidVersions.isAtLeastJellyBean()) foregroundNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);

		fileSizeFunction = new NormalFileSizeFunction(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			NewVersionUpload upload = (NewVersionUpload) intent.getSerializableExtra(KEY_NEW_VERSION_UPLOAD);
			startUploadTask(upload);
		} else {
			// at init time check if we have to run any uploads (e.g. upload may be still in progress when
			// service is killed by system)
            List<NewVersionUpload> allUploads = uploadDao.asList();
			for (NewVersionUpload u : allUploads) {
                // The cancel table is checked before the status, so a cancel recorded while the
                // service was down wins over a resumable state.
                if (cancelledUploadsDao.get(u.id) != null) {
                    // skip cancelled upload, clean up
                    cancelledUploadsDao.del(u.id);
                    uploadDao.del(u.id);
                    continue;
                }
				// Statuses before a finished check-in restart from scratch. FINISHING is only
				// published after checkIn has returned, so a restart would create a second
				// version; that entry is dropped along with DONE and FAILED.
				switch (u.progressState.status) {
					case PENDING:
					case PREPARING:
					case UPLOADING:
						startUploadTask(u);
						break;
					case DONE:
					case FAILED:
					case FINISHING:
						uploadDao.del(u.id);
                        break;
				}
			}
		}
		// Makes the system recreate the service after a kill, which leads to the null-intent
		// recovery branch above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterLocalReceiver(cancelUploadReceiver);
		// shutdown stops new submissions but does not interrupt queued or running work.
		executor.shutdown();
	}

	private void startUploadTask(NewVersionUpload upload) {
		// A null session is not rejected here; produceResult turns it into a GENERIC failure.
		UploadNewVersionTask task = new UploadNewVersionTask(upload, getSession(upload.accountId));
		task.executeOnExecutor(executor);
	}

	private void startForegroundIfRequired() {
		// The flag makes repeated calls harmless; only the first task puts the service into the
		// foreground.
		if (!startedForeground) {
			startedForeground = true;
			Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
			startForeground(NotificationId.UPLOAD_NEW_VERSION_SERVICE_FOREGROUND.id, notification);
		}
	}

	private void updateForegroundNotification(int numberOfUploads) {
		if (startedForeground) {
			// The count picks the plural form; for example, 3 tasks produce the documents_count
			// quantity string for 3 inside the uploading text.
			String docCount = getResources().getQuantityString(R.plurals.documents_count, numberOfUploads, numberOfUploads);
			foregroundNotificationBuilder.setContentText(getString(R.string.uploading_new_versions_notification, docCount));
			Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
			notificationManager.notify(NotificationId.UPLOAD_NEW_VERSION_SERVICE_FOREGROUND.id, notification);
		}
	}

	private void stopForegroundIfRequired() {
		// Leaves the foreground only when no task is left, so a finishing task does not drop the
		// notification while others still run.
		if (startedForeground && tasks.isEmpty()) stopForeground(true);
	}

    private void removeUploadFile(NewVersionUpload upload) {
        File uploadFile = new File(uploadDir, upload.getUploadFileName());
        if (uploadFile.exists()) uploadFile.delete();
    }

	private BroadcastReceiver cancelUploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which matches a task only if some upload has id 0.
			final int uploadId = intent.getIntExtra("id", 0);
			log("onReceive: uploadId = " + uploadId);
			for (UploadNewVersionTask t : tasks) {
				if (t.upload.id == uploadId) {
					log("onReceive: going to cancel upload for " + t.upload.newVersionDocumentName);
					// cancel(false) does not interrupt the thread; the task notices through
					// isCancelled checks in produceResult, in copyFile's loop and in the stream's
					// onProgress.
					t.cancel(false);
					notificationManager.cancel(uploadId);
					// The cancelled task stays in tasks until handleTaskFinish removes it, so the
					// count shown excludes it in advance.
					updateForegroundNotification(tasks.size() - 1);
					break;
				}
			}
		}
	};

    /**
     * Runs one upload. Params are unused because the upload is held in a field; progress is a
     * ProgressState, and the result is the id of the new version.
     */
    private class UploadNewVersionTask extends ResultTask<NewVersionUpload, ProgressState, String> {

		private final String tag = UploadNewVersionTask.class.getSimpleName();

		public final NewVersionUpload upload;

		private final Session session;

		/**
		 * Per-upload notification posted under upload.id; it is ongoing, so the user cannot swipe
		 * it away while the upload runs.
		 */
		private final Notification.Builder notificationBuilder;

		public UploadNewVersionTask(NewVersionUpload upload, Session session) {
			this.upload = upload;
			notificationBuilder = new Notification.Builder(UploadNewVersionService.this)
				.setContentTitle(upload.newVersionDocumentName)
				.setSmallIcon(R.drawable.ic_upload_notification)
				.setOngoing(true);
			this.session = session;
		}

		@Override
		protected void onPreExecute() {
			Log.d(tag, "onPreExecute: " + upload.newVersionDocumentName);
			// Joining the list before the foreground calls makes the first task start the
			// foreground and the count include this task.
			tasks.add(this);
			startForegroundIfRequired();
			updateForegroundNotification(tasks.size());
            // An indeterminate PENDING state with a 0..100 scale, published before any work
            // starts.
            ProgressState progressState = new ProgressState(100, 0, true, ProgressState.Status.PENDING, null);
			notificationManager.notify(upload.id, getNotification(progressState));

			sendProgressBroadcast(progressState);
		}

		@Override
		protected Result<String> produceResult(NewVersionUpload... params) throws Exception {
			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName);

			if (session == null) throw new DocuShareException(ErrorType.GENERIC, new IllegalArgumentException("session is null"));

			publishProgress(new ProgressState(100, 0, true, ProgressState.Status.PREPARING, null));

			Uri uri = Uri.parse(upload.uri);
			File uploadFile = new File(uploadDir, upload.getUploadFileName());

            // length is -1 when the source gives no size.
            Pair<Long, String> lengthAndType = getLengthAndMimeType(uri);
            long length = lengthAndType.first;

			// A leftover copy whose size differs from the source is treated as a partial copy from
			// an earlier run and deleted. For example, a 10 MB source and a 4 MB leftover means
			// the leftover is deleted. When the length is -1, any existing copy is deleted.
			if (uploadFile.exists() && length != uploadFile.length()) {
				uploadFile.delete();
			}

			if (isCancelled()) throw new CancellationException();

			boolean needToCopyFile;
			// fileCopied is persisted. If it says copied but the file is gone, the flag is cleared
			// and stored before copying again, so a crash mid-copy cannot leave it set on a
			// partial file.
			if (upload.fileCopied) {
				if (uploadFile.exists()) {
					needToCopyFile = false;
				} else {
					needToCopyFile = true;
					upload.fileCopied = false;
					uploadDao.put(upload);
				}
			} else {
				needToCopyFile = true;
			}

			if (needToCopyFile) {
                if (ErrorHelper.isNoFreeFileSpace(length)) {
                    throw new DocuShareException(ErrorType.NO_FREE_FILE_SPACE, null);
                }
				try {
					copyFile(uri, uploadFile);
				} catch (CancellationException e) {
					throw e;
				} catch (FileNotFoundException e) {
					Log.e(tag, "doInBackground: file not found, uri = " + upload.uri);
					throw new DocuShareException(ErrorType.FILE_NOT_FOUND, e);
				} catch (IOException e) {
					// A read failing after a cancel is reported as a cancellation, not as an
					// error.
					if (isCancelled()) throw new CancellationException();
					Log.e(tag, "doInBackground: failed to copy file, uri = " + upload.uri, e);
                    throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, length);
                }

                // The flag and the MIME type are stored only after a complete copy;
                // handleTaskFinish relies on fileCopied to keep the file for a retry.
                upload.fileCopied = true;
                upload.mimeType = lengthAndType.second;
                uploadDao.put(upload);
            }

			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - file copied");

			if (isCancelled()) throw new CancellationException();

			// Fallback when neither the cursor nor the resolver gave a type, as with file URIs.
			// Tika uses the content and the file name; if detection throws, the type becomes
			// application/octet-stream.
			if (TextUtils.isEmpty(upload.mimeType)) {
				TikaConfig tika = TikaConfig.getDefaultConfig();
				Detector detector = tika.getDetector();
				InputStream is = null;
				MediaType mediaType = null;
				try {
					is = TikaInputStream.get(new FileInputStream(uploadFile));
					Metadata metadata = new Metadata();
					metadata.add(Metadata.RESOURCE_NAME_KEY, uploadFile.getName());
					mediaType = detector.detect(is, metadata);
					Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - got mimeType using Tika: " + mediaType);
				} catch (IOException e) {
					Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + " - failed to use Tika for mime type detecetion: " + e);
				} finally {
					IOHelper.safelyClose(is);
				}
                upload.mimeType = mediaType != null ? mediaType.toString() : "application/octet-stream";
				uploadDao.put(upload);
			}

			if (isCancelled()) throw new CancellationException();

			// Checked before any server call so the failure is reported as NO_NETWORK, not as a
			// session error.
			if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
				throw new DocuShareException(ErrorType.NO_NETWORK);
			}

			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - getting current document..");

			Document privateWorkingCopy;
			try {
				// The fetched document is the one checkIn is called on; CMIS only accepts a
				// check-in on a checked-out working copy.
				privateWorkingCopy = (Document) session.getObject(upload.currentDocumentId);
			}  catch (Exception e) {
				Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to get current document");
				throw ErrorHelper.convertSimpleSessionActionError(e);
			}

			if (isCancelled()) throw new CancellationException();

			// Taken from the local copy rather than the source metadata, because the source length
			// can be -1.
			final long dataLength = uploadFile.length();

			final ProgressHelper.Listener progressListener = new ProgressHelper.Listener() {

				@Override
				public void onProgressCheckPoint(int percent, long progress) {
					// DataProgress is built as (max = dataLength, progress). Once
					// progress equals dataLength, every byte is sent and only the server reply is
					// pending.
					if (dataLength == progress) Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - done checkIn data transfer, waiting for server..");
					ProgressState.DataProgress dataProgress = new ProgressState.DataProgress(dataLength, progress);
					publishProgress(new ProgressState(100, percent, false, ProgressState.Status.UPLOADING, dataProgress));
				}
			};

            // Fed by the stream's onProgress below; its checkpoints reach the listener above.
            final ProgressHelper progressHelper = new ProgressHelper(1, dataLength, progressListener);

			InputStream is;

			try {
				is = new ProgressBufferedInputStream(new FileInputStream(uploadFile)) {

					@Override
					protected void onProgress(int add) {
						if (isCancelled()) throw new CancellationException();
						progressHelper.processAdvance(add);
					}
				};
			} catch (FileNotFoundException e) {
				Log.e(tag, "doInBackground: uploadFile not found = " + uploadFile.getAbsolutePath());
				throw new DocuShareException(ErrorType.FILE_NOT_FOUND, e);
			}

			// Resets to 0 of dataLength bytes before the transfer starts.
			publishProgress(new ProgressState(100, 0, true, ProgressState.Status.UPLOADING, new ProgressState.DataProgress(dataLength, 0)));
			final ContentStream contentStream;
			try {
				// The stream is handed to the content stream and closed on every path: when
				// creation fails, when the network check fails, and in the finally block after
				// checkIn.
				contentStream = session.getObjectFactory()
					.createContentStream(upload.newVersionDocumentName, dataLength, upload.mimeType, is);
			} catch (Exception e) {
				Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to create ContentStream for " + uploadFile.getAbsolutePath());
				IOHelper.safelyClose(is);
				throw ErrorHelper.convertSimpleSessionActionError(e);
			}

			if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
				IOHelper.safelyClose(is);
				throw new DocuShareException(ErrorType.NO_NETWORK);
			}

			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - starting checkIn data transfer..");

			ObjectId objectId;
			try {
				// Checks in as a major version with no property changes, the file as content and
				// the user's comments.
				objectId = privateWorkingCopy.checkIn(true, null, contentStream, upload.newVersionComments);
			} catch (Exception e) {
				Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to checkIn privateWorkingCopy");
				throw ErrorHelper.convertSimpleSessionActionError(e);
			} finally {
				IOHelper.safelyClose(is);
			}
			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - new version created, id = " + objectId);

			// A FINISHING state with every byte counted; from here a restart drops the upload
			// instead of repeating the check-in.
			publishProgress(new ProgressState(100, 0, true, ProgressState.Status.FINISHING, new ProgressState.DataProgress(dataLength, dataLength)));

			// The uploaded file is cached as the content of the new version. A failed re-fetch or
			// caching is only logged and the upload still counts as a success.
			if (prefs.getUseDownloadCache()) {
				Document createdVersion = null;
				Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - re-getting document..");
				try {
				    createdVersion = (Document) session.getObject(upload.currentDocumentId);
                } catch (Exception e) {
                    Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to re-get document", e);
                }
                if (createdVersion != null) {
                    try {
                        fileCache.putDocumentContent(upload.accountId, createdVersion, uploadFile);
                    } catch (IOException e) {
                        Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to cache the uploaded file", e);
                    }
                }
			}

			// The result is the id of the object returned by checkIn.
			return Result.success(objectId.getId());
		}

		@Override
		protected void onProgressUpdate(ProgressState... values) {
			// Updates that arrive after a cancel are dropped, so they cannot restore stored state
			// or a notification that the cancel path removes.
			if (!isCancelled()) {
				ProgressState progressState = values[0];
				upload.progressState = progressState;
				// Every update is persisted so that a restart can decide from its status whether
				// to resume.
				uploadDao.put(upload);
				notificationManager.notify(upload.id, getNotification(progressState));
				sendProgressBroadcast(progressState);
			}
		}

		@Override
		protected void onCancelled(Result<String> result) {
			Log.d(tag, "onCancelled: " + upload.newVersionDocumentName);
			super.onCancelled(result);
			// Both end paths funnel into handleTaskFinish, which tells a cancel from a normal
			// result through isCancelled.
			handleTaskFinish(result);
		}

		@Override
        protected void onPostExecute(Result<String> result) {
            Log.d(tag, "onPostExecute: " + upload.newVersionDocumentName);
            handleTaskFinish(result);
        }

        /**
         * Reads the source through a file descriptor from the content resolver and truncates the
         * target before writing. A cancel stops the loop at a chunk boundary and throws, leaving a
         * partial file that fileCopied does not mark as copied.
         */
        private void copyFile(Uri uri, File outFile) throws CancellationException, IOException {
            ParcelFileDescriptor inputPfd = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                inputPfd = getContentResolver().openFileDescriptor(uri, "r");
                in = new BufferedInputStream(new FileInputStream(inputPfd.getFileDescriptor()));
                out = new FileOutputStream(outFile, false);
                byte[] buf = new byte[BUF_SIZE];
                while (!isCancelled()) {
                    // assuming that 0 is never returned
                    int len = in.read(buf);
                    // read returns -1 at end of stream; the check also ends the loop on 0.
                    if (len <=0) break;
                    out.write(buf, 0, len);
                }
                if (isCancelled()) throw new CancellationException();
                out.flush();
            } finally {
                IOHelper.safelyClose(inputPfd);
                IOHelper.safelyClose(in);
                IOHelper.safelyClose(out);
            }
        }

        /**
         * For file URIs the length comes from the file and the type stays null. For other URIs the
         * SIZE and "mime_type" columns of the first row are read, with the resolver's getType as
         * the type fallback. The length stays -1 when there is no row or no size column.
         */
        private Pair<Long, String> getLengthAndMimeType(Uri uri) {
            long length = -1L;
            String mimeType = null;
            final String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                File file = new File(uri.getPath());
                length = file.length();
            } else {
                // content-based uri?
                String[] projection = {OpenableColumns.SIZE, "mime_type"};
                Cursor c = getContentResolver().query(uri, projection, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            int index = c.getColumnIndex(OpenableColumns.SIZE);
                            if (index != -1) length = c.getLong(index);
                            index = c.getColumnIndex("mime_type");
                            if (index != -1) mimeType = c.getString(index);
                        }
                    } finally {
                        c.close();
                    }
                }
                if (TextUtils.isEmpty(mimeType)) {
                    // failed to read mimeType from the Cursor, let ContentResolver determine it
                    mimeType = getContentResolver().getType(uri);
                }
            }
            log("getLengthAndMimeType: length = " + length + ", mimeType = " + mimeType);
            return Pair.create(length, mimeType);
        }

		/**
		 * Returns the sent intent so the caller can read "task_result_processed", which a receiver
		 * may have put on it.
		 */
		private Intent sendProgressBroadcast(ProgressState progressState) {
			Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
			intent.putExtra("id", upload.id);
			intent.putExtra(KEY_PROGRESS_STATE, progressState);
			sendLocalBroadcastSync(intent);
			return intent;
		}

		private void handleTaskFinish(Result<String> result) {
			// The remove result means the cleanup runs at most once per task, even if both end
			// callbacks arrive.
			if (tasks.remove(this)) {
                notificationManager.cancel(upload.id);
                // After a cancel, every trace is removed: the stored upload, its cancel mark and
                // the local copy.
                if (isCancelled()) {
                    // if cancelled - delete upload data and cancelled state from db and remove upload cached file
                    uploadDao.del(upload.id);
                    cancelledUploadsDao.del(upload.id);
                    removeUploadFile(upload);
                } else {
                    // else handle upload results
                    ProgressState.Status status;
					// -1 stands for no error and is stored as such on success.
					int errorTypeOrdinal = -1;
					if (result.success) {
                        status = ProgressState.Status.DONE;
                    } else {
                        status = ProgressState.Status.FAILED;
						Log.e(tag, "handleTaskFinish: " + upload.newVersionDocumentName + ", failed", result.error);
						// Errors that are not DocuShareException are wrapped as GENERIC, so an
						// error type ordinal always exists for the failure branch.
						DocuShareException dsError = result.error instanceof DocuShareException
							? (DocuShareException) result.error
							: new DocuShareException(ErrorType.GENERIC, result.error);
						errorTypeOrdinal = dsError.errorType.ordinal();
						Throwable cause = dsError.getCause();
						if (cause instanceof CmisBaseException) {
							CmisBaseException cmisError = (CmisBaseException) cause;
							Log.d(tag, "handleTaskFinish: code " + cmisError.getCode() + ", ExceptionName: " +
								cmisError.getExceptionName() + ", ErrorContent = " + cmisError.getErrorContent());
						}
                    }
                    // Terminal state with a 0 max, so getNotification would show no progress bar.
                    ProgressState progressState = new ProgressState(0, 0, false, status, null);

                    final boolean resultProcessed;
                    final int toastResId;
                    if (result.success) {
                        // Up to date data comes in progressState broadcast:
                        // finished state, error type -1
                        upload.errorTypeOrdinal = -1;
                        upload.progressState = progressState;
                        uploadDao.put(upload);

                        Intent broadcastResult = sendProgressBroadcast(progressState);
                        // If a receiver marked the result processed, the toast below is skipped.
                        resultProcessed = broadcastResult.getBooleanExtra("task_result_processed", false);

                        // remove cached file because we won't need it again
                        removeUploadFile(upload);
                        toastResId = R.string.upload_new_version_success_toast;
                    } else {
                        // save error type and failed state
                        upload.errorTypeOrdinal = errorTypeOrdinal;
                        upload.progressState = progressState;
                        uploadDao.put(upload);

                        Intent broadcastResult = sendProgressBroadcast(progressState);
                        resultProcessed = broadcastResult.getBooleanExtra("task_result_processed", false);

						// keep a completely copied file for an upload retry
						if (!upload.fileCopied)
							removeUploadFile(upload);
						int resId = R.string.upload_new_version_failure_toast;
						// Only NO_FREE_FILE_SPACE picks its own message; for example, a GENERIC
						// failure keeps the general failure toast.
						if (ErrorType.values()[errorTypeOrdinal] == ErrorType.NO_FREE_FILE_SPACE) resId = R.string.upload_new_version_failure_toast_no_space;
						toastResId = resId;
					}
                    if (!resultProcessed) toast(getString(toastResId, upload.newVersionDocumentName));
                }

                // all sensible processing is done by now, decide if we stop service
				updateForegroundNotification(tasks.size());
                if (tasks.isEmpty()) {
                    stopForegroundIfRequired();
                    stopSelf();
                }
			}
		}

		/**
		 * UPLOADING shows bytes sent against the total, formatted by fileSizeFunction, and relies
		 * on dataProgress being set, which every UPLOADING state here does. Other statuses show
		 * their string resource. The bar follows the percent fields and the indeterminate flag.
		 */
		private Notification getNotification(ProgressState progressState) {
            String text;
            ProgressState.Status status = progressState.status;
			if (status == ProgressState.Status.UPLOADING) {
				ProgressState.DataProgress dataProgress = progressState.dataProgress;
				text = fileSizeFunction.apply(dataProgress.progress) + " / " + fileSizeFunction.apply(dataProgress.max);
			} else {
				text = getString(status.resId);
			}
			notificationBuilder.setContentText(text);
			notificationBuilder.setProgress(progressState.percentMax, progressState.percentProgress, progressState.indeterminate);
			return NotificationUtil.buildNotification(notificationBuilder);
		}
	}

	/**
	 * Immutable snapshot stored on the upload and sent in broadcasts and intents, which is why it
	 * and DataProgress are Serializable.
	 */
	public static class ProgressState implements Serializable {

		private static final long serialVersionUID = -3186761445613151682L;

		/**
		 * 100 while an upload is in progress, 0 in the DONE and FAILED states.
		 */
		public final int percentMax;
		public final int percentProgress;
		public final boolean indeterminate;
		public final Status status;
		public final DataProgress dataProgress;

		public ProgressState(int percentMax, int percentProgress,
							 boolean indeterminate, Status status,
							 DataProgress dataProgress) {
			this.percentMax = percentMax;
			this.percentProgress = percentProgress;
			this.indeterminate = indeterminate;
			this.status = status;
			this.dataProgress = dataProgress;
		}

		/**
		 * Order follows the upload's course; resId supplies the notification text for every status
		 * except UPLOADING.
		 */
		public enum Status {
			PENDING(R.string.upload_new_version_status_pending),
			PREPARING(R.string.upload_new_version_status_preparing),
			UPLOADING(R.string.upload_new_version_status_uploading),
			FINISHING(R.string.upload_new_version_status_finishing),
			DONE(R.string.upload_new_version_status_done),
			FAILED(R.string.upload_new_version_status_failed);

			public final int resId;

			Status(int resId) {
				this.resId = resId;
			}
		}

		/**
		 * Byte counts of the transfer: max is the local copy's length, and progress is the number
		 * of bytes read so far.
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
				return "DataProgress [max=" + max + ", progress=" + progress + "]";
			}
		}

		@Override
		public String toString() {
			return "ProgressState [percentMax=" + percentMax + ", percentProgress=" + percentProgress
					+ ", indeterminate=" + indeterminate + ", status=" + status + ", dataProgress=" + dataProgress + "]";
		}
	}
}
