/*
 * Listener the native layer calls with a user's audio level; it is registered through
 * RtcEngine.setAudioIndication.
 */
package com.welvavia.rtc.api;

import com.welvavia.coco.base.annotation.CalledByNative;
import com.welvavia.coco.base.annotation.Keep;
import com.welvavia.rtc.api.model.RtcAudioLevel;

public interface RtcAudioIndication {
  /**
   * 用户音量回调
   * @param audioLevel    音量级别
   */
  @Keep
  @CalledByNative
  void onUserAudioLevel(RtcAudioLevel audioLevel);
}
