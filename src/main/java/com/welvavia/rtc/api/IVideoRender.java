/*
 * Video sink contract for a render view. Frames arrive through onFrame, and the setters and
 * getters control scaling mode, mirroring, zoom with a focus point, and pan offset.
 */
package com.welvavia.rtc.api;

import video.pano.VideoFrame;
import video.pano.VideoSink;
import video.pano.rtc.base.annotation.Keep;

public interface IVideoRender extends VideoSink {
    @Keep
    enum ScalingType {
        /**
         * The values are not in declaration order (FIT 0, BALANCED 1, FILL 2, ADJUST 3), so
         * ordinal() and getValue() differ for FILL and BALANCED.
         */
        SCALE_ASPECT_FIT(0), SCALE_ASPECT_FILL(2), SCALE_ASPECT_BALANCED(1), SCALE_ASPECT_ADJUST(3);

        ScalingType(int value) { this.value = value; }
        public int getValue() { return value; }
        private int value;
    }
    @Keep
    enum ScalingRatio { SCALE_RATIO_FIT, SCALE_RATIO_ORIGINAL }

    void setScalingType(ScalingType scalingType);
    void setMirror(boolean mirror);
    void setScalingRatioWithFocus(float ratio, int focusX, int focusY);
    void setScalingRatio(ScalingRatio ratio);
    void setMovingDistance(int tX, int tY);
    ScalingType getScalingType();
    boolean getMirror();
    /**
     * Inherited from VideoSink and redeclared here, so renderers receive every frame through this
     * call.
     */
    @Override
    void onFrame(VideoFrame videoFrame);
}
