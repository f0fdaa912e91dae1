/*
 * Runs produceResult on the AsyncTask background thread and turns any thrown Exception into
 * Result.fail, so doInBackground hands back a Result instead of throwing.
 */
package com.cymelia.docushare.android.task.base;

import android.os.AsyncTask;

import com.cymelia.docushare.android.task.model.Result;

public abstract class ResultTask<Params, Progress, Data> extends AsyncTask<Params, Progress, Result<Data>> {

    @Override
    protected Result<Data> doInBackground(Params... params) {
        Result<Data> result;
        try {
            result = produceResult(params);
        }
        catch (Exception e) {
            result = Result.fail(e);
        }
        return result;
    }

    protected abstract Result<Data> produceResult(Params... params) throws Exception;
}
