/*
 * Mutable description of an audio buffer's format, passed alongside buffers through the audio
 * interfaces.
 */
package com.welvavia.rtc.api;

public class RtcAudioDataFormat {
  public int  type;
  public int  sampleRate;         // 采样率
  public int  channels;           // 通道个数
  public int  bytesPerSample;     // 每样本字节数
}
