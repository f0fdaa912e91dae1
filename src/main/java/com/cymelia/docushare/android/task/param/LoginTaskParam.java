/*
 * Input for a login task: the account to sign in with and an Android Context, which is held for as
 * long as this object lives.
 */
package com.cymelia.docushare.android.task.param;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.Account;

public class LoginTaskParam {

	public final Account account;
	public final Context context;

	public LoginTaskParam(Account account, Context context) {
		this.account = account;
		this.context = context;
	}

}
