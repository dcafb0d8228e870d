/*
 * Join options for joinChannel. By default they combine the media and whiteboard service flags and
 * subscribe to all audio.
 */
package com.welvavia.rtc.api;

public class RtcChannelConfig {
  public String userName;
  public int serviceFlags = Constants.kChannelServiceMedia | Constants.kChannelServiceWhiteboard;
  public boolean mode_1v1;
  public boolean subscribeAudioAll = true;
}
