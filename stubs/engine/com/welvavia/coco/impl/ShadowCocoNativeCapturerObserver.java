// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package com.welvavia.coco.impl;

import com.welvavia.rtc.impl.ShadowRtcVideoStreamMgrImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the capture source of the native media engine (libpanortc), which can't be had
 * here: native source N is the capturer of stream N, named after that stream's capture device.
 */
@Implements(CocoNativeCapturerObserver.class)
public class ShadowCocoNativeCapturerObserver {

    @Implementation
    protected static String nativeGetDeviceName(long nativeSource) {
        return ShadowRtcVideoStreamMgrImpl.deviceOf(nativeSource);
    }
}
