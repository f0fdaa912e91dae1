/*
 * Stores Account objects as JSON in the preferences store built for AccountDao, keyed by each
 * account's string id.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.base.BaseDao;

public class AccountDao extends BaseDao<Account> {

    public AccountDao(Context context) {
        super(context, AccountDao.class, Account.class);
    }

    @Override
    protected String getId(Account entity) {
        return entity.id;
    }
}
