/*
 * Sent audio figures: bytes, bitrate, lost packets and loss ratio, rtt, input level, input active
 * flag and codec.
 */
package com.welvavia.rtc.api.model.stats;

import com.welvavia.rtc.api.Constants;

public class RtcAudioSendStats {
    public long bytesSent;
    public long bitrate;
    public long packetsLost;
    public float lossRatio;
    public int rtt;
    public short inputLevel;
    public boolean inputActiveFlag;
    public Constants.AudioCodecType codecType;
}
