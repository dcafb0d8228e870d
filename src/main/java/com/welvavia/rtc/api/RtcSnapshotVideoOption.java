/*
 * Options for snapshotVideo: image format, JPEG by default, and mirroring, off by default.
 */
package com.welvavia.rtc.api;

public class RtcSnapshotVideoOption {
  public Constants.ImageFileFormat format = Constants.ImageFileFormat.JPEG;
  public boolean mirror = false;
}
