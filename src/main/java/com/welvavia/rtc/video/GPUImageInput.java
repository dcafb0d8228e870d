package com.welvavia.rtc.video;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import video.pano.rtc.impl.PLogger;

/**
 * GLES20 filter: draws an input texture (OES or 2D) through a shader program into its own frame
 * buffer and returns that buffer's texture. Also the face beauty filter, whose uniforms it sets.
 * Every method runs on the capture GL thread with its EGL context current.
 */
public class GPUImageInput {
    private static final String TAG = "[pano]";

    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Fixed at construction; the bound texture must match the sampler type in the fragment shader.
     */
    private final int mTextureTarget;
    // Uniform values are set after glUseProgram at draw time, since callers may run while another
    // program is bound.
    private final List<Runnable> mRunOnDraw = new ArrayList<>();
    private final float[] mTextureTransform = new float[16];
    private int mProgram;
    private int mPositionLocation;
    private int mTexCoordLocation;
    private int mTextureLocation;
    private int mTextureTransformLocation;
    private int mBeautyLevelLocation;
    private int mSingleStepOffsetLocation;
    /**
     * True from onInit until destroy. The pending flag makes onInitialized run on the next draw.
     */
    private boolean mIsInitialized = false;
    private boolean mInitializedPending = false;
    private int mInputWidth;
    private int mInputHeight;
    private int mOutputWidth;
    private int mOutputHeight;
    /**
     * 0 means no frame buffer. Draws before initGPUImageInputFrameBuffer bind framebuffer 0 and
     * return texture 0.
     */
    private int mFrameBuffer;
    private int mFrameBufferTexture;
    private int mFrameBufferWidth;
    private int mFrameBufferHeight;

