/*
 * Forwards audio pushed by the caller to native code through a handle fixed at construction, and
 * each call returns the native int mapped by QResult.valueOf. ByteBuffer data goes to pushData and
 * byte arrays go to a separate pushDataArray entry, so the Java side stages no direct buffer.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcAudioDataFormat;
import com.welvavia.rtc.api.RtcExternalAudioRecorder;

import java.nio.ByteBuffer;

class ExternalAudioRecorderImpl implements RtcExternalAudioRecorder {
    private final long mNativeHandle;

    ExternalAudioRecorderImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public Constants.QResult setEnableStatus(boolean enable, int channels, int sampleRate) {
        // Swaps the arguments into native order, with sampleRate before channels.
        int ret = setEnableStatus(mNativeHandle, enable, sampleRate, channels);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult pushData(ByteBuffer buffer, RtcAudioDataFormat format) {
        int ret = pushData(mNativeHandle, buffer, format);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult pushData(byte[] buffer, RtcAudioDataFormat format) {
        int ret = pushDataArray(mNativeHandle, buffer, format);
        return Constants.QResult.valueOf(ret);
    }

    private native int setEnableStatus(long nativeHandle, boolean enable, int sampleRate, int channels);

    private native int pushData(long nativeHandle, ByteBuffer buffer, RtcAudioDataFormat format);

    private native int pushDataArray(long nativeHandle, byte[] buffer, RtcAudioDataFormat format);

}
