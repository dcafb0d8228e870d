package com.welvavia.rtc.api;

/**
 * Engine events sent to the app. Methods with default bodies are optional; all others must be
 * implemented.
 */
public interface RtcEngineCallback
{

  /**
   * 进入Channel的结果
   *
   * @param result   进入的结果
   */
  void onChannelJoinConfirm(Constants.QResult result);
  /**
   * 离开或错误离开频道
   *
   * @param reason  离开的原因
   */
  void onChannelLeaveIndication(Constants.QResult reason);

  /**
   * 会话断开倒计时
   *
   * @param  threshold              当前值
   */
  void onChannelCountDown(long threshold);


  /**
   * 有用户进入可通话的Channel
   *
   * @param uid       加入的用户标识
   * @param userName  加入的用户昵称
   */
  void onUserJoinIndication(long uid, String userName);

  /**
   * 有用户离开可通话的Channel
   *
   * @param uid    离开的用户标识
   * @param reason 离开的原因
   */
  void onUserLeaveIndication(long uid, Constants.UserLeaveReason reason);

  /**
   * 用户开启音频设备
   *
   * @param uid    用户ID
   */
  void onUserAudioStart(long uid);

  /**
   * 用户关闭音频设备
   *
   * @param uid    用户ID
   */
  void onUserAudioStop(long uid);

  /**
   * 订阅用户的音频流的结果
   *
   * @param uid     订阅的用户标识
   * @param result  订阅结果
   */
  void onUserAudioSubscribe(long uid, Constants.MediaSubscribeResult result);

  /**
   * 用户已静音音频
   *
   * @param uid     操作的用户标识
   */
  void onUserAudioMute(long uid);


  /**
   * 用户已取消静音音频
   *
   * @param uid     操作的用户标识
   */
  void onUserAudioUnmute(long uid);

  /**
   * 用户开启视频设备
   *
   * @param uid    用户ID
   * @param profileType   视频分辨率等参数
   */
  void onUserVideoStart(long uid, Constants.VideoProfileType profileType);

  /**
   * 用户关闭视频设备
   *
   * @param uid    用户ID
   */
  void onUserVideoStop(long uid);

  /**
   * 用户订阅视频流回调
   *
   * @param uid         用户id
   * @param result      订阅结果
   */
  void onUserVideoSubscribe(long uid, Constants.MediaSubscribeResult result);

  /**
   * 禁用视频
   *
   * @param uid    用户ID
   */
  void onUserVideoMute(long uid);

  /**
   * 启用视频
   *
   * @param uid    用户ID
   */
  void onUserVideoUnmute(long uid);

  /**
   * 用户开启桌面共享
   *
   * @param uid    用户ID
   */
  void onUserScreenStart(long uid);

  /**
   * 用户关闭桌面共享
   *
   * @param uid    用户ID
   */
  void onUserScreenStop(long uid);

  /**
   * 用户订阅桌面流回调
   *
   * @param uid         用户id
   * @param result      订阅结果
   */
  void onUserScreenSubscribe(long uid, Constants.MediaSubscribeResult result);

  /**
   * 禁用桌面共享
   *
   * @param uid    用户ID
   */
  void onUserScreenMute(long uid);

  /**
   * 启用桌面共享
   *
   * @param uid    用户ID
   */
  void onUserScreenUnmute(long uid);

  /**
   * 白板可用/不可用，开启/关闭白板
   *
   */
  void onWhiteboardAvailable();
  void onWhiteboardUnavailable();
  void onWhiteboardStart();
  void onWhiteboardStop();

  /**
   * These overloads carry the whiteboard id. Their bodies are empty, so implementers that ignore
   * ids need not override them.
   */
  default void onWhiteboardStart(String whiteboardId) { };
  default void onWhiteboardStop(String whiteboardId) { };

  /**
   * 当接收到的第一帧音频数据，或发送得到第一帧数据被服务器端确认后线程回调，仅为一次性回调
   *
   * @param uid       所属用户，如果为 0 表示本地用户
   */
  void onFirstAudioDataReceived(long uid);

  /**
   * 当接收到的第一帧视频数据，或发送得到第一帧数据被服务器端确认后线程回调，仅为一次性回调
   *
   * @param uid       所属用户，如果为 0 表示本地用户
   */
  void onFirstVideoDataReceived(long uid);


  /**
   * 当接收到的第一帧屏幕共享数据，或发送得到第一帧数据被服务器端确认后线程回调，仅为一次性回调
   *
   * @param uid       所属用户，如果为 0 表示本地用户
   */
  void onFirstScreenDataReceived(long uid);

  /**
   * 第一帧视频渲染回调，仅为一次性回调
   *
   * @param uid       所属用户，如果为 0 表示本地用户
   */
  default void onFirstVideoFrameRendered(long uid) { };

  /**
   * 第一帧屏幕共享渲染回调，仅为一次性回调
   *
   * @param uid       所属用户，如果为 0 表示本地用户
   */
  default void onFirstScreenFrameRendered(long uid) { };


  /**
   * 音频设备状态变化
   *
   * @param deviceId    设备ID
   * @param deviceType  设备类型
   * @param deviceState 设备状态
   */
  void onAudioDeviceStateChanged(String deviceId, Constants.AudioDeviceType deviceType, Constants.AudioDeviceState deviceState);

  /**
   * 视频设备状态变化
   *
   * @param deviceId    设备ID
   * @param deviceType  设备类型
   * @param deviceState 设备状态
   */
  void onVideoDeviceStateChanged(String deviceId, Constants.VideoDeviceType deviceType, Constants.VideoDeviceState deviceState);

  /**
   * 视频采集状态
   *
   * @param deviceId    设备ID
   * @param state       采集状态
   */
  default void onVideoCaptureStateChanged(String deviceId, Constants.VideoCaptureState state) { };

  /**
   * 更换服务器
   *
   * @param newState    切换状态
   */
  void onChannelFailover(Constants.FailoverState newState);

  /**
   * 活跃用户列表
   *
   * @param uids        活跃用户ID列表
   */
  default void onActiveSpeakerListUpdated(long[] uids) { };

  default void onVideoSnapshotCompleted(boolean result, long uid, String filename) { };

  /**
   * 用户网络质量
   *
   * @param uid       用户ID
   * @param quality   质量
   */
  default void onNetworkQuality(long uid, Constants.QualityRating quality) {};

  default void onAudioStartResult(Constants.QResult reason) { };
  default void onVideoStartResult(Constants.QResult reason) { };
  default void onScreenStartResult(Constants.QResult reason) { };
}
