/*
 * Stores NewVersionUpload records as JSON under their integer ids and hands out new ids from
 * 200000 upward. The counter is kept in its own preferences file, and the block does not overlap
 * the 100000s and 300000s used by the other DAOs.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Range;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

public class NewVersionUploadDao extends BaseIntegerIdDao<NewVersionUpload> {

    private static final Range<Integer> ID_RANGE = Range.closed(200000, 299999);

    private static final String ID_PREFS_NAME = "new_version_upload_id_prefs";
    private static final String ID_PREFS_KEY_ID = "id";
    private SharedPreferences idPrefs;

    public NewVersionUploadDao(Context context) {
        super(context, NewVersionUploadDao.class, NewVersionUpload.class);
        idPrefs = context.getSharedPreferences(ID_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected int getIntId(NewVersionUpload entity) {
        return entity.id;
    }

    /**
     * First call returns 200000; later calls return the stored id plus one. A result of 299999 or
     * more wraps back, e.g. stored 299998 gives 299999, which becomes 200000.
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
