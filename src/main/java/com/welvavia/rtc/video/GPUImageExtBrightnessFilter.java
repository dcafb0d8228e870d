/*
 * Chains two brightness sub-filters into a two-pass render: onDrawToTexture draws the input
 * texture through the first pass and feeds the texture id it returns into the second, whose output
 * is the result. Every setup, resize and teardown call is forwarded to both passes, so they are
 * driven together, with onInit needed before drawing. On resize the first pass gets a texel step
 * only along x and the second only along y, so one pass steps horizontally and the other
 * vertically.
 */
package com.welvavia.rtc.video;

import java.nio.FloatBuffer;

public class GPUImageExtBrightnessFilter {
    private static final String TAG = "GPUImageExtBrightnessFilter";
    private final GPUImageExtBrightnessSubFilter mSubFilterRound1;
    private final GPUImageExtBrightnessSubFilter mSubFilterRound2;

    public GPUImageExtBrightnessFilter(
            String vertexShaderRound1,
            String fragmentShaderRound1,
            String vertexShaderRound2,
            String fragmentShaderRound2,
            boolean isOESInput) {
        mSubFilterRound1 = new GPUImageExtBrightnessSubFilter(vertexShaderRound1, fragmentShaderRound1, isOESInput);
        // The second pass reads the first pass's output rather than the caller's texture, so it is
        // created without OES input whatever isOESInput says.
        mSubFilterRound2 = new GPUImageExtBrightnessSubFilter(vertexShaderRound2, fragmentShaderRound2, false);
    }

    // Brightness is only applied in the second pass; the first pass stays neutral.
    public void setBrightness(float brightness) {
        mSubFilterRound1.setBrightness(0);
        mSubFilterRound2.setBrightness(brightness);
    }

    public void setDistanceNormalizationFactor(float newValue) {
        mSubFilterRound1.setDistanceNormalizationFactor(newValue);
        mSubFilterRound2.setDistanceNormalizationFactor(newValue);
    }

    public void onInit() {
        mSubFilterRound1.onInit();
        mSubFilterRound2.onInit();
    }

    public final void destroy() {
        mSubFilterRound1.destroy();
        mSubFilterRound2.destroy();
    }

    public void onOutputSizeChanged(final int width, final int height) {
        // For 640x480 this sets singleStepOffset to (1/640, 0) here and (0, 1/480) on the second
        // pass, since a zero size maps to a zero step.
        mSubFilterRound1.setTexelSize(width, 0);
        mSubFilterRound1.onOutputSizeChanged(width, height);
        mSubFilterRound2.setTexelSize(0, height);
        mSubFilterRound2.onOutputSizeChanged(width, height);
    }

    public void initGPUImageInputFrameBuffer(final int width, final int height) {
        mSubFilterRound1.initGPUImageInputFrameBuffer(width, height);
        mSubFilterRound2.initGPUImageInputFrameBuffer(width, height);
    }

    public void setTextureTransformMatrix(float[] mtx) {
        mSubFilterRound1.setTextureTransformMatrix(mtx);
        mSubFilterRound2.setTextureTransformMatrix(mtx);
    }

    public int onDrawToTexture(final int textureId, final FloatBuffer cubeBuffer,
                               final FloatBuffer textureBuffer) {
        int firstPassTextureId = mSubFilterRound1.onDrawToTexture(textureId, cubeBuffer, textureBuffer);
        return mSubFilterRound2.onDrawToTexture(firstPassTextureId, cubeBuffer, textureBuffer);
    }
}
