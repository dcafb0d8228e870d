/*
 * Pairs a userId with an audio level value and an active flag.
 */
package com.welvavia.rtc.api.model;

public class RtcAudioLevel {
    public long userId = 0;
    public int level = 0;
    public boolean active = false;
}
