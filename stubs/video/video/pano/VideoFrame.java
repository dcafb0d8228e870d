// Stands in for the video library's frame type, which can't be had here.
package video.pano;

import java.nio.ByteBuffer;

/**
 * A frame: its pixel buffer, the rotation to apply when showing it, and its capture time.
 */
public class VideoFrame {
    public interface Buffer {
        int getWidth();
        int getHeight();

        /**
         * Gives the pixels as an I420 buffer; the caller releases it.
         */
        I420Buffer toI420();
    }

    /**
     * Three planes, Y at full size and U, V at half size rounded up, each with its own stride.
     */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();
        ByteBuffer getDataU();
        ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
        void release();
    }

    public interface TextureBuffer extends Buffer {
        // OES is a camera texture, RGB a plain 2D texture.
        enum Type { OES, RGB }
    }

    private final Buffer mBuffer;
    private final int mRotation;
    private final long mTimestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        mBuffer = buffer;
        mRotation = rotation;
        mTimestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getTimestampNs() {
        return mTimestampNs;
    }
}
