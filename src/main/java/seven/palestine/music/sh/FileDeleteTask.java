/*
 * Deletes files off the main thread with AsyncTask and passes one combined result to a callback on
 * the main thread.
 */
package seven.palestine.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * went. A file that doesn't exist counts as a failure.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleteFinished(boolean succeeded);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure, so every path is tried;
            // with no paths at all the result is true.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        callback.onDeleteFinished(succeeded);
    }
}
