/*
 * Document provider for imported files. It plugs the imported-documents DAO into
 * BaseDocumentProvider, and its shared HELPER keeps those files in a subfolder of the app's
 * private files directory, named by a string resource and served under the imported-files
 * authority.
 */
package com.cymelia.docushare.android.provider;

import android.content.Context;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;

import java.io.File;

public class ImportedDocumentProvider extends BaseDocumentProvider<ImportedDocument, ImportedDocumentsDao> {
  public static final ImportedDocumentHelper HELPER = new ImportedDocumentHelper();

  public ImportedDocumentProvider() {
    super(HELPER);
  }

  @Override
  protected ImportedDocumentsDao createDao() {
    return new ImportedDocumentsDao(getContext());
  }

  public static class ImportedDocumentHelper extends BaseDocumentHelper<ImportedDocument> {
    public ImportedDocumentHelper() {
      super(R.string.files_authority_imported);
    }

    @Override
    protected File getDocumentFolder(Context context) {
      // The folder sits under getFilesDir, so it is private to the app.
      return new File(context.getFilesDir(), context.getString(R.string.files_path_imported));
    }
  }
}
