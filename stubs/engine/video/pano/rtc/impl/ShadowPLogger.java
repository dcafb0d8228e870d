// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package video.pano.rtc.impl;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the logger of the native media engine (libpanortc), which can't be had here:
 * messages go to android.util.Log at their level (0 debug, 1 info, 2 warn, 3 error, 4 fatal).
 */
@Implements(PLogger.class)
public class ShadowPLogger {

    @Implementation
    protected static void printLog(int level, String tag, String message) {
        Log.println(Log.DEBUG + Math.min(level, 4), tag, message);
    }

    @Implementation
    protected static void printLog2(int level, String tag, String message) {
        printLog(level, tag, message);
    }
}
