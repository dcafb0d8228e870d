/*
 * Per-user, per-stream received video figures: bytes, bitrate, lost packets and loss ratio, frame
 * size and rate, PLIs sent and codec.
 */
package com.welvavia.rtc.api.model.stats;

import com.welvavia.rtc.api.Constants;

public class RtcVideoRecvStats {
    public long userId;
    public int streamId;
    public long bytesReceived;
    public long bitrate;
    public long packetsLost;
    public float lossRatio;
    public int width;
    public int height;
    public int framerate;
    public int plisSent;
    public Constants.VideoCodecType codecType;
}
