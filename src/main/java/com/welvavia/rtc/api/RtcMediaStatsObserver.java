/*
 * Observer the native layer calls with media statistics, registered through
 * RtcEngine.setMediaStatsObserver. Camera video and screen share use the same types:
 * RtcVideoSendStats for local streams and RtcVideoRecvStats for received ones. Audio has its own
 * send and receive types, while bandwidth estimation and system load have one callback each.
 * Implementations should return quickly because the call comes from native code.
 */
package com.welvavia.rtc.api;

import com.welvavia.coco.base.annotation.CalledByNative;
import com.welvavia.coco.base.annotation.Keep;
import com.welvavia.rtc.api.model.stats.RtcAudioRecvStats;
import com.welvavia.rtc.api.model.stats.RtcAudioSendStats;
import com.welvavia.rtc.api.model.stats.RtcSystemStats;
import com.welvavia.rtc.api.model.stats.RtcVideoBweStats;
import com.welvavia.rtc.api.model.stats.RtcVideoRecvStats;
import com.welvavia.rtc.api.model.stats.RtcVideoSendStats;

public interface RtcMediaStatsObserver
{
  /**
   * 本地视频流发送统计数据
   *
   * @param stats    发送统计信息
   */
  @Keep
  @CalledByNative
  void onVideoSendStats(RtcVideoSendStats stats);

  /**
   * 视频流接收统计数据
   *
   * @param stats    接收统计信息
   */
  @Keep
  @CalledByNative
  void onVideoRecvStats(RtcVideoRecvStats stats);

  /**
   * 本地音频流发送统计数据
   *
   * @param stats    发送统计信息
   */
  @Keep
  @CalledByNative
  void onAudioSendStats(RtcAudioSendStats stats);

  /**
   * 音频流接收统计数据
   *
   * @param stats    接收统计信息
   */
  @Keep
  @CalledByNative
  void onAudioRecvStats(RtcAudioRecvStats stats);

  /**
   * 本地屏幕分享流发送统计数据
   *
   * @param stats    屏幕分享发送统计信息
   */
  @Keep
  @CalledByNative
  void onScreenSendStats(RtcVideoSendStats stats);

  /**
   * 屏幕分享接收统计数据
   *
   * @param stats    屏幕分享接收统计信息
   */
  @Keep
  @CalledByNative
  void onScreenRecvStats(RtcVideoRecvStats stats);

  /**
   * 上行视频带宽评估统计数据回调
   *
   * @param stats    视频带宽评估统计数据
   */
  @Keep
  @CalledByNative
  void onVideoBweStats(RtcVideoBweStats stats);

  /**
   * Receives RtcSystemStats, a type separate from the per-stream statistics above.
   */
  @Keep
  @CalledByNative
  void onSystemStats(RtcSystemStats sysStats);
}
