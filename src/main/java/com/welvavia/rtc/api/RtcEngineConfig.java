/*
 * Settings for RtcEngine.create. context must be non-null or create returns null, and callback
 * receives the engine's events.
 */
package com.welvavia.rtc.api;

import android.content.Context;

public class RtcEngineConfig {
  public Context           context;
  public RtcEngineCallback callback;
  // 服务器URL
  public String            server;
  // AppId
  public String            appId;

  public Constants.AudioAecType    audioAecType = Constants.AudioAecType.Default;
  public boolean           videoCodecHwAcceleration = false;

  // 音频业务场景
  public int               audioScenario = 0;
}
