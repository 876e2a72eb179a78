/*
 * Checks internet access with Utils.hasInternet on a background thread and passes the answer to an
 * optional callback on the main thread. Create it with newInstance and start it with execute.
 */
package com.welravex.blood.helpers;

import android.os.AsyncTask;

/**
 * Helper class for checking Internet connectivity
 */

public class InternetTask extends AsyncTask<Void, Void, Boolean> {

    public interface AsyncTaskResult {
        void onPostExecute(boolean result);
    }

    private AsyncTaskResult result;

    public static InternetTask newInstance(AsyncTaskResult result) {
        InternetTask task = new InternetTask();
        task.result = result;
        return task;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return Utils.hasInternet();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (this.result != null) this.result.onPostExecute(result);
    }
}
