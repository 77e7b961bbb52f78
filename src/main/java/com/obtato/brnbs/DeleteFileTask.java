package com.obtato.brnbs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file named by the first parameter on a worker thread and hands the outcome to the
 * callback on the main thread. A file that is already gone counts as deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File file = new File(params[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
