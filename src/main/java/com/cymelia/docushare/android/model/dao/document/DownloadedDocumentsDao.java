/*
 * Binds the generic base document DAO to DownloadedDocument records by passing the context, its
 * own class and the record class to the base constructor.
 */
package com.cymelia.docushare.android.model.dao.document;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;

public class DownloadedDocumentsDao extends BaseDocumentDao<DownloadedDocument> {

  public DownloadedDocumentsDao(Context context) {
    super(context, DownloadedDocumentsDao.class, DownloadedDocument.class);
  }
}
