/*
 * Runs one lookup off the main thread and hands its outcome back on the main thread.
 * doInBackground returns either lookUp's value or the exception it threw, and onPostExecute tells
 * the two apart by type: an exception goes to failed, anything else to deliver.
 */
package seven.palestine.music.sh;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The lookup runs in the background; its result, or the failure
 * when it throws, is handed on on the main thread, and nothing is when the task was cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    private final Runnable failure;

    TrackInfoTask(Runnable failure) {
        this.failure = failure;
    }

    /** Looks the info up, in the background. */
    abstract Object lookUp(P source) throws Exception;

    /** Hands a lookup's result on, on the main thread. */
    abstract void deliver(Object result);

    /** A failed lookup runs the failure Runnable. */
    void failed(Exception e) {
        failure.run();
    }

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... sources) {
        try {
            // Only the first source is used. With no sources the index fails inside the try, so
            // the failure Runnable runs. A lookUp that returns null reaches deliver with null.
            return lookUp(sources[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            failed((Exception) result);
        } else {
            deliver(result);
        }
    }
}
