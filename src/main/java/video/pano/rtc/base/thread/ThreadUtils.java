package video.pano.rtc.base.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Checks for and hops to the main (UI) thread.
 */
public class ThreadUtils {

    /**
     * Compares loopers, so a background thread with its own looper still counts as off the main
     * thread.
     */
    public static boolean runningOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task at once when already on the main thread, otherwise posts it to the main looper.
     */
    public static void runOnUiThread(Runnable r) {
        if (runningOnUiThread()) {
            r.run();
        } else {
            // Posted work runs later, after whatever the main thread is doing now.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
