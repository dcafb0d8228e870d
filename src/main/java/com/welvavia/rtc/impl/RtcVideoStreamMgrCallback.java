package com.welvavia.rtc.impl;

/**
 * Events raised for video streams; remote-user events carry the user id and the stream id.
 */
public interface RtcVideoStreamMgrCallback {
    void onUserVideoStart(long uid, int streamId, int maxProfile);
    void onUserVideoStop(long uid, int streamId);
    void onUserVideoSubscribe(long uid, int streamId, int result);
    void onUserVideoMute(long uid, int streamId);
    void onUserVideoUnmute(long uid, int streamId);
    void onFirstVideoDataReceived(long uid, int streamId);
    void onFirstVideoFrameRendered(long uid, int streamId);
    void onVideoSnapshotCompleted(long uid, int streamId, boolean success, String filePath);
    void onVideoCaptureStateChanged(int streamId, String deviceId, int state);
    void onVideoStartResult(int streamId, int result);
}
