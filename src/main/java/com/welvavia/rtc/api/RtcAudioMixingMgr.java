package com.welvavia.rtc.api;

/**
 * createAudioMixingTask binds a taskId chosen by the caller to a file. Every other method
 * addresses the task by that same id.
 */
public interface RtcAudioMixingMgr {
  /**
   * State changes carry the taskId that was given at creation.
   */
  interface Callback {
    /**
     * 音频混音状态回调
     * @param taskId           混音ID
     * @param state            混音状态
     */
    void onAudioMixingStateChanged(long taskId, Constants.AudioMixingState state);
  }

  /**
   * 设置回调
   *
   * @param callback   回调
   */
  Constants.QResult setCallback(Callback callback);

  /**
   * 创建混音任务
   *
   * @param filePath 音频文件路径
   */
  Constants.QResult createAudioMixingTask(long taskId, String filePath);

  /**
   * 销毁混音任务
   *
   */
  Constants.QResult destroyAudioMixingTask(long taskId);

  /**
   * 启动混音任务
   *
   * @param config   配置
   */
  Constants.QResult startAudioMixingTask(long taskId, RtcAudioMixingConfig config);

  /**
   * 更新混音任务
   *
   * @param config   混音配置
   */
  Constants.QResult updateAudioMixingTask(long taskId, RtcAudioMixingConfig config);

  /**
   * 停止混音任务
   *
   */
  Constants.QResult stopAudioMixingTask(long taskId);

  /**
   * 恢复混音
   *
   */
  Constants.QResult resumeAudioMixing(long taskId);

  /**
   * 暂停混音
   *
   */
  Constants.QResult pauseAudioMixing(long taskId);

  /**
   * 获取混音文件时长
   *
   */
  long getAudioMixingDuration(long taskId);

  /**
   * 获取混音文件当前时间
   *
   */
  long getCurrentAudioMixingTimestamp(long taskId);

  /**
   * 移动到指定位置
   *
   * @param  position               当前播放位置
   */
  Constants.QResult seekAudioMixing(long taskId, long position);
}
