// Stands in for the video library's EGL wrapper, which can't be had here. No real EGL is made.
package video.pano;

import android.opengl.EGL14;

public class EglBase {
    // EGL attribute lists: a plain config, and one that can back an offscreen pbuffer surface.
    public static final int[] CONFIG_PLAIN = {EGL14.EGL_NONE};
    public static final int[] CONFIG_PIXEL_BUFFER = {EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};

    /**
     * Handle of a context that others may share.
     */
    public static class Context {
        private Context() {
        }
    }

    private final Context mContext = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    /**
     * A new context in sharedContext's group; the stand-in keeps no link between them.
     */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }

    public void createDummyPbufferSurface() {
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void release() {
    }
}
