/*
 * Abstract entry point of the RTC engine, kept as one process-wide instance. create loads the
 * native libraries, builds the RtcEngineImpl on the first call, and runs initialize with the given
 * config on each call. If that fails, the instance is destroyed and null is returned. getInstance
 * hands out that instance until destroy tears it down and clears it, after which create can build
 * a new one. The abstract methods cover channels, audio, video, screen sharing, subscriptions,
 * processing, diagnostics and accessors for the sub-managers.
 */
package com.welvavia.rtc.api;

import android.content.Context;

import com.welvavia.rtc.impl.RtcEngineImpl;

import java.util.List;

import video.pano.rtc.base.util.SystemPermissionUtils;

public abstract class RtcEngine
{
  /**
   * Null before a successful create and after destroy; getInstance reads it.
   */
  private static RtcEngineImpl sInstance = null;

  /**
   * Returns null and creates nothing if the context is null or the native libraries fail to load.
   * A later call reuses the existing instance: the constructor sees only the first config, but
   * initialize runs again with the new one. Exceptions from either call propagate to the caller.
   */
  public static RtcEngine create(RtcEngineConfig config) throws Exception {
    if (config.context == null || !RtcEngineImpl.initNativeLibs()) {
      return null;
    }

    if (sInstance == null) {
      sInstance = new RtcEngineImpl(config);
    }

    Constants.QResult ret = sInstance.initialize(config);
    if (ret != Constants.QResult.OK) {
      // An engine that failed to initialise is not kept for getInstance.
      destroy();
      return null;
    }

    return sInstance;
  }

  /**
   * Throws instead of returning null, so callers must call create first.
   */
  public static RtcEngine getInstance() {
    if (sInstance == null) {
      throw new IllegalStateException("You must init before calling this method!");
    }
    return sInstance;
  }

  public abstract String getSdkVersion();

  /**
   * Filled in by the caller and passed to sendFeedback; uploadLogs asks for logs to go with it.
   */
  public static final class FeedbackInfo {
    public Constants.FeedbackType type;
    public String  productName;
    public String  description;
    public String  contact;
    public String  extraInfo;
    public boolean uploadLogs;
  }

  /**
   * Does nothing when no instance exists. doDestroy runs before the reference is cleared, so
   * getInstance still works during teardown.
   */
  public static void destroy() {
    if (sInstance != null) {
      sInstance.doDestroy();
      sInstance = null;
    }
  }

  public abstract long getNativeHandle();

  /**
   * 设置SDK参数
   */
  public abstract Constants.QResult setParameters(String options);

  public abstract Constants.QResult setLocalVideoRender(IVideoRender videoRender);

  /**
   * Renders are set per remote user id, with separate slots for camera video and screen share.
   */
  public abstract Constants.QResult setRemoteVideoRender(long userId, IVideoRender videoRender);

  public abstract Constants.QResult setRemoteScreenRender(long userId, IVideoRender videoRender);

  /**
   * 加入Channel频道
   *
   */
  public abstract Constants.QResult joinChannel(String channelName, String token, long uid, RtcChannelConfig channelConfig);

  /**
   * 离开Channel频道
   *
   */
  public abstract Constants.QResult leaveChannel();

  /**
   * 开启音频设备
   * @return Constants.QResult
   */
  public abstract Constants.QResult startAudio();

  /**
   * 关闭音频设备
   * @return Constants.QResult
   */
  public abstract Constants.QResult stopAudio();

  /**
   * 开启视频设备
   * @param profileType Constants.VideoProfileType 视频分辨率等参数
   * @param mirror      视频Source是否需要镜像处理
   * @return Constants.QResult
   */
  public abstract Constants.QResult startVideo(Constants.VideoProfileType profileType, boolean mirror);

  /**
   * Overload that takes an RtcVideoConfig, which holds the profile and source mirroring, instead
   * of a bare profile type.
   */
  public abstract Constants.QResult startVideo(boolean mirror, RtcVideoConfig config);

  /**
   * 关闭视频设备
   * @return Constants.QResult
   */
  public abstract Constants.QResult stopVideo();

  /**
   * 开启视频预览
   *
   */
  public abstract Constants.QResult startPreview(Constants.VideoProfileType profileType, boolean mirror);

  //前置后置切换
  public abstract Constants.QResult switchCamera();

  //关闭预览显示
  public abstract Constants.QResult stopPreview();

  /**
   * 开始桌面分享, 桌面以一个单独的流发布出去
   *
   * @return Constants.QResult
   */
  public abstract Constants.QResult startScreen();
  /**
   * Counterpart of startScreen.
   */
  public abstract Constants.QResult stopScreen();

  //订阅/取消订阅其它用户的音频
  public abstract Constants.QResult subscribeAudio(long userId);
  public abstract Constants.QResult unsubscribeAudio(long userId);

  //订阅/取消订阅其它用户的视频
  public abstract Constants.QResult subscribeVideo(long userId, Constants.VideoProfileType profileType);
  public abstract Constants.QResult unsubscribeVideo(long userId);

