package com.cymelia.docushare.android.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

/**
 * This class provides helper methods for working with images.
 */
@SuppressWarnings("unused")
public class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();

    /**
     * Printed by logExifData in this order. Tags absent from the image print as "null".
     */
    public static final ImmutableList<String> EXIF_TAGS = ImmutableList.of(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_APERTURE,
            ExifInterface.TAG_ISO,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_PROCESSING_METHOD
    );

    /**
     * This method builds an ExifInterface instance for given Uri and reads orientation attribute.
     *
     * @param context context to construct ExifInterface instance for the image.
     * @param uri     image uri.
     * @return exif orientation value or ExifInterface.ORIENTATION_NORMAL.
     */
    public static int getExifOrientation(Context context, Uri uri) {
        // Returned whenever nothing can be read.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // File URIs are read from EXIF on disk. Other schemes query the content resolver, whose
        // orientation column is in degrees.
        if ("file".equals(uri.getScheme())) {
            ExifInterface exifInterface = null;

            try {
                exifInterface = new ExifInterface(uri.getPath());
            } catch (IOException e) {
                // A read failure is logged, and normal orientation is returned.
                Log.e(TAG, "failed to read EXIF data for " + uri, e);
            }

            if (exifInterface != null) {
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } else {
            // The column holds degrees (0, 90, 180, 270), converted to EXIF constants below.
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};

            Cursor cursor = context.getContentResolver().query(uri,
                    orientationColumn,
                    null, null, null);

            // query may return null, and then normal orientation stays. The cursor is closed in
            // finally even if reading throws.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(orientationColumn[0]);
                        int orientationDegrees = cursor.getInt(columnIndex);
                        orientation = convertOrientationFromDegreesToExif(orientationDegrees);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return orientation;
    }

    /**
     * This method reads EXIF data for the given image uri and returns ExifInterface instance.
     *
     * @param uri image uri.
     * @return constructed ExifInterface instance or null if EXIF data cannot be accessed.
     */
    public static ExifInterface readExifData(Uri uri) {
        // Only file URIs are read; any other scheme returns null.
        ExifInterface exifInterface = null;
        if ("file".equals(uri.getScheme())) {
            try {
                exifInterface = new ExifInterface(uri.getPath());
            } catch (IOException e) {
                Log.e(TAG, "failed to read EXIF data for " + uri, e);
            }
        } else {
            Log.d(TAG, "Reading EXIF data for content uri is not implemented");
        }
        return exifInterface;
    }

    /**
     * This method reads and log EXIF attributes of the image by given uri.
     *
     * @param uri image uri.
     */
    public static void logExifData(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            ExifInterface exifInterface;
            try {
                exifInterface = new ExifInterface(uri.getPath());
            } catch (IOException e) {
                Log.d(TAG, "failed to read EXIF data for " + uri, e);
                return;
            }
            StringBuilder sb = new StringBuilder(256);
            sb.append("Exif data for ").append(uri).append(":");
            for (int i = 0, count = EXIF_TAGS.size(); i < count; i++) {
                String key = EXIF_TAGS.get(i);
                sb.append("\n    ").append(key).append(": ")
                        .append(exifInterface.getAttribute(key));
            }
            Log.i(TAG, sb.toString());
        } else {
            Log.d(TAG, "Reading EXIF data for content uri is not implemented");
        }
    }

    /**
     * This method converts image orientation from degrees to corresponding ExifInterface definition.
     *
     * @param deg orientation value in degrees.
     * @return ExifInterface orientation const.
     */
    public static int convertOrientationFromDegreesToExif(int deg) {
        // Only exactly 90, 180 and 270 map to rotations. Anything else, including 360 or
        // negatives, gives normal.
        int value;
        switch (deg) {
            case 90:
                value = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                value = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                value = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                value = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        return value;
    }

    /**
     * This method returns a Bitmap oriented according to the given EXIF orientation attribute.
     * If a transformation is applied, the source bitmap is recycled.
     *
     * @param src input image.
     * @param orientationAttr exif orientation attribute.
     * @return oriented {@link Bitmap} instance, or {@code src} if no transformation is needed.
     */
    public static Bitmap fixOrientation(Bitmap src, int orientationAttr) {
        // Positive angles rotate clockwise on screen. createBitmap moves the result back into
        // bounds, so negative coordinates after a mirror are fine.
        Matrix matrix = new Matrix();
        switch (orientationAttr) {
            case ExifInterface.ORIENTATION_NORMAL:
                // No copy is made, and src is not recycled, so the caller keeps the same instance.
                return src;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: // 180° rotate left with vertical flip
                matrix.setRotate(180);
                // Rotating 180 maps (x, y) to (-x, -y); mirroring x then gives (x, -y), a plain
                // vertical flip.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // -90 equals 270 clockwise.
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE: //rotate right 90° flipping image
                matrix.setRotate(90);
                // Rotating 90 maps (x, y) to (-y, x); the mirror gives (y, x), swapping axes.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE: //rotate left 90° flipping image
                matrix.setRotate(-90);
                // Rotating -90 maps (x, y) to (y, -x); the mirror gives (-y, -x).
                matrix.postScale(-1, 1);
                break;
            default:
                return src;
        }
        // Bounds are recomputed, so 90-degree cases swap width and height; filtering smooths the
        // resampling.
        Bitmap result = Bitmap.createBitmap(src, 0, 0,
                src.getWidth(), src.getHeight(), matrix, true);
        // src is recycled, so callers must use only the returned bitmap afterwards.
        src.recycle();
        return result;
    }
}
