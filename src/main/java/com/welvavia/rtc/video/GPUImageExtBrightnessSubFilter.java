/*
 * Wraps one shader pass that exposes brightness, distanceNormalizationFactor and singleStepOffset
 * uniforms. onInit looks up their locations once the base class has built the program, and
 * onInitialized pushes the cached brightness and factor values again, so values stored before the
 * program existed still reach the shader.
 */
package com.welvavia.rtc.video;

import android.opengl.GLES20;

public class GPUImageExtBrightnessSubFilter extends GPUImageInput {

    private static final String TAG = "GPUImageExtBrightnessSubFilter";

    private float brightness;
    /**
     * Used until setDistanceNormalizationFactor is called; onInitialized uploads it.
     */
    private float distanceNormalizationFactor = 8;
    private int brightnessLocation;
    private int disFactorLocation;
    private int singleStepOffsetLocation;

    public GPUImageExtBrightnessSubFilter(String vertexShader, String fragmentShader,
                                                boolean isOESInput) {
        super(vertexShader,
                fragmentShader,
                isOESInput);
        brightness = 0.f;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        setFloat(brightnessLocation, this.brightness);
    }

    @Override
    public void onInit() {
        super.onInit();
        brightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
        disFactorLocation = GLES20.glGetUniformLocation(getProgram(), "distanceNormalizationFactor");
        singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(),
                "singleStepOffset");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        setBrightness(brightness);
        setDistanceNormalizationFactor(distanceNormalizationFactor);
    }

    public void setDistanceNormalizationFactor(float newValue) {
        this.distanceNormalizationFactor = newValue;
        setFloat(disFactorLocation, newValue);
    }

    public void setTexelSize(int w, int h) {
        // A zero dimension gives a zero step instead of dividing by zero, so (640, 0) yields
        // (0.0015625, 0).
        setFloatVec2(singleStepOffsetLocation, new float[]{(w == 0) ? 0 : (1.0f / w), (h == 0) ? 0 : (1.0f / h)});
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }
}
