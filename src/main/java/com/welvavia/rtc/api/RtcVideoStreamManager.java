/*
 * Declares the video stream API. createVideoStream returns an int stream id, and the capture
 * device, render, start, stop, mute and option calls then take that id. Remote streams are
 * addressed by a user id together with a stream id. Events come back through Callback; every one
 * of its methods has an empty default body, so a listener overrides only what it needs and is
 * installed with setCallback.
 */
package com.welvavia.rtc.api;

import com.welvavia.rtc.api.Constants.MediaSubscribeResult;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoCaptureState;
import com.welvavia.rtc.api.Constants.VideoProfileType;

import video.pano.EglBase;

public interface RtcVideoStreamManager {
    interface Callback {
        /**
         * The capture-state and start-result events carry only a local stream id, while the events
         * below also carry the uid of the user who sends the video.
         */
        default void onVideoCaptureStateChanged(int streamId, String deviceId, VideoCaptureState state) {}
        default void onVideoStartResult(int streamId, QResult reason) {}

        // 用户视频开始发送的回调
        default void onUserVideoStart(long uid, int streamId, VideoProfileType maxProfile) {}

        // 用户视频停止发送的回调
        default void onUserVideoStop(long uid, int streamId) {}

        // 订阅视频流结果的回调
        default void onUserVideoSubscribe(long uid, int streamId, MediaSubscribeResult result) {}

        // 远端用户关闭了视频发送
        default void onUserVideoMute(long uid, int streamId) {}

        // 远端用户打开了视频发送
        default void onUserVideoUnmute(long uid, int streamId) {}

        // 视频首帧渲染的回调
        default void onFirstVideoFrameRendered(long uid, int streamId) {}

        // 接收到第一帧视频数据的回调
        default void onFirstVideoDataReceived(long uid, int streamId) {}

        // 视频快照完成的回调
        default void onVideoSnapshotCompleted(long uid, int streamId, boolean succeed, String path) {}
    }

    QResult setCallback(Callback cb);

    /**
     * The returned id is the key for every per-stream call below, and destroyVideoStream takes the
     * same id back.
     */
    int createVideoStream(String deviceId);
    QResult destroyVideoStream(int streamId);

    QResult setCaptureDevice(int streamId, String deviceId);
    String getCaptureDevice(int streamId);

    QResult setLocalVideoRender(int streamId, IVideoRender render);
    /**
     * Remote rendering is keyed by uid plus stream id, the same pair that onUserVideoStart
     * reports.
     */
    QResult setRemoteVideoRender(long uid, int streamId, IVideoRender render);

    QResult startVideo(int streamId, VideoProfileType profile);
    QResult stopVideo(int streamId);

    QResult muteVideo(int streamId);
    QResult unmuteVideo(int streamId);

    /**
     * Subscribing pairs the sender's uid with its stream id and a profile; the result arrives as
     * onUserVideoSubscribe with that same pair.
     */
    QResult subscribeVideo(long uid, int streamId, VideoProfileType profile);
    QResult unsubscribeVideo(long uid, int streamId);
    QResult snapshotVideo(long uid, int streamId, String path, RtcSnapshotVideoOption option);

    /**
     * The value is a plain Object, so the caller must pass a type that fits the option key; the
     * signature does not check it.
     */
    QResult setOption(int streamId, PanoOptionType optionKey, Object value);

    QResult setEglSharedContext(EglBase.Context context);
}
