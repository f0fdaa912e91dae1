/*
 * Copies a document from a content uri into app storage, works out its MIME type and, for
 * supported types, writes an HTML preview next to it. The content is first copied to a file named
 * by the timestamp key, and the input descriptor is closed. When no usable type was given, Tika
 * detects it from the stored file. HTML is copied as the preview, while images and text are
 * wrapped in generated HTML. Finally an ImportedDocument is stored through the DAO and returned,
 * with failures mapped to DocuShareException types or cancellation.
 */
package com.cymelia.docushare.android.task;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.helpers.HtmlHelper;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;
import com.cymelia.docushare.android.task.base.DataTask;
import com.cymelia.docushare.android.task.param.ImportDocumentParam;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class ImportDocumentTask extends DataTask<ImportDocumentParam, Void, ImportedDocument> {

    private static final String TAG = ImportDocumentTask.class.getSimpleName();

    @Override
    protected ImportedDocument produceData(ImportDocumentParam... items) throws Exception {
        // Only the first param is read; its timestamp is both the document key and the base of
        // both file names, e.g. timestamp 42 gives files keyed "42" and "preview_42".
        ImportDocumentParam item = items[0];
        String key = String.valueOf(item.timestamp);
        try {
            File outFile = ImportedDocumentProvider.HELPER.getDocument(item.context, key);
            File previewFile = ImportedDocumentProvider.HELPER.getDocument(item.context, "preview_" + key);
            boolean createdPreviewFile = false;

            // copy file
            ParcelFileDescriptor in = item.context.getContentResolver().openFileDescriptor(item.uri, "r");
            // The Closer owns both copy streams and closes them in the finally block; rethrow in
            // the catch records the error so that closing cannot mask it.
            Closer closer = Closer.create();
            // test mimetype:
            String mimetype = item.mimetype;
            Log.d(TAG, "produceData: mimetype: " + mimetype);

            try {
                // The output stream is opened with append false, so an existing file under the
                // same key is truncated and overwritten.
                ByteStreams.copy(
                        closer.register(new BufferedInputStream(new FileInputStream(in.getFileDescriptor()))),
                        closer.register(new FileOutputStream(outFile, false)));
                // close in as soon as possible since we are going to read imported document back from disk:
                IOHelper.safelyClose(in);
                in = null;

                // Measured once after the copy and passed on as the space hint when writing the
                // preview fails.
                long documentSizeOnStorage = outFile.length();

                if (TextUtils.isEmpty(mimetype) || mimetype.endsWith("/*")) {
                    // in this case we have to try to figure it out ourselves:
                    TikaConfig tika = TikaConfig.getDefaultConfig();
                    Detector detector = tika.getDetector();
                    InputStream typeStream = null;
                    try {
                        typeStream = TikaInputStream.get(new FileInputStream(outFile));

                        Metadata metadata = new Metadata();
                        MediaType mediaType = detector.detect(typeStream, metadata);
                        mimetype = mediaType.toString();
                        Log.d(TAG, "produceData: got mimeType using Tika: " + mediaType);
                    } catch (IOException e) {
                        Log.e(TAG, "produceData: failed to use Tika for mime type detecetion: " + e);
                        // An IOException while the task is cancelled becomes a
                        // CancellationException; otherwise the detection failure is only logged.
                        if (isCancelled()) {
                            throw new CancellationException();
                        }
                    } finally {
                        IOHelper.safelyClose(typeStream);
                    }
                }

                // Unsupported types get no preview, so createdPreviewFile stays false and the
                // stored record has a null preview path.
                if (MimeTypeHelper.isSupportedForInAppPreview(mimetype)) {
                    boolean htmlPreviewContent = MimeTypeHelper.isHtml(mimetype);
                    if (htmlPreviewContent) {
                        // this we can copy as is:
                        try {
                            // HTML content needs no wrapping, so the preview is a byte copy of the
                            // stored file.
                            Files.copy(outFile, previewFile);
                            createdPreviewFile = true;
                        } catch (IOException e) {
                            if (isCancelled()) {
                                throw new CancellationException();
                            } else {
                                throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, documentSizeOnStorage);
                            }
                        }
                    } else {
                        // we have to make an html preview for the image or text
                        try {
                            // Failures here are mapped as in the HTML branch, and any non-IO
                            // failure goes through the session-action converter.
                            createPreviewContent(outFile, previewFile, mimetype);
                            createdPreviewFile = true;
                        } catch (IOException e) {
                            if (isCancelled()) {
                                throw new CancellationException();
                            } else {
                                throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, documentSizeOnStorage);
                            }
                        } catch (Throwable t) {
                            throw ErrorHelper.convertSimpleSessionActionError(t);
                        }
                    }
                }
            } catch (IOException e) {
                throw closer.rethrow(e);
            } finally {
                // The success path has already set the descriptor to null, so this only closes it
                // when an exception interrupted the copy.
                IOHelper.safelyClose(in);
                closer.close();
            }

            // The preview path is set only when a preview was actually written, and the mimetype
            // is the detected one if detection ran.
            ImportedDocument importedDocument = new ImportedDocument(
                    key,
                    outFile.getName(),
                    IOHelper.getDocumentDisplayName(item.context, item.uri.toString()),
                    mimetype,
                    item.timestamp,
                    outFile.length(),
                    createdPreviewFile ? previewFile.getAbsolutePath() : null);

            // The record is stored before returning, so a DAO failure falls into the error mapping
            // below and nothing is returned.
            new ImportedDocumentsDao(item.context).put(importedDocument);
            return importedDocument;

        } catch (FileNotFoundException e) {
            // Raised when the source uri cannot be opened or the storage file cannot be created; a
            // rethrown FileNotFoundException from the inner block also lands here.
            throw new DocuShareException(ErrorType.FILE_NOT_FOUND, e);
        } catch (IOException e) { // if throw from exception handling block above
            // The size comes from the source uri, not from the local copy, which may be
            // incomplete.
            long documentSize = IOHelper.getDocumentSize(item.context, item.uri.toString());
            throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, documentSize);
        } catch (Throwable t) {
            throw ErrorHelper.convertSimpleSessionActionError(t);
        }
    }

    private void createPreviewContent(File contentFile, File previewFile, String mimeType) throws IOException, DocuShareException {
        // The image is not embedded: the HTML points at the stored file through a file uri, so the
        // preview depends on that file staying in place.
        if (MimeTypeHelper.isSupportedImage(mimeType)) {
            String imageSrc = Uri.fromFile(contentFile).toString();
            savePreviewHtml(previewFile, HtmlHelper.getHtmlForImage(imageSrc));
        } else if (MimeTypeHelper.isSupportedText(mimeType)) {
            // The whole text is read into memory and decoded as UTF-8.
            String text = new String(IOHelper.read(contentFile), "UTF-8");
            savePreviewHtml(previewFile, HtmlHelper.getHtmlForText(text));
        } else {
            // should not happen:
            throw new DocuShareException(ErrorType.GENERIC, new RuntimeException("unexpected mimeType " + mimeType));
        }
    }

    private void savePreviewHtml(File previewFile, String html) throws IOException, DocuShareException {
        byte[] data = html.getBytes("UTF-8");
        try {
            IOHelper.save(previewFile, data);
        } catch (IOException e) {
            // When cancelled, the raw IOException is rethrown so the caller's isCancelled check
            // turns it into a CancellationException; otherwise the HTML's byte count is the space
            // hint.
            if (isCancelled()) {
                throw e;
            } else {
                throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, data.length);
            }
        }
    }
}