  //关闭/打开 音频或视频
  public abstract Constants.QResult muteAudio();
  public abstract Constants.QResult unmuteAudio();
  public abstract Constants.QResult muteVideo();
  public abstract Constants.QResult unmuteVideo();

  //订阅/取消订阅其它用户的桌面分享
  public abstract Constants.QResult subscribeScreen(long userId);
  public abstract Constants.QResult unsubscribeScreen(long userId);

  // 扬声器启用/禁用
  public abstract Constants.QResult setLoudspeakerStatus(boolean enable);
  public abstract boolean isLoudspeakerOn();
  // 麦克风静音
  public abstract Constants.QResult setMicrophoneMuteStatus(boolean mute);

  // 设置/获取录音设备音量
  public abstract Constants.QResult setRecordDeviceVolume(int volume);
  public abstract int getRecordDeviceVolume();

  // 设置/获取放音设备音量
  public abstract Constants.QResult setPlayoutDeviceVolume(int volume);
  public abstract int getPlayoutDeviceVolume();


  /**
   * Same signatures as the level getters on RtcAudioDeviceManager.
   */
  public abstract int getRecordingLevel();
  public abstract int getPlayoutLevel();

  public abstract PanoAnnotationManager getAnnotationMgr();
  public abstract RtcWhiteboard getWhiteboard();
  /**
   * Looks up a whiteboard by id; switchWhiteboard selects which id is current.
   */
  public abstract RtcWhiteboard getWhiteboardById(String whiteboardId);
  public abstract Constants.QResult switchWhiteboard(String whiteboardId);
  public abstract RtcNetworkManager getNetworkManager();
  public abstract RtcExternalAudioRecorder getExternalAudioRecorder();
  public abstract RtcExternalAudioPlayer getExternalAudioPlayer();
  public abstract RtcAudioMixingMgr getAudioMixingMgr();
  public abstract RtcAudioDeviceManager getAudioDeviceManager();
  public abstract RtcVideoDeviceManager getVideoDeviceManager();
  public abstract RtcVideoStreamManager getVideoStreamManager();
  public abstract RtcMessageService getMessageService();

  //设置数据统计回调
  public abstract Constants.QResult setMediaStatsObserver(RtcMediaStatsObserver rtcEngineObserver);

  //设置音频指示回调，用于回调说话人
  public abstract Constants.QResult setAudioIndication(RtcAudioIndication audioIndication);

  /**
   * 设置美颜接口
   * @param enable bool      美颜开关
   * @return Constants.QResult
   */
  public abstract Constants.QResult setFaceBeautify(boolean enable);

  /**
   * 设置美颜强度
   * @param intensity float  美颜强度[0-1.0]
   * @return Constants.QResult
   */
  public abstract Constants.QResult setFaceBeautifyIntensity(float intensity);

  /**
   * 设置处理 接口
   *
   * @param type           处理类型
   * @param audioProcessor 处理接口
   * @param param          处理参数
   * @return Constants.QResult
   */
  public abstract Constants.QResult setMediaProcessor(Constants.MediaProcessorType type, Object audioProcessor, Object param);

  /**
   * 设置额外选项
   *
   * @param option 选项类型
   * @param data   选项数据
   * @return Constants.QResult
   */
  public abstract Constants.QResult setOption(Constants.PanoOptionType option, Object data);

  // 用于抓拍某个视频，抓拍结果会在回调中返回
  public abstract Constants.QResult snapshotVideo(String filepath, long uid, RtcSnapshotVideoOption option);

  /**
   * 设置音频均衡器模式
   *
   * @param mode 均衡器模式
   * @return Constants.QResult
   */
  public abstract Constants.QResult setAudioEqualization(Constants.AudioEqualizationMode mode);

  /**
   * 设置音频混响模式
   *
   * @param mode 混响模式
   * @return Constants.QResult
   */
  public abstract Constants.QResult setAudioReverb(Constants.AudioReverbMode mode);

  public abstract Constants.QResult setAudioEarMonitoring(boolean enabled);

  /**
   * maxDumpSize bounds the dump; stopAudioDump ends it.
   */
  public abstract Constants.QResult startAudioDump(long maxDumpSize);
  public abstract Constants.QResult stopAudioDump();

  /**
   * 设置视频帧率
   * @param type 帧率标识
   * @return Constants.QResult
   */
  public abstract Constants.QResult setVideoFrameRate(Constants.VideoFrameRateType type);

  /**
   * 上报日志
   *
   * @param enabled   是否允许上传日志
   */
  public abstract Constants.QResult enableUploadDebugLogs(boolean enabled);

  /**
   * 上报Dump
   *
   * @param enabled   是否允许上传Dump
   */
  public abstract Constants.QResult enableUploadAudioDump(boolean enabled);

  /**
   * 反馈信息
   *
   */
  public abstract Constants.QResult sendFeedback(FeedbackInfo feedback);


  /**
   * 设备评级
   *
   */
  public abstract Constants.DeviceRating queryDeviceRating();

  /**
   * Static, so it can run before create; it returns SystemPermissionUtils' list unchanged.
   */
  public static List<String> checkPermission(Context context) {
    return SystemPermissionUtils.checkPermission(context);
  }
}
