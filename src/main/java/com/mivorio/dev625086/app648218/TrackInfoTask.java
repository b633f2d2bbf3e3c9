/*
 * Fixes the AsyncTask plumbing so subclasses write only load and deliver. doInBackground passes
 * the first parameter to load on the worker thread, and onPostExecute passes the result to deliver
 * on the main thread.
 */
package com.mivorio.dev625086.app648218;

import android.os.AsyncTask;

/**
 * Base of the tasks that read what a track is about in the background and hand the result to
 * their listener on the main thread. A cancelled task tells nothing.
 *
 * @param <Params> What the track is read from.
 * @param <Result> What is read.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        // Only params[0] is read: executing with no argument throws, and extra arguments are
        // ignored.
        return load(params[0]);
    }

    @Override
    protected final void onPostExecute(Result result) {
        // AsyncTask calls onCancelled instead of onPostExecute after cancel, so deliver never runs
        // for a cancelled task.
        deliver(result);
    }

    /**
     * Runs in the background. Never returns null.
     */
    protected abstract Result load(Params source);

    protected abstract void deliver(Result result);
}
