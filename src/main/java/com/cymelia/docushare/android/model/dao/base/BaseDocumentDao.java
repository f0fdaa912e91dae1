/*
 * Stores documents as JSON, keyed by the string id field that every BaseDocument subtype carries.
 */
package com.cymelia.docushare.android.model.dao.base;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.BaseDocument;

public class BaseDocumentDao<DocumentItem extends BaseDocument> extends BaseDao<DocumentItem> {
    public BaseDocumentDao(Context context, Class<? extends BaseDocumentDao<DocumentItem>> daoClass,
            Class<DocumentItem> entityClass) {
        super(context, daoClass, entityClass);
    }

    @Override
    protected String getId(DocumentItem entity) {
        return entity.id;
    }

}
