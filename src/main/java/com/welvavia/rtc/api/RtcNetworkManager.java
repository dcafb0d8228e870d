package com.welvavia.rtc.api;

public interface RtcNetworkManager {
  interface Callback {
    /**
     * 网络质量事件回调
     *
     * @param result         网络测试结果
     */
    void onNetworkTestComplete(NetworkQuality result);
  }

  /**
   * rating starts as Unavailable, so a result that was never filled in reads as unavailable. The
   * loss rates and rtt start at 0.
   */
  public static class NetworkQuality {
    public Constants.QualityRating rating = Constants.QualityRating.Unavailable;     /// 网络质量
    public float   txLoss;                 /// 上行丢包率
    public float   rxLoss;                 /// 下行丢包率
    public int     rtt;                    /// 上下行网络延迟
  }

  /**
   * 启动网络质量测试
   *
   * @param url          测试的目标 url
   * @param testCallback 测试回调
   */
  Constants.QResult startNetworkTest(String url, Callback testCallback);

  /**
   * 停止网络质量测试
   *
   */
  Constants.QResult stopNetworkTest();
}
