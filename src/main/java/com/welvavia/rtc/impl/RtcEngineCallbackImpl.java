/*
 * Declares the engine events a listener implements: channel join, leave, countdown and failover;
 * users joining and leaving; audio, video and screen stream changes; whiteboard state; first-data
 * and first-frame events; device and capture state; messages; active speakers; docshow commands;
 * mixing state; snapshots; network quality; and start results. Users are identified by a long uid,
 * while results, reasons and states arrive as raw ints for implementers to map.
 */
package com.welvavia.rtc.impl;

public interface RtcEngineCallbackImpl {
    void onChannelJoinConfirm(int result);

    void onChannelLeaveIndication(int errorCode);

    void onChannelCountDown(long remain);

    void onUserJoinIndication(long uid, String userName);

    void onUserLeaveIndication(long uid, int reason);

    void onUserAudioStart(long uid);

    void onUserAudioStop(long uid);

    void onUserAudioSubscribe(long uid, int result);

    void onUserAudioMute(long uid);

    void onUserAudioUnmute(long uid);

    void onUserVideoStart(long uid, int maxProfile);

    void onUserVideoStop(long uid);

    void onUserVideoSubscribe(long uid, int result);

    void onUserVideoMute(long uid);

    void onUserVideoUnmute(long uid);

    void onUserScreenStart(long uid);

    void onUserScreenStop(long uid);

    void onUserScreenSubscribe(long uid, int result);

    void onUserScreenMute(long uid);

    void onUserScreenUnmute(long uid);

    void onWhiteboardAvailable();

    void onWhiteboardUnavailable();

    void onWhiteboardStart();

    void onWhiteboardStop();

    /**
     * These overload the whiteboard start and stop events that take no room, so an implementer
     * must handle both forms.
     */
    void onWhiteboardStart(String room);

    void onWhiteboardStop(String room);

    void onFirstAudioDataReceived(long uid);

    void onFirstVideoDataReceived(long uid);

    void onFirstScreenDataReceived(long uid);

    void onFirstVideoFrameRendered(long uid);

    void onFirstScreenFrameRendered(long uid);

    void onAudioDeviceStateChanged(String deviceId, int deviceType, int deviceState);

    void onVideoDeviceStateChanged(String deviceId, int deviceType, int deviceState);

    void onVideoCaptureStateChanged(String deviceId, int state);

    void onMessage(long sender, byte[] data);

    void onChannelFailover(int state);

    void onActiveSpeakerListUpdated(long[] speakers);

    void onProcessDocshowSettings(String cmd);

    /**
     * Takes the state as a raw int, unlike RtcAudioMixingMgrCallback, which receives an
     * AudioMixingState enum.
     */
    void onAudioMixingStateChanged(long id, int state);

    void onVideoSnapshotCompleted(boolean success, long uid, String path);

    void onNetworkQuality(long uid, int quality);

    void onAudioStartResult(int result);

    void onVideoStartResult(int result);

    void onScreenStartResult(int result);
}
