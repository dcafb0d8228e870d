/*
 * Options for one mixing task. By default it publishes and loops back at volume 100, plays once
 * and keeps the microphone.
 */
package com.welvavia.rtc.api;

public class RtcAudioMixingConfig {
  public boolean enablePublish = true;          // 是否推送到远端
  public int publishVolume = 100;               // 推送到远端音量
  public boolean enableLoopback = true;         // 是否在回路中呈现
  public int loopbackVolume = 100;              // 回路中呈现音量
  public int cycle = 1;                         // 播放次数
  public boolean replaceMicrophone = false;     // 是否取代麦克风
}
