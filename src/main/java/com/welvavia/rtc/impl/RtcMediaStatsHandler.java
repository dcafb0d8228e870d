/*
 * Turns JSON statistics reports into typed stats objects and passes each to a single
 * RtcMediaStatsObserver. onJsonStatsReport parses the string, then processJsonStats reads the
 * "metrics" tag to pick one of seven report shapes, copies fields out by short key names and calls
 * the matching observer method. Codec fields arrive as int codes and are mapped by
 * toVideoCodecType and toAudioCodecType. Parse failures are logged under TAG and the report is
 * dropped, and nothing is delivered while no observer is set.
 */
package com.welvavia.rtc.impl;

import com.welvavia.coco.base.annotation.CalledByNative;
import com.welvavia.coco.base.annotation.Keep;
import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcMediaStatsObserver;
import com.welvavia.rtc.api.model.stats.RtcAudioRecvStats;
import com.welvavia.rtc.api.model.stats.RtcAudioSendStats;
import com.welvavia.rtc.api.model.stats.RtcSystemStats;
import com.welvavia.rtc.api.model.stats.RtcVideoBweStats;
import com.welvavia.rtc.api.model.stats.RtcVideoRecvStats;
import com.welvavia.rtc.api.model.stats.RtcVideoSendStats;

import org.json.JSONException;
import org.json.JSONObject;

import video.pano.rtc.impl.PLogger;

/**
 * RtcMediaStatsHandler - JSON 统计处理器
 * 实现 RtcJsonStatsObserver 接口，处理 JSON 格式的统计数据
 * 解析 JSON 并创建相应的统计对象，然后调用 RtcMediaStatsObserver 回调
 */
public class RtcMediaStatsHandler implements RtcJsonStatsObserver {
    private static final String TAG = "[pano]";

    /**
     * Null until setMediaStatsObserver runs; while null, each report is still parsed to a
     * JSONObject and then discarded.
     */
    private RtcMediaStatsObserver mStatsObserver;

    // 包级可见的设置器
    void setMediaStatsObserver(RtcMediaStatsObserver observer) {
        mStatsObserver = observer;
    }

    // 包级可见的构造函数
    RtcMediaStatsHandler() {
    }

    public void stop() {
    }

    /**
     * 将 int 码映射成 Constants.VideoCodecType
     * 0: Unknown -> Unknown
     * 1: H264 -> H264
     * 2: AV1X -> AV1X
     */
    public Constants.VideoCodecType toVideoCodecType(int code) {
        // Only codes 1 and 2 name a codec; 0 and any other value, e.g. 7 or -1, fall through to
        // Unknown.
        switch (code) {
            case 0:
                return Constants.VideoCodecType.Unknown;
            case 1:
                return Constants.VideoCodecType.H264;
            case 2:
                return Constants.VideoCodecType.AV1X;
            default:
                return Constants.VideoCodecType.Unknown;
        }
    }

    /**
     * 将 int 码映射成 Constants.AudioCodecType
     * 0: Unknown -> Unknown
     * 1: G711 -> G711
     * 2: G722 -> G722
     * 3: ILBC -> ILBC
     * 4: ISAC -> ISAC
     * 5: OPUS -> OPUS
     */
    public Constants.AudioCodecType toAudioCodecType(int code) {
        // Codes 1 to 5 map to G711 through OPUS in order; 0 and anything else, such as 6, become
        // Unknown.
        switch (code) {
            case 0:
                return Constants.AudioCodecType.Unknown;
            case 1:
                return Constants.AudioCodecType.G711;
            case 2:
                return Constants.AudioCodecType.G722;
            case 3:
                return Constants.AudioCodecType.ILBC;
            case 4:
                return Constants.AudioCodecType.ISAC;
            case 5:
                return Constants.AudioCodecType.OPUS;
            default:
                return Constants.AudioCodecType.Unknown;
        }
    }

