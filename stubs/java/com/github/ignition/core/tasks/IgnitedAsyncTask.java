// Stand-in for ignition's IgnitedAsyncTask: ignition is not served. An AsyncTask bound to a context.
package com.github.ignition.core.tasks;

import android.content.Context;
import android.os.AsyncTask;

public abstract class IgnitedAsyncTask<ContextT extends Context, ParameterT, ProgressT, ReturnT>
        extends AsyncTask<ParameterT, ProgressT, ReturnT> {

    private ContextT context;
    private Exception error;

    public void connect(ContextT context) {
        this.context = context;
    }

    public void disconnect() {
        context = null;
    }

    public ContextT getContext() {
        return context;
    }

    /** The work, done in the background; an exception ends in onTaskFailed. */
    public abstract ReturnT run(ParameterT... params) throws Exception;

    public boolean onTaskSuccess(ContextT context, ReturnT result) {
        return false;
    }

    public boolean onTaskFailed(ContextT context, Exception error) {
        return false;
    }

    @Override
    protected final ReturnT doInBackground(ParameterT... params) {
        try {
            return run(params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(ReturnT result) {
        if (error != null) {
            onTaskFailed(context, error);
        } else {
            onTaskSuccess(context, result);
        }
    }
}
