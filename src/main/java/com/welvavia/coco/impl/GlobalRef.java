/*
 * Process-wide static holders: the application Context, plus two volatile ints that any thread can
 * read or write.
 */
package com.welvavia.coco.impl;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welvavia.rtc.api.Constants.PanoAudioProfileQuality;

public class GlobalRef {
    @SuppressLint("StaticFieldLeak")
    public static Context applicationContext = null;
    public static volatile int plugInFlag = 0;
    public static volatile int audioProfile = PanoAudioProfileQuality.Default.getValue();

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not retained.
        applicationContext = context.getApplicationContext();
    }
}
