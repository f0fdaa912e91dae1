/*
 * Checks connectivity through the application context held by ContextDataTask before any data is
 * produced. With no network, produceResult throws a DocuShareException of type NO_NETWORK, which
 * ResultTask turns into a failed Result; otherwise DataTask wraps produceData's output as success.
 */
package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.task.model.Result;

/**
 * Special task which check network availability before execution
 */
public abstract class NetworkingDataTask<Params, Progress, Data> extends ContextDataTask<Params, Progress, Data> {

    public NetworkingDataTask(Context context) {
        super(context);
    }

    @Override
    protected Result<Data> produceResult(Params... params) throws Exception {
        ensureNetworkAvailability();
        return super.produceResult(params);
    }

    protected void ensureNetworkAvailability() throws DocuShareException {
        if (!NetworkHelper.isAnyNetworkConnected(getContext())) {
            throw new DocuShareException(ErrorType.NO_NETWORK);
        }
    }
}
