// Stands in for the video library's texture buffer, which can't be had here.
package video.pano;

import android.graphics.Matrix;

/**
 * A GL texture frame. Filters replace the texture id and type in place after drawing into a new
 * texture.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int mWidth;
    private final int mHeight;
    private final Matrix mTransformMatrix;
    private Type mType;
    private int mTextureId;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix) {
        mWidth = width;
        mHeight = height;
        mType = type;
        mTextureId = id;
        mTransformMatrix = transformMatrix;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setTextureId(int id) {
        mTextureId = id;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    /**
     * No GL is here to read the texture back, so this gives a blank I420 buffer of the same size.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        return JavaI420Buffer.allocate(mWidth, mHeight);
    }
}
