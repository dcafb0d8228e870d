// Stands in for the video library's YUV helper, which can't be had here.
package video.pano;

import java.nio.ByteBuffer;

/**
 * Copies I420 planes into packed layouts. Sources are read and dst is written from index 0 by
 * absolute index, so no buffer position changes. Chroma planes are half the size, rounded up.
 */
public class YuvHelper {
    /**
     * dst gets packed I420: Y (width * height), then U, then V (chroma width * chroma height each).
     */
    public static void I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int sizeY = width * height;
        int sizeUV = chromaWidth * chromaHeight;
        copyPlane(srcY, srcStrideY, dst, 0, 1, width, height);
        copyPlane(srcU, srcStrideU, dst, sizeY, 1, chromaWidth, chromaHeight);
        copyPlane(srcV, srcStrideV, dst, sizeY + sizeUV, 1, chromaWidth, chromaHeight);
    }

    /**
     * dst gets NV21: Y (width * height), then rows of V and U interleaved, V first.
     */
    public static void I420ToNV21(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int sizeY = width * height;
        copyPlane(srcY, srcStrideY, dst, 0, 1, width, height);
        copyPlane(srcV, srcStrideV, dst, sizeY, 2, chromaWidth, chromaHeight);
        copyPlane(srcU, srcStrideU, dst, sizeY + 1, 2, chromaWidth, chromaHeight);
    }

    /**
     * Writes each source byte step bytes apart, so a step of 2 interleaves two planes.
     */
    private static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstOffset,
                                  int step, int width, int height) {
        for (int row = 0; row < height; row++) {
            int srcRow = row * srcStride;
            int dstRow = dstOffset + row * width * step;
            for (int col = 0; col < width; col++) {
                dst.put(dstRow + col * step, src.get(srcRow + col));
            }
        }
    }
}
