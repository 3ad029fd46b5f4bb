/*
 * One-shot AsyncTask: executed with a path, it deletes the file on a background thread and gives
 * the callback the outcome on the main thread.
 */
package com.bririvia.sherine;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then hands the callback, on the main thread, whether it was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete gives false when nothing was removed, as for a
        // missing file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
