/*
 * Loads one repository document by object id, makes sure its content exists as a local file, and
 * prepares an HTML preview for it, returning both paths in a DocumentTaskData. produceData fetches
 * the object with all properties and its text/html renditions, then either takes the content from
 * the per-account FileCache or streams it into a temporary file in the app cache directory,
 * publishing ProgressState updates along the way. The local file then drives the preview step:
 * HTML content is copied, supported images and text are wrapped in generated HTML, and other types
 * except PowerPoint formats fall back to the server's first HTML rendition. Preview file names in
 * use are persisted in ApplicationPreferences, and files in the preview directory outside that set
 * are deleted. Cancellation is checked between steps and inside the copy loops, leading to early
 * returns or deletion of partial files.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.helpers.CmisIOHelper;
import com.cymelia.docushare.android.helpers.FileCache;
import com.cymelia.docushare.android.helpers.FilenameStrategy;
import com.cymelia.docushare.android.helpers.HtmlHelper;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.LogHelper;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.RetryPolicy;
import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.document.CachedDocumentsDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.DocumentTaskData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;

/**
 * Takes the document object id as its only argument, publishes ProgressState updates and yields
 * DocumentTaskData.
 */
public class DocumentTask extends BaseSessionTask<String, DocumentTask.ProgressState, DocumentTaskData> {

	private static final String TAG = DocumentTask.class.getSimpleName();
	
	/**
	 * Names produced by this strategy share a prefix, which the filter below matches so earlier
	 * uncached downloads in the cache directory can be found and removed.
	 */
	private static final FilenameStrategy FILENAME_STRATEGY = FilenameStrategy.create(FilenameStrategy.Type.CONTENT_DOWNLOAD);
    private static final FilenameFilter NON_CACHED_CONTENT_DOWNLOADS_FILTER = new FilenameFilter() {
    	
    	@Override
		public boolean accept(File dir, String name) {
			return name.startsWith(FILENAME_STRATEGY.getFilenamePrefix());
		}
	};
    
    private final String accountId;
    
	/**
	 * Preview files live under the app's internal files directory, in a subdirectory named by a
	 * string resource; uncached content downloads go to the app cache directory.
	 */
	private final File previewDir;
	private final File cacheDir;
	private final FileCache fileCache;
	/**
	 * Read once at construction, so a preference change has no effect on a task that already
	 * exists.
	 */
	private final boolean useCache;
	private final ApplicationPreferences prefs;
	/**
	 * Records metadata for downloads that bypass FileCache.
	 */
	private final CachedDocumentsDao docAttributesStorage;
	
	
	public DocumentTask(Session session, Context context, String accountId) {
		super(session, context);
		
		// The account id keys both cache lookups and temporary download names, so it is required
		// up front.
		this.accountId = Preconditions.checkNotNull(accountId);
		
		this.previewDir = new File(getContext().getFilesDir(), getContext().getString(R.string.preview_dir_name));
		this.cacheDir = getContext().getCacheDir();
		
		this.fileCache = FileCache.getInstance(getContext());
		this.prefs = new ApplicationPreferences(getContext());
		this.useCache = prefs.getUseDownloadCache();
		
		docAttributesStorage = new CachedDocumentsDao(getContext());
	}	
	
	@Override
	protected DocumentTaskData produceData(String... args) throws Exception {
		DocumentTaskData documentTaskData = null;
		
		// 1. get document object
		OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());
		// Only text/html renditions are requested, which is the only kind the preview fallback
		// downloads; the "*" filter brings all properties, including content length and MIME type
		// read below.
		operationContext.setRenditionFilterString("text/html");
		operationContext.setFilterString("*");
		
		Document doc = null;
		
		try {
	        // args[0] is the object id; the cast sits inside the try, so a non-document object's
	        // ClassCastException is converted like any other failure.
	        doc = (Document)session.getObject(args[0], operationContext);
		} catch (Exception e) {
			throw ErrorHelper.convertSimpleSessionActionError(e);
		}
		
