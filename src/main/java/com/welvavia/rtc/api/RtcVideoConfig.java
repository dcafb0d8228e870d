/*
 * Options for startVideo: profile defaults to Standard and source mirroring is off.
 */
package com.welvavia.rtc.api;

public class RtcVideoConfig {
  public Constants.VideoProfileType profileType = Constants.VideoProfileType.Standard;
  public boolean sourceMirror = false;
}
