/*
 * Base for fragments that work on one document type. The subclass supplies the DAO through
 * createDocumentDao during onCreate. The helper given to the constructor turns a document into a
 * Uri for the host activity.
 */
package com.cymelia.docushare.android.fragment.base;

import android.net.Uri;
import android.os.Bundle;

import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;
import com.cymelia.docushare.android.provider.BaseDocumentProvider;

public abstract class BaseDocumentFragment<Document extends BaseDocument> extends BaseFragment {

    protected final BaseDocumentProvider.BaseDocumentHelper<Document> documentHelper;
    /**
     * Null until onCreate runs, so subclasses must not use it before that.
     */
    protected BaseDocumentDao<Document> documentDao;


    protected BaseDocumentFragment(BaseDocumentProvider.BaseDocumentHelper<Document> documentHelper) {
        this.documentHelper = documentHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        documentDao = createDocumentDao();
    }

    protected abstract BaseDocumentDao<Document> createDocumentDao();

    protected Uri getUri(Document document) {
        return documentHelper.getUri(getActivity(), document);
    }
}
