/*
 * Adds a network check in front of DataTask's data production. produceResult throws an
 * API2DocuShareException of type NO_NETWORK when no network is connected. Otherwise DataTask wraps
 * produceData's output as a success.
 */
package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.error.API2DocuShareException;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.task.model.Result;

public abstract class API2NetworkingDataTask<Params, Progress, Data> extends DataTask<Params, Progress, Data> {
	
	protected final Context context;
	
	public API2NetworkingDataTask(Context context) {
        // A null context throws NullPointerException here, and only the application context is
        // kept.
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
    }
	
	@Override
	protected Result<Data> produceResult(Params... params) throws Exception {
		ensureNetworkAvailability();
        return super.produceResult(params);
	}
	
	protected void ensureNetworkAvailability() throws API2DocuShareException {
        if (!NetworkHelper.isAnyNetworkConnected(context)) {
            throw new API2DocuShareException(API2ErrorType.NO_NETWORK);
        }
    }

}
