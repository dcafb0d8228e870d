/*
 * Groups an audio profile's sample rate, channel and quality, which start as AudioSampleRate48KHz,
 * Mono and Default.
 */
package com.welvavia.rtc.api.model;

import com.welvavia.rtc.api.Constants;

public class RtcAudioProfile {
    public Constants.PanoAudioSampleRate sampleRate = Constants.PanoAudioSampleRate.AudioSampleRate48KHz;
    public Constants.PanoAudioChannel channel = Constants.PanoAudioChannel.Mono;
    public Constants.PanoAudioProfileQuality profileQuality =
            Constants.PanoAudioProfileQuality.Default;
}
