/*
 * Read-only content provider that exposes files in the app cache directory through content URIs
 * whose path is the file's name under that directory. Display name, size and MIME type come from
 * CachedDocumentsDao records keyed by file name, with fallbacks when a record or field is missing.
 * openFile limits access to the cache directory and then calls openFileHelper, which reads the
 * _data column from query to find the file to open.
 */
package com.cymelia.docushare.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.document.CachedDocumentsDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DocumentProvider extends ContentProvider {

  public static final Uri CONTENT_URI = Uri.parse("content://com.cymelia.docushare.android.files.documents/");

  private static final String[] COLUMNS = new String[]{
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_SIZE
  };

  /**
   * Created in onCreate, once the context is available.
   */
  private CachedDocumentsDao docAttributesStorage;

  public static Uri getUri(String externalFilePath) {
    // Keeps only the file name, so /some/dir/report.pdf maps to CONTENT_URI followed by
    // report.pdf.
    return Uri.parse(CONTENT_URI + new File(externalFilePath).getName());
  }

  @Override
  public boolean onCreate() {
    docAttributesStorage = new CachedDocumentsDao(getContext());
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
      throws FileNotFoundException {
    if (!("r".equals(mode))) {
      throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
    }
    // only files inside the cache directory may be opened
    String cacheDirPath;
    String filePath;
    try {
      // Canonical paths resolve .. and symbolic links, so a URI path such as /../files/x ends
      // outside the cache and is rejected. The trailing separator stops a sibling folder whose
      // name merely starts with the cache folder's name from passing the prefix test.
      cacheDirPath = getContext().getCacheDir().getCanonicalPath() + File.separator;
      filePath = getFileForUri(uri).getCanonicalPath();
    } catch (IOException e) {
      throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
    }
    if (!filePath.startsWith(cacheDirPath)) {
      throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
    }
    // openFileHelper queries this provider for the _data column and opens that path, which query
    // fills from getFileForUri.
    return openFileHelper(uri, mode);
  }

  private File getFileForUri(Uri uri) {
    // The URI path, leading slash included, is resolved under the cache directory.
    return new File(getContext().getCacheDir(), uri.getPath());
  }

  @Override
  public String getType(@NonNull Uri uri) {
    // Records are keyed by plain file name; a missing record or a null type gives
    // application/octet-stream.
    CachedDocument docAttributes = docAttributesStorage.get(getFileForUri(uri).getName());
    return docAttributes == null || docAttributes.mimetype == null ? "application/octet-stream" : docAttributes.mimetype;
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {

    if (projection == null) {
      projection = COLUMNS;
    }

    CachedDocument docAttributes = null;

    ArrayList<String> cols = new ArrayList<>(projection.length);
    Collections.addAll(cols, projection);

    // The DAO is read only when a metadata column is requested, so a _data-only query such as the
    // one openFileHelper makes skips the lookup.
    if (cols.contains(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ||
        cols.contains(DocumentsContract.Document.COLUMN_SIZE) ||
        cols.contains(DocumentsContract.Document.COLUMN_MIME_TYPE)) {
      docAttributes = docAttributesStorage.get(getFileForUri(uri).getName());
    }

    String[] resCols = new String[projection.length];
    Object[] row = new Object[projection.length];

    int i = 0;
    for (String col : projection) {
      if (DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(col)) {
        resCols[i] = DocumentsContract.Document.COLUMN_DISPLAY_NAME;
        // Without a stored name, the last URI segment, which is the file name, is shown.
        row[i++] = docAttributes == null || docAttributes.displayName == null ? uri.getLastPathSegment() : docAttributes.displayName;
      } else if (DocumentsContract.Document.COLUMN_SIZE.equals(col)) {
        resCols[i] = DocumentsContract.Document.COLUMN_SIZE;
        // A missing record or a stored size of zero or below is reported as -1.
        row[i++] = docAttributes == null || docAttributes.size <= 0 ? -1 : docAttributes.size;
      } else if (MediaStore.MediaColumns.DATA.equals(col)) {
        resCols[i] = col;
        row[i++] = getFileForUri(uri).getAbsolutePath();
      } else if (DocumentsContract.Document.COLUMN_MIME_TYPE.equals(col)) {
        resCols[i] = col;
        row[i++] = docAttributes == null || docAttributes.mimetype == null ? "application/octet-stream" : docAttributes.mimetype;
      }
    }

    resCols = Arrays.copyOf(resCols, i);
    row = Arrays.copyOf(row, i);

    MatrixCursor res = new MatrixCursor(resCols, 1);
    res.addRow(row);

    return res;
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("insert not supported");
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("delete not supported");
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values,
                    String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("update not supported");
  }

}
