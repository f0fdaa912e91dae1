/*
 * Keeps cancelled NewDocumentUpload records as JSON under their integer ids, in the store derived
 * from NewDocumentUploadDao's class plus the "cancelled" suffix.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

public class CancelledNewDocumentUploadDao extends BaseIntegerIdDao<NewDocumentUpload> {

    public CancelledNewDocumentUploadDao(Context context) {
        super(context, NewDocumentUploadDao.class, "cancelled", NewDocumentUpload.class);
    }

    @Override
    protected int getIntId(NewDocumentUpload entity) {
        return entity.id;
    }
}
