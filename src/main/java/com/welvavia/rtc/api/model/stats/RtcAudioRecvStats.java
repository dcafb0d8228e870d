/*
 * Per-user received audio figures: bytes, bitrate, lost packets and loss ratio, output level,
 * stutterScore and codec.
 */
package com.welvavia.rtc.api.model.stats;

import com.welvavia.rtc.api.Constants;

public class RtcAudioRecvStats {
    public long userId;
    public long bytesReceived;
    public long bitrate;
    public long packetsLost;
    public float lossRatio;
    public short outputLevel;
    public short stutterScore;
    public Constants.AudioCodecType codecType;
}
