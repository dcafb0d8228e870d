/*
 * Callback the native layer invokes with each audio frame's buffer, sample size, sample count and
 * format, returning an int.
 */
package com.welvavia.rtc.api;

import com.welvavia.coco.base.annotation.CalledByNative;
import com.welvavia.coco.base.annotation.Keep;

import java.nio.ByteBuffer;

public interface RtcAudioExProcessor {
  /**
   * 回调音频
   */
  @Keep
  @CalledByNative
  int onAudioFrame(ByteBuffer buffer, int bytesPerSample, int samples, RtcAudioDataFormat info);
}
