/*
 * Controls local audio: loudspeaker, microphone mute, record and playout volume, signal levels and
 * playout device choice. Setters report a Constants.QResult; getters return plain values.
 */
package com.welvavia.rtc.api;

public interface RtcAudioDeviceManager {
  // 扬声器启用/禁用
  Constants.QResult setLoudspeakerStatus(boolean enable);
  boolean isLoudspeakerOn();

  // 静音
  Constants.QResult setMicrophoneMuteStatus(boolean mute);

  // 设置/获取录音设备音量
  Constants.QResult setRecordDeviceVolume(int volume);
  int getRecordDeviceVolume();

  // 设置/获取播放设备音量
  Constants.QResult setPlayoutDeviceVolume(int volume);
  int getPlayoutDeviceVolume();

  // 获取录音设备信号强度
  int getRecordingLevel();

  // 获取播放设备信号强度
  int getPlayoutLevel();


  // 设置播放设备
  Constants.QResult setPlayoutDevice(Constants.AudioDevice device);

  // 开启/禁用 播放设备选择功能
  Constants.QResult enablePlayoutDeviceSelection(boolean enable);
}
