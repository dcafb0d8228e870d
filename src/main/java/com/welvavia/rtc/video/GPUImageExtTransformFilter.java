package com.welvavia.rtc.video;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws its input through a 4x4 transform (rotation, scaling, perspective or a quad mapping) and
 * an orthographic projection into its own frame buffer.
 */
public class GPUImageExtTransformFilter extends GPUImageInput {
    private final float[] mOrtho = new float[16];
    /**
     * 8 floats of 4 bytes each: the x and y of four vertices. The buffer is direct and in native
     * order, as GL client-side vertex arrays need.
     */
    private final FloatBuffer mAdjustedCube = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    private int mTransformLocation;
    private int mOrthoLocation;
    private boolean mIgnoreAspectRatio = false;
    private boolean mAnchorTopLeft = false;
    // Output height over width.
    private float mAspect = 1.0f;

    /**
     * No OES flag is given: the input is an OES texture when the fragment shader samples one.
     */
    public GPUImageExtTransformFilter(String vertexShader, String fragmentShader) {
        // A null fragment shader gives a 2D input.
        super(vertexShader, fragmentShader,
                fragmentShader != null && fragmentShader.contains("samplerExternalOES"));
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit, which builds the program.
        mTransformLocation = GLES20.glGetUniformLocation(getProgram(), "transformMatrix");
        mOrthoLocation = GLES20.glGetUniformLocation(getProgram(), "orthographicMatrix");
    }

    /**
     * Both flags are read only in onOutputSizeChanged, so set them before the output size, or
     * report the size again after changing them.
     */
    public void setIgnoreAspectRatio(boolean ignoreAspectRatio) {
        mIgnoreAspectRatio = ignoreAspectRatio;
    }

    /**
     * Anchored quads come as 0..1 corners (CUBE_TL) instead of the centred -1..1 square.
     */
    public void setAnchorTopLeft(boolean anchorTopLeft) {
        mAnchorTopLeft = anchorTopLeft;
    }

    public void setTransform3D(float[] mat4) {
        // Ignored before onInit. Takes 16 floats in column-major order.
        setUniformMatrix4f(mTransformLocation, mat4);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // For a 1280x720 output the aspect is 0.5625. A vertex at y = 1 is drawn at 0.5625, and
        // the ortho range -0.5625..0.5625 maps it back to the top edge.
        mAspect = width == 0 ? 1.0f : (float) height / width;
        if (mAnchorTopLeft) {
            // Maps the 0..1 quad onto the whole output, its (0,0) where CUBE's (-1,-1) lands.
            Matrix.orthoM(mOrtho, 0, 0f, 1f, 0f, 1f, -1f, 1f);
        } else if (mIgnoreAspectRatio) {
            Matrix.setIdentityM(mOrtho, 0);
        } else {
            // The quad's y is scaled by the aspect at draw time, so the transform works in square
            // units and a rotation does not distort; this maps it back onto the output.
            Matrix.orthoM(mOrtho, 0, -1f, 1f, -mAspect, mAspect, -1f, 1f);
        }
        setUniformMatrix4f(mOrthoLocation, mOrtho);
    }

    @Override
    public int onDrawToTexture(int textureId, FloatBuffer cube, FloatBuffer texCoords) {
        if (mAnchorTopLeft || mIgnoreAspectRatio) {
            return super.onDrawToTexture(textureId, cube, texCoords);
        }
        // The cube must hold at least 8 floats, with y at the odd indices. Absolute get and put
        // leave both buffers' positions unchanged.
        for (int i = 0; i < 8; i++) {
            float v = cube.get(i);
            mAdjustedCube.put(i, i % 2 == 1 ? v * mAspect : v);
        }
        return super.onDrawToTexture(textureId, mAdjustedCube, texCoords);
    }

    /**
     * Same as onDrawToTexture: both draw into this filter's frame buffer and return its texture.
     */
    public int onDrawToFBO(int textureId, FloatBuffer cube, FloatBuffer texCoords) {
        return onDrawToTexture(textureId, cube, texCoords);
    }
}
