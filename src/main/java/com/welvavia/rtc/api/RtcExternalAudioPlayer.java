/*
 * Pulls playout audio into an app buffer, either a ByteBuffer or a byte array, once enabled with a
 * channel count and sample rate.
 */
package com.welvavia.rtc.api;

import java.nio.ByteBuffer;

public interface RtcExternalAudioPlayer {
  /**设置启用状态、通道数和采样率*/
  Constants.QResult setEnableStatus(boolean enabled, int channels, int sampleRate);

  /**读取Buffer数据 */
  Constants.QResult pullData(ByteBuffer data, RtcAudioDataFormat info);
  Constants.QResult pullData(byte[] data, RtcAudioDataFormat info);
}
