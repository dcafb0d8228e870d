/*
 * Lazily creates one process-wide EglBase under a class lock and returns its context, so every
 * caller shares the same EGL context.
 */
package video.pano.rtc.impl;

import video.pano.EglBase;

public class EglSharedContextHelper {
    private static EglBase mEglBase;

    public static EglBase.Context getEglSharedContext() {
        synchronized (EglSharedContextHelper.class) {
            if (mEglBase == null) {
                mEglBase = EglBase.create();
            }
        }
        return mEglBase.getEglBaseContext();
    }
}
