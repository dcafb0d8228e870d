// Stands in for the video library's texture coordinate table, which can't be had here.
package video.pano.android.gpuimage.util;

public class TextureRotationUtil {
    /**
     * Texture coordinates for a triangle strip over the quad bottom-left, bottom-right, top-left,
     * top-right (the vertex order of the capture filter's CUBE), with the image unrotated.
     */
    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
}
