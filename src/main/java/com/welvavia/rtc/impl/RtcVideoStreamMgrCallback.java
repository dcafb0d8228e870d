package com.welvavia.rtc.impl;

/**
 * Events raised for video streams; most carry the native handle so the receiver can tell which
 * engine instance fired them.
 */
public interface RtcVideoStreamMgrCallback {
    void onUserVideoStart(long nativeHandle, int userId, int size);
    void onUserVideoStop(long nativeHandle, int userId);
    void onUserVideoSubscribe(long nativeHandle, int userId, int result);
    void onUserVideoMute(long nativeHandle, int userId);
    void onUserVideoUnmute(long nativeHandle, int userId);
    void onFirstVideoDataReceived(long nativeHandle, int userId);
    void onFirstVideoFrameRendered(long nativeHandle, int userId);
    void onVideoSnapshotCompleted(long nativeHandle, int userId, boolean videoFile, String url);
    void onVideoCaptureStateChanged(int device, String name, int state);
    void onVideoStartResult(int type, int result);
}
