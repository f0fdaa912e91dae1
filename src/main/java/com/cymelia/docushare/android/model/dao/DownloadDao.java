/*
 * Stores Download records as JSON under their integer ids and hands out new ids from 300000
 * upward. The last id is kept in its own preferences file, and the block does not overlap the
 * upload DAOs' blocks of 100000s and 200000s.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Range;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

public class DownloadDao extends BaseIntegerIdDao<Download> {

    private static final Range<Integer> ID_RANGE = Range.closed(300000, 399999);

    private static final String ID_PREFS_NAME = "download_for_offline_id_prefs";
    private static final String ID_PREFS_KEY_ID = "id";
    private SharedPreferences idPrefs;

    public DownloadDao(Context context) {
        super(context, DownloadDao.class, Download.class);
        idPrefs = context.getSharedPreferences(ID_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected int getIntId(Download entity) {
        return entity.id;
    }

    /**
     * First call returns 300000; later calls return the stored id plus one. A result of 399999 or
     * more wraps back, e.g. stored 399998 gives 399999, which becomes 300000.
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
