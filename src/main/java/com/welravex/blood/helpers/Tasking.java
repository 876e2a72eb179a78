/*
 * Runs a callback's three steps through AsyncTask: onPreExecute on the thread that calls execute,
 * doInBackground on a worker, then onPostExecute on the main thread.
 */
package com.welravex.blood.helpers;

import android.os.AsyncTask;

/**
 * Helper class for executing background tasks with callbacks
 */
public class Tasking extends AsyncTask<Object, Void, Void> {

    public interface AsyncTaskResult {
        void onPreExecute();

        void doInBackground();

        void onPostExecute();
    }

    private AsyncTaskResult result;

    @SuppressWarnings("WeakerAccess")
    public static Tasking newInstance(AsyncTaskResult result) {
        Tasking task = new Tasking();
        task.result = result;
        return task;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (result != null) result.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Any arguments passed to execute are ignored, and a null callback makes every step do
        // nothing.
        if (result != null) result.doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (result != null) result.onPostExecute();
    }

}
