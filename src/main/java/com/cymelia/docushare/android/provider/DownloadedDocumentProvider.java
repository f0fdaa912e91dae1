/*
 * Document provider for downloaded files. It plugs the downloaded-documents DAO into
 * BaseDocumentProvider, and its shared HELPER keeps those files in a subfolder of the app's
 * private files directory, named by a string resource and served under the downloaded-files
 * authority.
 */
package com.cymelia.docushare.android.provider;

import android.content.Context;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;

import java.io.File;

public class DownloadedDocumentProvider extends BaseDocumentProvider<DownloadedDocument, DownloadedDocumentsDao> {

  public static final DownloadedDocumentHelper HELPER = new DownloadedDocumentHelper();

  public DownloadedDocumentProvider() {
    super(HELPER);
  }

  @Override
  protected DownloadedDocumentsDao createDao() {
    return new DownloadedDocumentsDao(getContext());
  }

  public static class DownloadedDocumentHelper extends BaseDocumentHelper<DownloadedDocument> {

    public DownloadedDocumentHelper() {
      super(R.string.files_authority_downloaded);
    }

    @Override
    protected File getDocumentFolder(Context context) {
      // The folder sits under getFilesDir, so it is private to the app.
      return new File(context.getFilesDir(), context.getString(R.string.files_path_downloaded));
    }
  }
}
