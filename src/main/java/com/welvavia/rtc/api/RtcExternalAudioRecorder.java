/*
 * Pushes app audio into the engine from a ByteBuffer or byte array, once enabled with a channel
 * count and sample rate.
 */
package com.welvavia.rtc.api;

import java.nio.ByteBuffer;

public interface RtcExternalAudioRecorder {
  /**设置启用状态、通道数和采样率*/
  Constants.QResult setEnableStatus(boolean enabled, int channels, int sampleRate);

  /**写Buffer数据 */
  Constants.QResult pushData(ByteBuffer data, RtcAudioDataFormat info);
  Constants.QResult pushData(byte[] data, RtcAudioDataFormat info);
}
