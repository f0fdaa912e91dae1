/*
 * Fills in a PreUploadDocumentData before an upload and returns the same object, mutated. It loads
 * the type definition and every descendant of the base type if none is set yet, and picks a
 * default title when none exists. Media types get a resource title stamped with the current date
 * plus the source file's extension, and other files take the source display name. Photos also get
 * a downscaled, orientation-corrected preview bitmap. IO errors while building that preview are
 * ignored; other failures go through the usual session error conversion.
 */
package com.cymelia.docushare.android.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.common.io.Files;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.function.time.MediaTitleDateFormatFunction;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.ImageHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.model.DocumentMediaType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;

public class GetObjectTypeTask extends BaseSessionTask<PreUploadDocumentData, Void, PreUploadDocumentData> {
    private static final String TAG = GetObjectTypeTask.class.getSimpleName();

    public GetObjectTypeTask(Session session, Context context) {
        super(session, context);
        
    }
    
    @Override
    protected PreUploadDocumentData produceData(PreUploadDocumentData... args) throws Exception {
        try {
            final PreUploadDocumentData data = args[0];

            // Skipped once a type is set, so a rerun on the same data does not fetch the types
            // again.
            if(data.getObjectType() == null) {
                final ObjectType typeDefinition = session.getTypeDefinition(data.objectTypeId);
                // Depth -1 asks for all descendant levels, and true includes property definitions.
                final List<Tree<ObjectType>> typeDescendants = session.getTypeDescendants(data.baseTypeId, -1/*depth*/ , true);

                data.setResult(typeDescendants, typeDefinition);
            }
            
            if(data.documentTitle == null) {
                if(DocumentMediaType.isMediaType(data.mediaType)) {
                    // set temporary title based on mediaType
                    final int titleId = getDefaultMediaDocumentTitleResId(data);
                    // The formatted current date is the format argument of the title resource.
                    final String dateFormatted = new MediaTitleDateFormatFunction().apply(new Date());
                    
                    data.documentTitle = getContext().getString(titleId, dateFormatted);
                    
                    final String srcFilename = IOHelper.getDocumentDisplayName(getContext(), data.uri);
                    if(srcFilename != null) {
                        // The extension is empty when the source has no display name.
                        data.srcMediaFileExtension = Files.getFileExtension(srcFilename);
                    } else {
                        data.srcMediaFileExtension = "";
                    }
                } else {
                    // May be null if no display name is found for the URI.
                    data.documentTitle = IOHelper.getDocumentDisplayName(getContext(), data.uri);
                }
            }

            // Only photos get a bitmap preview.
            if(data.mediaType == DocumentMediaType.PHOTO) {
                try {
                    loadPreview(data);
                } catch (IOException e) {
                    /* 
                     * issues with IO operations to create bitmap preview are not considered to prohibit continuing with upload process
                     */
                }
            }
            
            return data;
        } catch (Exception e) {
            throw ErrorHelper.convertSimpleSessionActionError(e);
        }
    }
    
    /**
     * Maps photo, video and audio to their default title resources; any other media type throws.
     */
    private int getDefaultMediaDocumentTitleResId(PreUploadDocumentData data) {
        final int result;
        
        switch (data.mediaType) {
            case PHOTO:
                result = R.string.default_photo_document_name;
                break;
                
            case VIDEO:
                result = R.string.default_video_document_name;
                break;
                
            case AUDIO:
                result = R.string.default_audio_document_name;
                break;

            default:
                throw new RuntimeException("unexpected data.mediaType " + data.mediaType);
        }
        
        return result;
    }
    
    /**
     * Decodes in two passes: the first reads only bounds to choose a sample size, the second
     * decodes the pixels. For example, a width of 1900 and target 800 gives inSampleSize 1900 /
     * 800 = 2.
     */
    private void loadPreview(PreUploadDocumentData data) throws FileNotFoundException {
        final Uri uri = Uri.parse(data.uri);
        
        final Context context = getContext();
        final ContentResolver cr = context.getContentResolver();
        
        // The stream is opened twice because the bounds pass consumes it.
        InputStream is = cr.openInputStream(uri);
        try {
            final Resources resources = context.getResources();
            final int targetWidth = resources.getDimensionPixelSize(R.dimen.upload_preview_max_width);
            
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            BitmapFactory.decodeStream(is, null, options);
            // Closed before reopening the URI for the pixel pass.
            IOHelper.safelyClose(is);
            if (options.outWidth > targetWidth) {
                Log.v(TAG, "Sampling preview: " + options.outWidth + " > " + targetWidth);
                options.inSampleSize = options.outWidth / targetWidth;
            } else {
                Log.v(TAG, "Not sampling preview: " + options.outWidth + " <= " + targetWidth);
            }
            options.inJustDecodeBounds = false;
            
            is = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            IOHelper.safelyClose(is);
            is = null;
            
            // A null decode result leaves the data without a preview.
            if (bitmap != null) {
                Log.v(TAG, "Decoded preview bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                
                final int orientation = ImageHelper.getExifOrientation(context, uri);
                // The bitmap is rotated according to the EXIF orientation read from the same URI.
                bitmap = ImageHelper.fixOrientation(bitmap, orientation);
                data.setPreview(bitmap);
            }
        } finally {
            // Covers exceptions between opening and closing; after a normal close, is is already
            // null.
            IOHelper.safelyClose(is);
        }
    }
}
