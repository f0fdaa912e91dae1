/*
 * Keeps cancelled Download records as JSON under their integer ids, in the store derived from
 * DownloadDao's class plus the "cancelled" suffix.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

public class CancelledDownloadDao extends BaseIntegerIdDao<Download> {

    public CancelledDownloadDao(Context context) {
        super(context, DownloadDao.class, "cancelled", Download.class);
    }

    @Override
    protected int getIntId(Download entity) {
        return entity.id;
    }
}
