/*
 * Carries bandwidth plus the encode, transmit and retransmit bitrates as long values.
 */
package com.welvavia.rtc.api.model.stats;

public class RtcVideoBweStats {
    public long bandwidth;
    public long encodeBitrate;
    public long transmitBitrate;
    public long retransmitBitrate;
}
