/*
 * Stores NewDocumentUpload records as JSON under their integer ids and hands out new ids from
 * 100000 upward. The counter is kept in a separate preferences file, and the block does not
 * overlap the 200000s and 300000s used by the other DAOs.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Range;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

public class NewDocumentUploadDao extends BaseIntegerIdDao<NewDocumentUpload> {

    private static final Range<Integer> ID_RANGE = Range.closed(100000, 199999);

    private static final String ID_PREFS_NAME = "upload_id_prefs";
    private static final String ID_PREFS_KEY_ID = "id";
    private SharedPreferences idPrefs;

    public NewDocumentUploadDao(Context context) {
        super(context, NewDocumentUploadDao.class, NewDocumentUpload.class);
        idPrefs = context.getSharedPreferences(ID_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected int getIntId(NewDocumentUpload entity) {
        return entity.id;
    }

    /**
     * First call returns 100000; later calls return the stored id plus one. A result of 199999 or
     * more wraps back, e.g. stored 199998 gives 199999, which becomes 100000.
     */
    public int assignId() {
        int id = idPrefs.getInt(ID_PREFS_KEY_ID, -1);
        id = id == -1 ? ID_RANGE.lowerEndpoint().intValue() : id + 1;
        if (id >= ID_RANGE.upperEndpoint().intValue())
            id = ID_RANGE.lowerEndpoint().intValue();
        // commit writes synchronously, so the next call reads the id just issued.
        idPrefs.edit().putInt(ID_PREFS_KEY_ID, id).commit();
        return id;
    }
}