		Log.d(TAG, "produceData: doc props >>>>>>>>>>>>>>>>>>>>>>>>>\n" + LogHelper.getCmisObjectProperties(doc));

		// 2. download content if necessary
		final long contentLength = ((BigInteger)doc.getPropertyValue("cmis:contentStreamLength")).longValue();

		// Initial progress with zero bytes and cancellation not yet offered; max is the content
		// length in bytes.
		publishProgress(new ProgressState(false, contentLength, 0));
		
		//check cache
		File cachedContentFile = null;
		File topLevelCacheFile = null;
        // With the cache off the lookup is skipped, so every run takes the download branch below.
        if(useCache) {
            cachedContentFile = fileCache.getDocumentContent(accountId, doc);
        }
        
        if(cachedContentFile == null) { //cache miss
        	// Removes earlier uncached downloads before writing a new one, so they do not pile up
        	// in the cache directory.
        	deleteAllNonCachedDownloads();
        	topLevelCacheFile = new File(cacheDir, FILENAME_STRATEGY.createFilename(accountId, doc));

            // The network is only needed on a cache miss.
            ensureNetworkAvailability();
            
            try {
            	// download
            	try {
                    downloadDocumentContent(doc, topLevelCacheFile, contentLength);
                } catch (IOException e) {
                    // IO failures pass the expected size to the no-free-space conversion; any
                    // other failure becomes a general session error.
                    throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, contentLength);
                } catch (Exception e) {
                    throw ErrorHelper.convertSimpleSessionActionError(e);
                }

            	// copy to cache
            	try {
            		if(useCache) {
                		// A cancelled download may be partial, so it is not put into the cache.
                		if(!isCancelled()) {
                			cachedContentFile = fileCache.putDocumentContent(accountId, doc, topLevelCacheFile);
                		}
                	}
            	} catch (Exception e) {
        			throw ErrorHelper.convertSimpleSessionActionError(e);
        		}
            } finally {
            	// cleanup (!useCache is because if cancelled we need to do cleanup regardless of what cache settings are)
        		if(topLevelCacheFile.exists() && 
        		  (useCache || (!useCache && isCancelled()))) { 
        			// With the cache on, the temporary file is removed once the cache holds its
        			// own copy, or after a failed download; with the cache off it stays as the
        			// content file unless the task was cancelled.
        			topLevelCacheFile.delete();
        		}
        	}
        } else {
        	// On a cache hit the full length is reported as done at once.
        	publishProgress(new ProgressState(false, contentLength, contentLength));
        }
		
        if(isCancelled()) {
        	// A cancelled result has no content path and sets the cancelled flag.
        	return new DocumentTaskData(doc.getId(), null, getMimeType(doc), doc, null, true);
        } else {
        
			// 3. generate preview
			String mimeType = getMimeType(doc);
			final boolean supportedInApp = MimeTypeHelper.isSupportedForInAppPreview(mimeType);
			
			// With the cache on, the temporary file is already deleted, so the cache copy is the
			// only content file; with it off, the temporary download is.
			final File contentFile = useCache ? cachedContentFile : topLevelCacheFile;
			
			if(!useCache) {
				// Only downloads outside FileCache are recorded here.
				updateDocAttributesStorage(doc, contentFile);
			}
			
			ensurePreviewDirExists();
			
			// The preview name equals the content file name, so a preview made earlier for the
			// same file is reused by the exists checks below.
			final File previewFile = new File(previewDir, contentFile.getName());
			
			DocumentTaskData.PreviewData preview = null;
			
			// Registering this name before the sweep keeps the new preview from being deleted.
			cleanupPreviews(previewFile);
			
			if(supportedInApp) {
				boolean htmlMime = MimeTypeHelper.isHtml(mimeType);
				if(htmlMime) {
					if(!previewFile.exists()) {
                        try {
                            // HTML content serves as its own preview through a plain copy.
                            Files.copy(contentFile, previewFile);
                        } catch (IOException e) {
                            if(isCancelled()) {
								// A failure caused by cancellation returns the content path
								// without a preview rather than raising an error.
								return new DocumentTaskData(doc.getId(), contentFile.getAbsolutePath(), mimeType, doc, preview, false);
                            }
                            throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, contentLength);
                        }
                    }
				} else {
					if(!previewFile.exists()) {
                        try {
                            // Supported images and text get generated HTML wrappers.
                            createPreviewContent(contentFile, previewFile, mimeType);
                        } catch (IOException e) {
                        	if(isCancelled()) {
								return new DocumentTaskData(doc.getId(), contentFile.getAbsolutePath(), mimeType, doc, preview, false);
                            }
                        	throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, contentLength);
						} catch (Throwable e) {
							throw ErrorHelper.convertSimpleSessionActionError(e);
						}
                    }
				}
				preview = new DocumentTaskData.PreviewData(previewFile.getAbsolutePath(), null);
			} else if(!isMSPresentation(mimeType)) {
				// Because of the rendition filter set above, only text/html renditions appear in
				// this list.
				final List<Rendition> renditions = doc.getRenditions();
				if(renditions != null && !renditions.isEmpty()) {
					// take the first rendition available
					final Rendition renditionFull = renditions.get(0);
					
					try {
						if(!previewFile.exists()) {
		                	downloadHtmlRenditionWithRetries(renditionFull, previewFile);
		                }
						
		                if(!isCancelled()) {
	                		// After a cancelled download no preview is attached.
	                		preview = new DocumentTaskData.PreviewData(previewFile.getAbsolutePath(), renditionFull); 
	                	}
					} catch(CmisConnectionException e) {
						// a socket timeout leaves the document without a preview
						if(!ErrorHelper.isSocketTimeout(e)) {
							throw ErrorHelper.convertSimpleSessionActionError(e);
						}
					} catch (IOException e) {
						// The rendition length is the size passed to the no-free-space conversion.
						throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, renditionFull.getLength());
					} catch (Throwable e) {
		                throw ErrorHelper.convertSimpleSessionActionError(e);
		            }
				}
			}
		
			// A result without a preview is still returned when no preview could be made.
			documentTaskData = new DocumentTaskData(doc.getId(), contentFile.getAbsolutePath(), mimeType, doc, preview, false);
        }
		
		return documentTaskData;
	}
	
	/**
	 * Matches the OOXML and legacy PowerPoint MIME types.
	 */
	private boolean isMSPresentation(String mimeType) {
		return "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType) ||
			   "application/vnd.ms-powerpoint".equals(mimeType);
	}
	
	/**
	 * The first attempt runs without delay; after a socket timeout the policy supplies the next
	 * delay, and a null retry rethrows the timeout. Any other connection error is rethrown at
	 * once, and an interrupt during the wait returns quietly.
	 */
	private void downloadHtmlRenditionWithRetries(Rendition renditionFull, File previewFile) throws IOException, DocuShareException {
		final RetryPolicy retryPolicy = RetryPolicy.create(RetryPolicy.Type.NO_RETRIES);
		RetryPolicy.Retry retry = null;
		int retryCount = 0;
		
		while(true) {
			if(retry != null) {
				// retryCount only numbers the log messages.
				Log.i(TAG, "downloadHtmlRendition: scheduling retry #" + (++retryCount) + " after " + retry.delay + " ms");
				
				try {
					Thread.sleep(retry.delay);
				} catch (InterruptedException e) {
					//if interrupted then need to stop execution immediately, here this means just return
					return;
				}
			}
			
			// Network availability is checked before every attempt, retries included.
			ensureNetworkAvailability();
			
			try {
				downloadHtmlRendition(renditionFull, previewFile);
				return;
			} catch(CmisConnectionException e) {
				if(ErrorHelper.isSocketTimeout(e)) {
					retry = retryPolicy.getRetry();
					if(retry == null) {
						Log.i(TAG, "downloadHtmlRendition: no retries left");
						throw e;
					}
				} else {
					throw e;
				}
			} 
			
		}
	}
	
	
	/**
	 * Streams the rendition into the preview file, overwriting it, until the stream ends or the
	 * task is cancelled.
	 */
	private void downloadHtmlRendition(Rendition renditionFull, File previewFile) throws IOException {
		Log.i(TAG, "downloadHtmlRendition: entered");
		InputStream is = null;
		OutputStream os = null;
		boolean complete = false;
		
		try {
			is = renditionFull.getContentStream().getStream();
			os = new FileOutputStream(previewFile, false);
			
			int read = 0;
			final byte[] buf = new byte[BUF_SIZE];
			
			while(!isCancelled() &&
				 (read = is.read(buf)) > 0) {

				os.write(buf, 0, read);
			}
			
			os.flush();
			// Any exception before this point leaves complete false, so the partial file is
			// deleted below.
			complete = !isCancelled();
		} finally {
			if(isCancelled()) {
				// On cancellation the stream is closed via reflection, with an async close as
				// fallback.
				if(!CmisIOHelper.closeInputStreamViaReflection(is)) {
					//if reflection call failed we need to close in-stream
					//in separate thread to avoid calling from UI thread
					IOHelper.safelyCloseAsync(is);
				}
			} else {
				IOHelper.safelyClose(is);
			}
			
			IOHelper.safelyClose(os);
			// A cut or cancelled download leaves part of the file, which must not pass for a
			// preview the next time.
			if(!complete) {
				previewFile.delete();
			}
		}
		Log.i(TAG, "downloadHtmlRendition: passed");
	}
	
	/**
	 * Images get HTML that references the content file by file URI, so the preview relies on that
	 * file staying in place; text is read whole and decoded as UTF-8. Any other type raises a
	 * GENERIC DocuShareException.
	 */
	private void createPreviewContent(File contentFile, File previewFile, String mimeType) throws IOException, DocuShareException {
		final String html;
		
		if(MimeTypeHelper.isSupportedImage(mimeType)) {
			final Uri uri = Uri.fromFile(contentFile);
			final String src = uri.toString();
			html = HtmlHelper.getHtmlForImage(src);
		} else if(MimeTypeHelper.isSupportedText(mimeType)) {
			final String plainText = new String(IOHelper.read(contentFile), "UTF-8");
			html = HtmlHelper.getHtmlForText(plainText);
		} else {
			throw new DocuShareException(ErrorType.GENERIC, new RuntimeException("unexpected mimeType " + mimeType));
		}
		
		savePreviewHtml(previewFile, html);
	}
	
	/**
	 * On an IO error during a cancelled task the raw exception is rethrown so the caller's
	 * cancellation check can handle it; otherwise the HTML's byte count is passed as the needed
	 * size.
	 */
	private void savePreviewHtml(File previewFile, String html) throws IOException, DocuShareException {
		final byte[] bytes = html.getBytes("UTF-8");
		
		try {
			IOHelper.save(previewFile, bytes);
		} catch (IOException e) {
			if(isCancelled()) {
				throw e;
			}
			throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, bytes.length);
		}
	}
	
	/**
	 * Adds the name to the persisted in-use set, writing preferences only when it is new, then
	 * deletes non-directory files not in the set. Names are only ever added here.
	 */
	private void cleanupPreviews(File previewFile) {
		final String keepMeFileName = previewFile.getName();
		
		final Set<String> previewFilesInUse = prefs.getPreviewFileNamesInUse();
		if(previewFilesInUse.add(keepMeFileName)) {
			prefs.putPreviewFileNamesInUse(previewFilesInUse);
		}
		
		// Runs after ensurePreviewDirExists, so the directory is there to list.
		for(File cachedFile : previewDir.listFiles()) {
			if(!cachedFile.isDirectory() && !previewFilesInUse.contains(cachedFile.getName())) {
				cachedFile.delete();
			}
		}
	}
	
	/**
	 * Returns null when the document has no MIME type property, otherwise its string form.
	 */
	private String getMimeType(Document doc) {
		String res = null;
		
		final Object prop = doc.getPropertyValue("cmis:contentStreamMimeType");
		if(prop != null) {
			res = String.valueOf(prop);
		}
		
		return res;
	}
	
	/**
	 * Each chunk publishes progress, and cancellation is offered only while bytes remain. For
	 * example, with a length of 20000 and full 8192-byte reads, updates go 8192, 16384 and then
	 * 20000, where allowCancelation turns false.
	 */
	private void downloadDocumentContent(Document doc, File topLevelCacheFile, long contentLength) throws IOException {
		InputStream is = null;
		FileOutputStream os = null;
		
		try {
			publishProgress(new ProgressState(true, contentLength, 0));
			
			is = doc.getContentStream().getStream();
			os = new FileOutputStream(topLevelCacheFile, false);
			
			long read = 0;
			int len = 0;
			final byte[] buf = new byte[BUF_SIZE];
			
			// handling cancellation
			while(!isCancelled() &&
					(len = is.read(buf)) > 0) {
				
				os.write(buf, 0, len);
				read += len;
				
				publishProgress(new ProgressState(read != contentLength, contentLength, read));
			}
			os.flush();
		} finally {
			/*
			 * On cancellation the stream is closed via reflection,
			 * falling back to closing it in a background thread.
			 */
			if(isCancelled()) {
				if(!CmisIOHelper.closeInputStreamViaReflection(is)) {
					//if reflection call failed we need to close in-stream
					//in separate thread to avoid calling from UI thread
					IOHelper.safelyCloseAsync(is);
				}
			} else {
				IOHelper.safelyClose(is);
			}
			
			IOHelper.safelyClose(os);
		}
	}
	
	/**
	 * mkdir creates only the last level; its parent is the app files directory.
	 */
	private void ensurePreviewDirExists() {
		if(!previewDir.exists()) {
			previewDir.mkdir();
		}
	}
	
	/**
	 * Key and file name are both the downloaded file's name; the length is measured after the
	 * download.
	 */
	private void updateDocAttributesStorage(Document doc, File topLevelCacheFile) {
		final String mimeType = getMimeType(doc);
		
		final CachedDocument docAttributes = new CachedDocument(topLevelCacheFile.getName(),/** file key */
																topLevelCacheFile.getName(),/**file name*/
																doc.getName(),/** user-defined document name*/
																mimeType,
																System.currentTimeMillis(), /** last download time */
																topLevelCacheFile.length()); /** file length */
		
		docAttributesStorage.put(docAttributes);
	}
	
    /**
     * Deletes only plain files whose names carry the download prefix.
     */
    private void deleteAllNonCachedDownloads() {
    	final File[] files = cacheDir.listFiles(NON_CACHED_CONTENT_DOWNLOADS_FILTER);
    	for(File file : files) {
    		if(file.isFile()) {
    			file.delete();
    		}
    	}
    }
	
	
	/**
	 * Immutable progress snapshot: max and progress are byte counts, and allowCancelation tells
	 * whether cancelling is offered at this point.
	 */
	public static class ProgressState {
		
		public final boolean allowCancelation;
		public final long max;
		public final long progress;
		
		
		public ProgressState(boolean allowCancelation, long max, long progress) {
			this.allowCancelation = allowCancelation;
			this.max = max;
			this.progress = progress;
		}
	}

    private static final boolean ENABLE_RENDITION_DOWNLOAD = true;
	/**
	 * Chunk size for both stream copy loops.
	 */
	private static final int BUF_SIZE = 8192;
  
}