    /**
     * 实现 RtcJsonStatsObserver 接口
     * 处理 JSON 格式的统计信息
     */
    @Override
    @Keep
    @CalledByNative
    public void onJsonStatsReport(String jsonStats) {
        // A string that is not a JSON object makes the constructor throw JSONException, which is
        // logged below and the report dropped.
        try {
            JSONObject json = new JSONObject(jsonStats);
            processJsonStats(json);
        } catch (JSONException e) {
            PLogger.e(TAG, "onJsonStatsReport, JSON error: " + e.getMessage());
        }
    }

    /**
     * 处理解析后的 JSON 数据
     * 根据 "metrics" 字段确定数据类型，解析并创建相应的统计对象
     */
    private void processJsonStats(JSONObject json) {
        // Checked before any field is read, so with no observer no stats object is built.
        if (mStatsObserver == null) {
            return;
        }

        try {
            // A missing "metrics" key throws JSONException into the catch below; a value no case
            // names matches nothing, so that report is ignored without a log line.
            String metrics = json.getString("metrics");
            switch (metrics) {
                // Fields are read in order and the observer is called last, so one missing or
                // mistyped key throws before delivery and no partly filled object reaches the
                // observer.
                case "vtx":
                    // 摄像头视频发送
                    RtcVideoSendStats vtxStats = new RtcVideoSendStats();
                    vtxStats.streamId = json.getInt("streamId");
                    vtxStats.bytesSent = json.getLong("bytes");
                    vtxStats.bitrate = json.getLong("br");
                    vtxStats.packetsLost = json.getLong("losscnt");
                    // Loss ratio is read as a double and narrowed to float.
                    vtxStats.lossRatio = (float) json.getDouble("loss");
                    vtxStats.rtt = json.getInt("rtt");
                    vtxStats.plisReceived = json.getInt("pli");
                    vtxStats.width = json.getInt("w");
                    vtxStats.height = json.getInt("h");
                    vtxStats.framerate = json.getInt("fps");
                    // codec is an int code mapped by toVideoCodecType, so an unrecognised code
                    // yields Unknown rather than an error.
                    vtxStats.codecType = toVideoCodecType(json.getInt("codec"));
                    mStatsObserver.onVideoSendStats(vtxStats);
                    break;

                case "vrx":
                    // 摄像头视频接收
                    RtcVideoRecvStats vrxStats = new RtcVideoRecvStats();
                    // userId is sent as a JSON string and parsed with Long.parseLong, e.g. "1024"
                    // becomes 1024L.
                    vrxStats.userId = Long.parseLong(json.getString("userId"));
                    vrxStats.streamId = json.getInt("streamId");
                    vrxStats.bytesReceived = json.getLong("bytes");
                    vrxStats.bitrate = json.getLong("br");
                    vrxStats.packetsLost = json.getLong("losscnt");
                    vrxStats.lossRatio = (float) json.getDouble("loss");
                    vrxStats.plisSent = json.getInt("pli");
                    vrxStats.width = json.getInt("w");
                    vrxStats.height = json.getInt("h");
                    vrxStats.framerate = json.getInt("fps");
                    vrxStats.codecType = toVideoCodecType(json.getInt("codec"));
                    mStatsObserver.onVideoRecvStats(vrxStats);
                    break;

                case "atx":
                    // 音频发送
                    RtcAudioSendStats atxStats = new RtcAudioSendStats();
                    atxStats.bytesSent = json.getLong("bytes");
                    atxStats.bitrate = json.getLong("br");
                    atxStats.packetsLost = json.getLong("losscnt");
                    atxStats.lossRatio = (float) json.getDouble("loss");
                    atxStats.rtt = json.getInt("rtt");
                    // The level is narrowed from int to short, so values above 32767 wrap, e.g.
                    // 40000 becomes -25536.
                    atxStats.inputLevel = (short) json.getInt("level");
                    atxStats.inputActiveFlag = json.getBoolean("active");
                    // Audio reports use toAudioCodecType, whose codes differ from the video ones:
                    // 1 is G711 here but H264 for video.
                    atxStats.codecType = toAudioCodecType(json.getInt("codec"));
                    mStatsObserver.onAudioSendStats(atxStats);
                    break;

                case "arx":
                    // 音频接收
                    RtcAudioRecvStats arxStats = new RtcAudioRecvStats();
                    arxStats.userId = Long.parseLong(json.getString("userId"));
                    arxStats.bytesReceived = json.getLong("bytes");
                    arxStats.bitrate = json.getLong("br");
                    arxStats.packetsLost = json.getLong("losscnt");
                    arxStats.lossRatio = (float) json.getDouble("loss");
                    arxStats.outputLevel = (short) json.getInt("level");
                    // Stutter score is narrowed to short the same way as the level.
                    arxStats.stutterScore = (short) json.getInt("stutter");
                    arxStats.codecType = toAudioCodecType(json.getInt("codec"));
                    mStatsObserver.onAudioRecvStats(arxStats);
                    break;

                // Same keys as vtx except that streamId is not read; delivery goes to
                // onScreenSendStats.
                case "stx":
                    // 屏幕共享视频发送
                    RtcVideoSendStats stxStats = new RtcVideoSendStats();
                    stxStats.bytesSent = json.getLong("bytes");
                    stxStats.bitrate = json.getLong("br");
                    stxStats.packetsLost = json.getLong("losscnt");
                    stxStats.lossRatio = (float) json.getDouble("loss");
                    stxStats.rtt = json.getInt("rtt");
                    stxStats.plisReceived = json.getInt("pli");
                    stxStats.width = json.getInt("w");
                    stxStats.height = json.getInt("h");
                    stxStats.framerate = json.getInt("fps");
                    stxStats.codecType = toVideoCodecType(json.getInt("codec"));
                    mStatsObserver.onScreenSendStats(stxStats);
                    break;

                // Reads the vrx keys apart from streamId and delivers through onScreenRecvStats.
                case "srx":
                    // 屏幕共享视频接收
                    RtcVideoRecvStats srxStats = new RtcVideoRecvStats();
                    srxStats.userId = Long.parseLong(json.getString("userId"));
                    srxStats.bytesReceived = json.getLong("bytes");
                    srxStats.bitrate = json.getLong("br");
                    srxStats.packetsLost = json.getLong("losscnt");
                    srxStats.lossRatio = (float) json.getDouble("loss");
                    srxStats.plisSent = json.getInt("pli");
                    srxStats.width = json.getInt("w");
                    srxStats.height = json.getInt("h");
                    srxStats.framerate = json.getInt("fps");
                    srxStats.codecType = toVideoCodecType(json.getInt("codec"));
                    mStatsObserver.onScreenRecvStats(srxStats);
                    break;

                // The bandwidth estimate uses its own keys, bw, encbr, txbr and rtxbr, each read
                // as long.
                case "vbwe":
                    // 视频带宽评估
                    RtcVideoBweStats bweStats = new RtcVideoBweStats();
                    bweStats.bandwidth = json.getLong("bw");
                    bweStats.encodeBitrate = json.getLong("encbr");
                    bweStats.transmitBitrate = json.getLong("txbr");
                    bweStats.retransmitBitrate = json.getLong("rtxbr");
                    mStatsObserver.onVideoBweStats(bweStats);
                    break;

                // cpu and mem are read as int, phys and wset as long.
                case "sys":
                    // 系统统计
                    RtcSystemStats sysStats = new RtcSystemStats();
                    sysStats.totalCpuUsage = json.getInt("cpu");
                    sysStats.memoryUsage = json.getInt("mem");
                    sysStats.totalPhysMemory = json.getLong("phys");
                    sysStats.workingSetSize = json.getLong("wset");
                    mStatsObserver.onSystemStats(sysStats);
                    break;
            }
        } catch (JSONException e) {
            // Logged with the method name, which tells a missing or mistyped field apart from the
            // whole-string parse failure logged in onJsonStatsReport.
            PLogger.e(TAG, "processJsonStats, JSON error: " + e.getMessage());
        }
    }
}
