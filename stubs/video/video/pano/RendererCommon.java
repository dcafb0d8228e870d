// Stands in for the video library's renderer helpers, which can't be had here.
package video.pano;

import android.graphics.Matrix;

public class RendererCommon {
    /**
     * Renderer events for the app; no stand-in renderer raises any.
     */
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED, SCALE_ASPECT_ADJUST
    }

    public enum ScalingRatio {
        SCALE_RATIO_NONE, SCALE_RATIO_FIT, SCALE_RATIO_ORIGINAL
    }

    /**
     * Turns the 3x3 matrix that acts on (x, y, 1) into a 4x4 GL matrix, column-major, that acts on
     * (x, y, z, w) the same way and leaves z alone.
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // v is row-major: v[0..2] is the x row, v[3..5] the y row, v[6..8] the perspective row.
        return new float[] {
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8],
        };
    }
}
