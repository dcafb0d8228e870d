/*
 * Keeps the application Context in a static field set by init. SystemUtils.battery and
 * ScreenCapturer read it, so init must come first.
 */
package video.pano.rtc.impl;

import android.annotation.SuppressLint;
import android.content.Context;

public class GlobalRef {
    @SuppressLint("StaticFieldLeak")
    public static Context applicationContext;

    /**
     * Initialize global reference
     */
    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
