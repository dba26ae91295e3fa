/*
 * Runs work off the main thread on a shared cached pool, or routes it onto the main thread.
 * runOnUiThread runs the task at once when the caller is already on the main thread. Otherwise it
 * posts the task to a Handler on the main Looper, which runs it later.
 */
package lanmerio.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHelper {

    private static final ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool();

    public static void addThread(Runnable runnable) {
        CACHED_THREAD_POOL.execute(runnable);
    }

    /**
     * 判断是否是UI线程
     */
    public static boolean isUIThread() {
        // A thread with no Looper cannot be the main thread.
        if (null == Looper.myLooper()) {
            return false;
        }
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        if (isUIThread()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

}
