/*
 * Per-frame hook that receives size, rotation, an OES texture id and byte data and returns an int,
 * plus a release call.
 */
package com.welvavia.rtc.api;

public interface RtcVideoTextureFilter {
    int onVideoFrame(int width, int height, int rotation, int oesTextureId, byte[] data);

    void releaseOnGlThread();
}
