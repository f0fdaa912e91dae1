/*
 * Base for FileProvider subclasses that expose stored document files and answer metadata queries
 * from a DAO record rather than from the file itself. A subclass supplies the DAO through
 * createDao, which onCreate calls, and a BaseDocumentHelper that knows the storage folder. Records
 * are looked up by the URI's last path segment, and the helper turns a record into its File or
 * into a FileProvider content URI.
 */
package com.cymelia.docushare.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;

import java.io.File;
import java.util.Arrays;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;

public abstract class BaseDocumentProvider<DocumentItem extends BaseDocument, FileDao extends BaseDocumentDao<DocumentItem>> extends FileProvider {
  protected static final String[] COLUMNS = new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_SIZE};
  /**
   * Shared with the subclass's static HELPER; used here only to fill the _data column.
   */
  private final BaseDocumentHelper<DocumentItem> documentHelper;
  protected FileDao dao;

  public BaseDocumentProvider(BaseDocumentHelper<DocumentItem> documentHelper) {
    this.documentHelper = checkNotNull(documentHelper);
  }

  @Override
  public boolean onCreate() {
    // getContext only returns a context once onCreate runs, so the DAO is created here rather than
    // in the constructor.
    dao = createDao();
    return super.onCreate();
  }

  @Override
  public String getType(@NonNull Uri uri) {
    // The last path segment must name a stored record, because the result is dereferenced without
    // a null check.
    DocumentItem item = dao.get(uri.getLastPathSegment());
    String mimeType = item.mimetype;
    if (isNullOrEmpty(mimeType)) {
      // Falls back to FileProvider's type, which is guessed from the file extension.
      mimeType = super.getType(uri);
    }
    return mimeType;
  }

  @Override
  public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                      @Nullable String[] selectionArgs, @Nullable String sortOrder) {

    DocumentItem item = dao.get(uri.getLastPathSegment());
    if (projection == null) {
      projection = COLUMNS;
    }

    String[] columns = new String[projection.length];
    Object[] row = new Object[projection.length];

    // Only known columns are copied and the arrays are trimmed to i, so unknown names in the
    // projection are dropped.
    int i = 0;
    for (String col : projection) {
      if (DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(col)) {
        columns[i] = DocumentsContract.Document.COLUMN_DISPLAY_NAME;
        row[i++] = item.displayName;
      } else if (DocumentsContract.Document.COLUMN_SIZE.equals(col)) {
        columns[i] = DocumentsContract.Document.COLUMN_SIZE;
        row[i++] = item.size;
      } else if (DocumentsContract.Document.COLUMN_MIME_TYPE.equals(col)) {
        columns[i] = col;
        // Null or empty types are reported here as application/octet-stream.
        row[i++] = isNullOrEmpty(item.mimetype) ? "application/octet-stream" : item.mimetype;
      } else if (MediaStore.MediaColumns.DATA.equals(col)) {
        columns[i] = col;
        // Resolves the on-disk path through the helper, which also creates the storage folder if
        // it is absent.
        row[i++] = documentHelper.getDocument(getContext(), item).getAbsolutePath();
      }
    }

    columns = Arrays.copyOf(columns, i);
    row = Arrays.copyOf(row, i);

    MatrixCursor res = new MatrixCursor(columns, 1);
    res.addRow(row);

    return res;
  }

  @Override
  public int delete(@NonNull Uri uri, @Nullable String selection,
                    @Nullable String[] selectionArgs) {
    throw new UnsupportedOperationException("No external delets");
  }

  protected abstract FileDao createDao();

  public abstract static class BaseDocumentHelper<DocumentItem extends BaseDocument> {
    private final int authorityStringResId;

    public BaseDocumentHelper(int authorityStringResId) {
      this.authorityStringResId = authorityStringResId;
    }

    public File getDocument(Context context, String fileName) {
      // mkdir creates only the last folder level and its result is ignored, so the File is
      // returned whether the folder already existed or creation failed; the parent must already
      // exist.
      File documentFolder = getDocumentFolder(context);

      // force-create folder
      //noinspection ResultOfMethodCallIgnored
      documentFolder.mkdir();

      return new File(documentFolder, fileName);
    }

    public File getDocument(Context context, DocumentItem documentItem) {
      return getDocument(context, documentItem.fileName);
    }

    protected abstract File getDocumentFolder(Context context);

    public Uri getUri(Context context, DocumentItem documentItem) {
      // getUriForFile needs the authority from the resource to match a declared FileProvider whose
      // paths cover this file, otherwise it throws IllegalArgumentException.
      return getUriForFile(context,
          context.getString(authorityStringResId),
          getDocument(context, documentItem));
    }
  }
}
