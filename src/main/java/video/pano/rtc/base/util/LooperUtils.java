package video.pano.rtc.base.util;

import android.os.Handler;
import android.os.Looper;

public class LooperUtils {
    public static void quit(Handler handler) {
        if (null != handler) {
            try {
                // Posting the quit means the looper ends only after the messages already in its
                // queue have run.
                handler.post(handler.getLooper()::quit);
            } catch (Exception e){
                // Failures while posting the quit request are ignored.
            }
        }
    }

    public static void quitSafely(Handler handler) {
        if (null != handler) {
            if (Compatibility.runningOnJellyBeanMR2OrHigher())
                handler.getLooper().quitSafely();
            else {
                // Looper queues messages by sending delayed messages so when you come to shutdown,
                // Looper.quit() stops the looper immediately causing any messages queued in the
                // future to be dropped.
                handler.getLooper().quit();
            }
        }
    }

    /**
     * On API 18 and above, quitSafely still runs messages that are already due and drops the
     * delayed ones. Older versions drop everything.
     */
    public static void quitSafely(Looper looper) {
        if (null != looper) {
            if (Compatibility.runningOnJellyBeanMR2OrHigher())
                looper.quitSafely();
            else
                looper.quit();
        }
    }
}
