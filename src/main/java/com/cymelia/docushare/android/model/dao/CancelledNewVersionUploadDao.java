/*
 * Keeps cancelled NewVersionUpload records as JSON under their integer ids, in the store derived
 * from NewVersionUploadDao's class plus the "cancelled" suffix.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

public class CancelledNewVersionUploadDao extends BaseIntegerIdDao<NewVersionUpload> {

    public CancelledNewVersionUploadDao(Context context) {
        super(context, NewVersionUploadDao.class, "cancelled", NewVersionUpload.class);
    }

    @Override
    protected int getIntId(NewVersionUpload entity) {
        return entity.id;
    }
}
