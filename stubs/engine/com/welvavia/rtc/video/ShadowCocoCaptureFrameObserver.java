// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package com.welvavia.rtc.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the shader sources of the native media engine (libpanortc), which can't be had
 * here: every loader gives an empty shader text.
 */
@Implements(CocoCaptureFrameObserver.class)
public class ShadowCocoCaptureFrameObserver {

    @Implementation
    protected String LoadVertexShader() {
        return "";
    }

    @Implementation
    protected String LoadFragmentShader() {
        return "";
    }

    @Implementation
    protected String LoadTransformVertexShader() {
        return "";
    }

    @Implementation
    protected String LoadTransformOesFragmentShader() {
        return "";
    }

    @Implementation
    protected String LoadTransformFragmentShader() {
        return "";
    }

    @Implementation
    protected String LoadExtBrightnessOesFragmentShader(int mode) {
        return "";
    }

    @Implementation
    protected String LoadExtBrightnessVertexShader(int mode) {
        return "";
    }
}