    public GPUImageInput(String vertexShader, String fragmentShader, boolean isOESInput) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        mTextureTarget = isOESInput ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        Matrix.setIdentityM(mTextureTransform, 0);
    }

    /**
     * Builds the program and looks up the common locations. Subclasses look up their own
     * uniforms after calling this; onInitialized runs later, before the first draw.
     */
    public void onInit() {
        // Needs the GL context current on this thread.
        mProgram = loadProgram(mVertexShader, mFragmentShader);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "position");
        mTexCoordLocation = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        mTextureLocation = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        mTextureTransformLocation = GLES20.glGetUniformLocation(mProgram, "textureTransform");
        // A shader without these uniforms gets location -1, and GL ignores uniform calls at -1, so
        // plain shaders share this code.
        mBeautyLevelLocation = GLES20.glGetUniformLocation(mProgram, "beautyLevel");
        mSingleStepOffsetLocation = GLES20.glGetUniformLocation(mProgram, "singleStepOffset");
        mIsInitialized = true;
        mInitializedPending = true;
    }

    /**
     * Hook run once before the first draw, when subclasses know their locations.
     */
    public void onInitialized() {
    }

    protected int getProgram() {
        return mProgram;
    }

    /**
     * Ignored before onInit, when no location is known yet; subclasses push cached values again
     * from onInitialized.
     */
    protected void setFloat(int location, float value) {
        if (!mIsInitialized) return;
        // Queued calls run in order at the next draw, so a later value for the same location wins.
        mRunOnDraw.add(() -> GLES20.glUniform1f(location, value));
    }

    protected void setFloatVec2(int location, float[] value) {
        if (!mIsInitialized) return;
        // The array is copied, so the caller changing it later does not change the queued value.
        float[] copy = value.clone();
        mRunOnDraw.add(() -> GLES20.glUniform2fv(location, 1, copy, 0));
    }

    protected void setUniformMatrix4f(int location, float[] matrix) {
        if (!mIsInitialized) return;
        float[] copy = matrix.clone();
        mRunOnDraw.add(() -> GLES20.glUniformMatrix4fv(location, 1, false, copy, 0));
    }

    public void setBeautyLevel(float level) {
        setFloat(mBeautyLevelLocation, level);
    }

    /**
     * The beauty shader samples neighbours one texel apart. Called every frame, so an unchanged
     * size sends nothing.
     */
    public void onInputSizeChanged(int width, int height) {
        // The stored size starts at 0, so the first non-zero size is always sent. For 720x1280 the
        // step is (1/720, 1/1280), about (0.00139, 0.00078).
        if (width == mInputWidth && height == mInputHeight) return;
        mInputWidth = width;
        mInputHeight = height;
        setFloatVec2(mSingleStepOffsetLocation, new float[]{1.0f / width, 1.0f / height});
    }

    /**
     * Only the viewport follows this. The frame buffer keeps the size given to
     * initGPUImageInputFrameBuffer.
     */
    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Called every frame, so the frame buffer is only made again when the size changes. A new
     * frame buffer also sets the output size to its own.
     */
    public void initGPUImageInputFrameBuffer(int width, int height) {
        if (mFrameBuffer != 0 && width == mFrameBufferWidth && height == mFrameBufferHeight) return;
        // The old frame buffer and texture are freed before the new ones are made.
        destroyFrameBuffer();
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBuffer = ids[0];
        GLES20.glGenTextures(1, ids, 0);
        mFrameBufferTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture);
        // Null data allocates storage without uploading anything.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLES 2.0 accepts non-power-of-two textures only with clamp-to-edge wrapping and no
        // mipmaps, which the linear filters also avoid.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameBufferTexture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // An incomplete frame buffer is only logged and kept.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            PLogger.e(TAG, "GPUImageInput frame buffer incomplete: " + status);
        }
        // Unbound so later GL calls do not touch these objects.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mFrameBufferWidth = width;
        mFrameBufferHeight = height;
        // Sets the fields directly without calling onOutputSizeChanged, so an override in a
        // subclass is not told of this size.
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * The SurfaceTexture transform in column-major GL form, applied to the texture coordinates.
     */
    public void setTextureTransformMatrix(float[] mtx) {
        // mtx must hold at least 16 floats. It is copied, so the caller may reuse its array.
        System.arraycopy(mtx, 0, mTextureTransform, 0, 16);
    }

    /**
     * Draws textureId into this filter's frame buffer and returns the frame buffer's 2D texture,
     * which becomes the next input.
     */
    public int onDrawToTexture(int textureId, FloatBuffer cube, FloatBuffer texCoords) {
        // Before onInit or after destroy, the input passes through unchanged.
        if (!mIsInitialized) return textureId;
        if (mInitializedPending) {
            mInitializedPending = false;
            onInitialized();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Queued uniforms must run after glUseProgram, because glUniform writes to the program in
        // use.
        GLES20.glUseProgram(mProgram);
        for (Runnable r : mRunOnDraw) {
            r.run();
        }
        // Uniform values stay in the program, so each one is sent only once.
        mRunOnDraw.clear();

        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound.
        cube.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniform1i(mTextureLocation, 0);
        // Sent on every draw rather than queued, since it can change with each frame.
        GLES20.glUniformMatrix4fv(mTextureTransformLocation, 1, false, mTextureTransform, 0);
        // Four vertices as a strip, in the order the cube and texture coordinates give them.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTexCoordLocation);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFrameBufferTexture;
    }

    public void destroy() {
        // Cleared first so setters called later are ignored and draws pass through.
        mIsInitialized = false;
        mRunOnDraw.clear();
        // GL ignores a delete of program 0, so a second destroy does no harm.
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
        destroyFrameBuffer();
    }

    private void destroyFrameBuffer() {
        if (mFrameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{mFrameBufferTexture}, 0);
            mFrameBuffer = 0;
            mFrameBufferTexture = 0;
        }
    }

    private static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Failures are only logged; the program id is returned either way.
        if (status[0] != GLES20.GL_TRUE) {
            PLogger.e(TAG, "GPUImageInput link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // The linked program keeps what it needs; the shaders can go.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            PLogger.e(TAG, "GPUImageInput shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
