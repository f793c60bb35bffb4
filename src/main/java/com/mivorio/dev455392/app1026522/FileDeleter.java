package com.mivorio.dev455392.app1026522;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its callback on the main thread whether all went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    FileDeleter(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails; an empty
            // list of paths gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onResult(result);
    }
}
