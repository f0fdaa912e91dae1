/*
 * Read-only content provider that serves the bundled assets listed in the Asset enum through
 * content URIs. A URI is valid only if its path is an Asset name registered in the URI matcher.
 * getUri builds such URIs, openAssetFile opens the matching packaged file, and getType and query
 * report its MIME type and display metadata. Insert, delete and update always throw.
 */
package com.cymelia.docushare.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cymelia.docushare.android.helpers.I18NHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AssetsProvider extends ContentProvider {
  private static final String TAG = AssetsProvider.class.getSimpleName();

  private static final String PROVIDER_NAME = "com.cymelia.docushare.android.files.assets";

  private static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/");

  private static final int CODE_HELP = 0;
  private static final int CODE_TERMS_OF_USE = 1;

  /**
   * Maps each asset name, used as the URI path, to a code, so a URI whose path is help matches
   * CODE_HELP; any other path yields NO_MATCH.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(PROVIDER_NAME, Asset.HELP.name, CODE_HELP);
    URI_MATCHER.addURI(PROVIDER_NAME, Asset.TERMS_OF_USE.name, CODE_TERMS_OF_USE);
  }

  /**
   * Default projection, used when the caller passes null.
   */
  private static final String[] COLUMNS = new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_SIZE};

  public static Uri getUri(Asset asset) {
    // Appends the asset name to the base URI; for example, HELP gives a URI ending in /help, which
    // the matcher accepts.
    return Uri.parse(CONTENT_URI + asset.name);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode)
      throws FileNotFoundException {
    // Unknown URIs surface as FileNotFoundException, the exception openAssetFile declares, instead
    // of the IllegalArgumentException thrown by ensureUri.
    try {
      ensureUri(uri);
    } catch (IllegalArgumentException e) {
      throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
    }
    // Only plain read mode is served; modes such as "w" or "rw" are rejected.
    if (!("r".equals(mode))) {
      throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
    }

    try {
      // After ensureUri, getAssetForUri always finds an entry. openFd needs the asset stored
      // uncompressed in the package; otherwise it throws an IOException, which is reported here as
      // not found.
      return getContext().getAssets().openFd(getAssetForUri(uri).getFileName());
    } catch (IOException e) {
      Log.e(TAG, "openAssetFile: " + uri, e);
      throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
    }
  }

  private Asset getAssetForUri(Uri uri) {
    // Returns null for a segment that is not an Asset name, so call this only after ensureUri.
    return Asset.forName(uri.getLastPathSegment());
  }

  @Override
  public String getType(@NonNull Uri uri) {
    // Unlike openAssetFile, an unknown URI here throws IllegalArgumentException.
    ensureUri(uri);
    return getAssetForUri(uri).mimeType;
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    ensureUri(uri);
    if (projection == null) {
      projection = COLUMNS;
    }
    Asset asset = getAssetForUri(uri);
    ArrayList<String> cols = new ArrayList<>(projection.length);
    Collections.addAll(cols, projection);

    String[] resCols = new String[projection.length];
    Object[] row = new Object[projection.length];

    // i counts only recognised columns; unknown names are skipped and the arrays are trimmed to i
    // below. For example, the projection {_display_name, foo, mime_type} gives a cursor with two
    // columns.
    int i = 0;
    for (String col : projection) {
      if (DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(col)) {
        resCols[i] = DocumentsContract.Document.COLUMN_DISPLAY_NAME;
        row[i++] = asset.displayName;
      } else if (DocumentsContract.Document.COLUMN_SIZE.equals(col)) {
        resCols[i] = DocumentsContract.Document.COLUMN_SIZE;
        // An asset's size is not known here, so -1 is reported.
        row[i++] = (long) -1;
      } else if (DocumentsContract.Document.COLUMN_MIME_TYPE.equals(col)) {
        resCols[i] = col;
        row[i++] = asset.mimeType;
      }
    }

    resCols = Arrays.copyOf(resCols, i);
    row = Arrays.copyOf(row, i);

    // Always exactly one row, for the single asset the URI names.
    MatrixCursor res = new MatrixCursor(resCols, 1);
    res.addRow(row);

    return res;
  }

  private void ensureUri(Uri uri) {
    switch (URI_MATCHER.match(uri)) {
      case CODE_HELP:
      case CODE_TERMS_OF_USE:
        break;
      default:
        throw new IllegalArgumentException("Unknown uri " + uri);
    }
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

  public enum Asset {
    HELP("help", "application/pdf", "Xerox Mobile Client for DocuShare User Guide.pdf"),
    TERMS_OF_USE("terms_of_use", "application/pdf", "Terms of Use for Mobile Client for DocuShare.pdf");

    private final String name;
    public final String mimeType;
    private final String displayName;

    Asset(String name, String mimeType, String displayName) {
      this.name = name;
      this.mimeType = mimeType;
      this.displayName = displayName;
    }

    /**
     * Linear search over the entries; returns null when no name matches.
     */
    private static Asset forName(String name) {
      for (Asset asset : values()) {
        if (asset.name.equals(name)) {
          return asset;
        }
      }
      return null;
    }

    public String getFileName() {
      // Builds the packaged file name from the asset name, a hyphen and the current translation's
      // language id. Each language therefore needs its own file, and if one is missing, openFd
      // fails.
      return name + "-" + I18NHelper.Translation.getCurrentTranslation().getLanguageId() + ".jpg";
    }
  }
}
