/*
 * Bridges an external audio player to native code through a handle fixed at construction. Enabling
 * forwards straight to native, and pulling fills either a caller's ByteBuffer directly or a byte
 * array through a reused direct buffer. Native int results are mapped with QResult.valueOf.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcAudioDataFormat;
import com.welvavia.rtc.api.RtcExternalAudioPlayer;

import java.nio.ByteBuffer;

class ExternalAudioPlayerImpl implements RtcExternalAudioPlayer {
    private final long mNativeHandle;
    private ByteBuffer mBuffer;

    ExternalAudioPlayerImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public Constants.QResult setEnableStatus(boolean enable, int channels, int sampleRate) {
        // Native order is sampleRate before channels, the reverse of this method's parameters, so
        // keep the swap if either signature changes.
        int ret = setEnableStatus(mNativeHandle, enable, sampleRate, channels);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult pullData(ByteBuffer buffer, RtcAudioDataFormat format) {
        int ret = pullData(mNativeHandle, buffer, format);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult pullData(byte[] buffer, RtcAudioDataFormat format) {
        // The direct buffer is reallocated only when the array length changes: two 960-byte pulls
        // reuse one buffer, and a later 1920-byte pull replaces it. Every call on this instance
        // shares mBuffer.
        if (mBuffer == null || mBuffer.capacity() != buffer.length) {
            mBuffer = ByteBuffer.allocateDirect(buffer.length);
        }
        mBuffer.clear();
        Constants.QResult ret = pullData(mBuffer, format);

        // On any result other than OK, the caller's array is left unchanged.
        if (ret == Constants.QResult.OK) {
            // Native code writes through the buffer's address and leaves the position at 0, so
            // rewind() keeps the full buffer.length bytes for the get that follows.
            mBuffer.rewind();
            mBuffer.get(buffer);
        }
        return ret;
    }

    private native int setEnableStatus(long nativeHandle, boolean enable, int sampleRate, int channels);

    private native int pullData(long nativeHandle, ByteBuffer buffer, RtcAudioDataFormat format);

}
