/*
 * Binds the generic base document DAO to CachedDocument records by passing the context, its own
 * class and the record class to the base constructor.
 */
package com.cymelia.docushare.android.model.dao.document;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;

public class CachedDocumentsDao extends BaseDocumentDao<CachedDocument> {

  public CachedDocumentsDao(Context context) {
    super(context, CachedDocumentsDao.class, CachedDocument.class);
  }
}
