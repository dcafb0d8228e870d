// Stands in for the video library's thread helper, which can't be had here.
package video.pano;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    /**
     * Runs r on the handler's thread and returns when it is done. On that thread it runs inline;
     * from any other it jumps the queue and is waited for, with interrupts deferred until the end.
     * Whatever r throws is thrown again here.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable r) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            r.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        boolean posted = handler.postAtFrontOfQueue(() -> {
            try {
                r.run();
            } catch (RuntimeException | Error e) {
                thrown[0] = e;
            } finally {
                done.countDown();
            }
        });
        // A looper that has quit drops the post; waiting would never end.
        if (!posted) {
            throw new IllegalStateException("handler thread is not running");
        }
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
    }
}
