// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package com.welvavia.rtc.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the video stream part of the native media engine (libpanortc), which can't be had
 * here: new stream ids from 1 up and the capture device of each stream.
 */
@Implements(RtcVideoStreamMgrImpl.class)
public class ShadowRtcVideoStreamMgrImpl {
    private static int sNextStreamId = 1;
    static final Map<Integer, String> sDevices = new HashMap<>();

    @Resetter
    public static void reset() {
        sNextStreamId = 1;
        sDevices.clear();
    }

    /** The device of a stream; the capture source of stream N is native source N here. */
    public static String deviceOf(long streamId) {
        return sDevices.get((int) streamId);
    }

    @Implementation
    protected int createVideoStream(long nativeEngineHandle, String deviceId) {
        int streamId = sNextStreamId++;
        sDevices.put(streamId, deviceId);
        return streamId;
    }

    @Implementation
    protected int setCaptureDevice(long nativeEngineHandle, int streamId, String deviceId) {
        sDevices.put(streamId, deviceId);
        return 0;
    }

    @Implementation
    protected String getCaptureDevice(long nativeEngineHandle, int streamId) {
        return sDevices.get(streamId);
    }
}
