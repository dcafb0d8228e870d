/*
 * Delivers audio-mixing state changes by task id; RtcAudioMixingMgrImpl implements it.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;

public interface RtcAudioMixingMgrCallback {
    void onAudioMixingStateChanged(long taskId, Constants.AudioMixingState state);
}
