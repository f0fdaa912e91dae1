package com.cymelia.docushare.android.task.base;

import com.cymelia.docushare.android.task.model.Result;

/**
 * Base class for task which should produce data. Difference from plain
 * {@link ResultTask} is that if no exception is thrown that data will
 * be wrapped to success object so client should assume success if exception wasn't thrown.
 */
public abstract class DataTask<Params, Progress, Data> extends ResultTask<Params, Progress, Data> {

    @Override
    protected Result<Data> produceResult(Params... params) throws Exception {
        // Whatever produceData returns, null included, is reported as success; failure can only be
        // signalled by throwing.
        return Result.success(produceData(params));
    }

    protected abstract Data produceData(Params... params) throws Exception;
}
