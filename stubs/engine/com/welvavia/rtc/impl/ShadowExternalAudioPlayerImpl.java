// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.RtcAudioDataFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stands in for the external audio player of the native media engine (libpanortc), which can't be
 * had here: a pull writes silence through the buffer's memory and leaves its position alone.
 */
@Implements(ExternalAudioPlayerImpl.class)
public class ShadowExternalAudioPlayerImpl {

    @Implementation
    protected int pullData(long nativeHandle, ByteBuffer buffer, RtcAudioDataFormat format) {
        for (int i = 0; i < buffer.capacity(); i++) {
            buffer.put(i, (byte) 0);
        }
        return 0;
    }
}
