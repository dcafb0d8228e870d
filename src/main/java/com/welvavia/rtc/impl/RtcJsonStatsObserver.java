package com.welvavia.rtc.impl;

import com.welvavia.coco.base.annotation.CalledByNative;
import com.welvavia.coco.base.annotation.Keep;

/**
 * RtcJsonStatsObserver - JSON 统计观察者接口
 * 用于从 JNI 层接收 JSON 格式的统计信息
 */
@Keep
public interface RtcJsonStatsObserver {
    /**
     * 从 JNI 层接收 JSON 格式的统计信息
     * @param jsonStats 统计信息的 JSON 字符串
     */
    @Keep
    @CalledByNative
    void onJsonStatsReport(String jsonStats);
}
