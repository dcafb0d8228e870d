// Stands in for the video library's I420 buffer, which can't be had here.
package video.pano;

import java.nio.ByteBuffer;

/**
 * I420 planes held in direct ByteBuffers, read from index 0 of each buffer row by row with the
 * plane's stride.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mDataY;
    private final ByteBuffer mDataU;
    private final ByteBuffer mDataV;
    private final int mStrideY;
    private final int mStrideU;
    private final int mStrideV;

    public JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY,
                          ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV) {
        mWidth = width;
        mHeight = height;
        mDataY = dataY;
        mStrideY = strideY;
        mDataU = dataU;
        mStrideU = strideU;
        mDataV = dataV;
        mStrideV = strideV;
    }

    /**
     * A zero-filled buffer with packed planes: Y stride is the width, U and V strides are half of
     * it rounded up, so odd sizes keep their last chroma column and row.
     */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        return new JavaI420Buffer(width, height,
                ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth,
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth);
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public ByteBuffer getDataY() {
        return mDataY;
    }

    @Override
    public ByteBuffer getDataU() {
        return mDataU;
    }

    @Override
    public ByteBuffer getDataV() {
        return mDataV;
    }

    @Override
    public int getStrideY() {
        return mStrideY;
    }

    @Override
    public int getStrideU() {
        return mStrideU;
    }

    @Override
    public int getStrideV() {
        return mStrideV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // Already I420; release() frees nothing, so handing out this same buffer is safe.
        return this;
    }

    @Override
    public void release() {
        // The planes are garbage-collected direct buffers; there is no native memory to free.
    }
}
