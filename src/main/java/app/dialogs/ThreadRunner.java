package app.dialogs;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs work off the main thread and hands results back to it.
 */
public class ThreadRunner {
    public static void runInBackground(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
