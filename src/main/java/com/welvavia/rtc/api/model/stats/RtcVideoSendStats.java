/*
 * Per-stream sent video figures: bytes, bitrate, lost packets and loss ratio, rtt, frame size and
 * rate, PLIs received and codec.
 */
package com.welvavia.rtc.api.model.stats;

import com.welvavia.rtc.api.Constants;

public class RtcVideoSendStats {
    public int streamId;
    public long bytesSent;
    public long bitrate;
    public long packetsLost;
    public float lossRatio;
    public int rtt;
    public int width;
    public int height;
    public int framerate;
    public int plisReceived;
    public Constants.VideoCodecType codecType;
}
