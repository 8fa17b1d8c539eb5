package com.mivorio.dev130378.app278986;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports the result on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any others are ignored.
        File file = new File(paths[0]);
        // A file that is already gone counts as success: delete() returns false, but exists() is
        // false too.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
