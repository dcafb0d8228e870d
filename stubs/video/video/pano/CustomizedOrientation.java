// Stands in for the video library's per-camera orientation settings, which can't be had here.
package video.pano;

import java.util.HashMap;
import java.util.Map;

/**
 * Orientations set by the app per camera id, and the app's mirror-correction flag.
 */
public class CustomizedOrientation {
    private static final Map<Integer, Integer> mOrientations = new HashMap<>();
    private static volatile boolean mMirrorCorrection = false;

    /**
     * A null orientation drops the setting, so the camera's own orientation applies again.
     */
    public static void setDeviceOrientation(int cameraId, Integer orientation) {
        synchronized (mOrientations) {
            if (orientation == null) {
                mOrientations.remove(cameraId);
            } else {
                mOrientations.put(cameraId, orientation);
            }
        }
    }

    /**
     * The orientation set for cameraId, or null if none is set.
     */
    public static Integer getDeviceOrientation(int cameraId) {
        synchronized (mOrientations) {
            return mOrientations.get(cameraId);
        }
    }

    public static void setMirrorCorrection(boolean correction) {
        mMirrorCorrection = correction;
    }

    public static boolean isMirrorCorrection() {
        return mMirrorCorrection;
    }
}
