/*
 * Binds the generic base document DAO to ImportedDocument records by passing the context, its own
 * class and the record class to the base constructor.
 */
package com.cymelia.docushare.android.model.dao.document;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;

public class ImportedDocumentsDao extends BaseDocumentDao<ImportedDocument> {

  public ImportedDocumentsDao(Context context) {
    super(context, ImportedDocumentsDao.class, ImportedDocument.class);
  }
}
