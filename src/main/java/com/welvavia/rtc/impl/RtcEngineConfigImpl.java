/*
 * Holds the settings an RTC engine is built from: app and server credentials, STUN server details,
 * video codec choices, audio processing modes and logging. Callers fill it through plain setters,
 * and each getter marked @Keep and @CalledByNative exposes one field for reading from native code.
 * The audio options are kept as raw ints rather than enum values, so the nested enums only supply
 * named ints through getValue(), and no setter checks its input against them.
 */
package com.welvavia.rtc.impl;

import video.pano.EglBase;
import video.pano.VideoDecoderFactory;
import video.pano.VideoEncoderFactory;
import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

/**
 * 引擎配置
 */
public class RtcEngineConfigImpl {

    /**
     * 音频设备层
     */
    public enum RTCAudioLayer {
        /**
         * Each constant carries the int that audioLayer stores; getValue() turns a constant into
         * that int, e.g. kAndroidAAudioAudio.getValue() yields 4.
         */
        kPlatformDefaultAudio(0),
        kAndroidOpenSLAudio(1),
        kAndroidJavaAudio(2),
        kAndroidJavaInputAndOpenSLESOutputAudio(3),
        kAndroidAAudioAudio(4),
        kAndroidJavaInputAndAAudioOutputAudio(5),
        ;
        /**
         * Set once by the constructor and never changed; it need not equal ordinal(), though for
         * every constant here it does.
         */
        private int value;

        RTCAudioLayer(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /*
     * 音频回音消除组件
     */
    public enum RTCAudioAecType {
        /**
         * Values reach audioAecType through setAudioAecType(int); the field starts at
         * kAudioAecDefault, which is 1.
         */
        kAudioAecOff(0),           // 禁用AEC
        kAudioAecDefault(1),       // 系统决定使用哪一种回声消除算法
        kAudioAecSoftware(2),
        kAudioAecBuiltIn(3),       // 使用内置的AEC算法
        ;

        private int value;

        RTCAudioAecType(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /*
     * 软件回音消除组件
     */
    public enum RTCAudioSoftwareAecType {
        /**
         * No field, getter or setter in this class refers to this enum; it only supplies named
         * ints through getValue().
         */
        kAudioSoftwareAecOff(0),
        kAudioSoftwareAecDefault(1),
        kAudioSoftwareAEC3(2),
        kAudioSoftwareAEC(3),       // 使用软件AEC算法
        kAudioSoftwareAECM(4),
        ;

        private int value;

        RTCAudioSoftwareAecType(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /*
     * 音频自动增益控制
     */
    public enum RTCAudioAgcType {
        /**
         * audioAgcType starts at kAudioAgcDefault (1); setAudioAgcType accepts any int, including
         * ones outside 0..4.
         */
        kAudioAgcOff(0),
        kAudioAgcDefault(1),
        kAudioAgcSoft(2),
        kAudioAgcBuiltIn(3),
        kAudioAgcSoftWithBuiltIn(4),
        ;

        private int value;

        RTCAudioAgcType(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }


    /*
     * 噪声抑制组件
     */
    public enum RTCAudioNsType {
        /**
         * audioNsType starts at kAudioNsDefault (1) and is set independently of the level in
         * RTCAudioNsLevel.
         */
        kAudioNsOff(0),             // 不使用噪声抑制器
        kAudioNsDefault(1),         // 系统默认选项
        kAudioNsSoft(2),
        kAudioNsBuiltIn(3),
        kAudioNsSoftWithBuiltIn(4),
        ;

        private int value;

        RTCAudioNsType(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }


    /*
     * 噪声抑制等级
     */
    public enum RTCAudioNsLevel {
        /**
         * Unlike the type enums, the default level is 0, and audioNsLevel starts there.
         */
        kAudioNsLvlDefault(0), // 系统默认选项
        kAudioNsLvlLow(1),
        kAudioNsLvlMid(2),
        kAudioNsLvlHigh(3),
        kAudioNsLvlVeryHigh(4),
        ;

        private int value;

        RTCAudioNsLevel(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /*
     * 日志等级，从高到低
     */
    public enum RTCLogLevel {
        /**
         * Numbers grow as severity falls, so FATAL is 0 and DEBUG is 5; logLevel starts at INFO,
         * which is 3.
         */
        FATAL(0),
        ERROR(1),
        WARNING(2),
        INFO(3),
        VERBOS(4),
        DEBUG(5),
        ;

        private int value;

        RTCLogLevel(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }
    }



    /**
     * Integer codes for the audio capture source; audioSource starts at
     * AUDIO_SOURCE_VOICE_COMMUNICATION (7). They are plain ints, so setAudioSource does not limit
     * input to this set.
     */
    public static final int AUDIO_SOURCE_DEFAULT = 0;
    public static final int AUDIO_SOURCE_MIC = 1;
    public static final int AUDIO_SOURCE_VOICE_UPLINK = 2;
    public static final int AUDIO_SOURCE_VOICE_DOWNLINK = 3;
    public static final int AUDIO_SOURCE_VOICE_CALL = 4;
    public static final int AUDIO_SOURCE_CAMCORDER = 5;
    public static final int AUDIO_SOURCE_VOICE_RECOGNITION = 6;
    public static final int AUDIO_SOURCE_VOICE_COMMUNICATION = 7;
    public static final int AUDIO_SOURCE_REMOTE_SUBMIX = 8;
    public static final int AUDIO_SOURCE_UNPROCESSED = 9;

    /**
     * Codes for audioStreamType, which starts at STREAM_VOICE_CALL (0); the numbering skips 6 and
     * 7 before STREAM_DTMF.
     */
    public static final int STREAM_VOICE_CALL = 0;
    public static final int STREAM_SYSTEM = 1;
    public static final int STREAM_RING = 2;
    public static final int STREAM_MUSIC = 3;
    public static final int STREAM_ALARM = 4;
    public static final int STREAM_NOTIFICATION = 5;
    public static final int STREAM_DTMF = 8;

    /**
     * Codes for audioModeType, which starts at AUDIO_MODE_IN_COMMUNICATION (3); the value 2 has no
     * constant here.
     */
    public static final int AUDIO_MODE_NORMAL = 0;
    public static final int AUDIO_MODE_RINGTONE = 1;
    public static final int AUDIO_MODE_IN_COMMUNICATION = 3;

    public static final int AUDIO_NO_COMPAT = -1;


    /**
     * Credentials and endpoints start as null and getters return them unchanged, so a getter
     * called before its setter returns null.
     */
    private String appId;
    private String token;
    private String serverURI;
    private String stunServerURI;
    private String stunServerUsername;
    private String stunServerPassword;
    private String msToken;
    /**
     * Shared EGL context handed out by getEglSharedContext; the config only holds the reference
     * and neither creates nor releases it.
     */
    private EglBase.Context eglSharedContext;
    /**
     * Hardware codec flags and optional codec factories are separate fields, none derived from
     * another; all booleans in this class start false.
     */
    private boolean videoHWEncode;
    private boolean videoHWDecode;
    private VideoEncoderFactory encoderFactory;
    private VideoDecoderFactory decoderFactory;
    /**
     * Starts at 0 and, unlike the audio processing fields, has no enum naming its values.
     */
    private int audioScenario = 0;
    private boolean enableH264HighProfile;

    /**
     * Each default is taken from an enum constant's getValue() when the object is built, so these
     * fields hold ints, e.g. audioAecType starts as 1.
     */
    private int audioLayer = RTCAudioLayer.kPlatformDefaultAudio.getValue();
    private int audioAecType = RTCAudioAecType.kAudioAecDefault.getValue();
    private int audioAgcType = RTCAudioAgcType.kAudioAgcDefault.getValue();
    private int audioNsType = RTCAudioNsType.kAudioNsDefault.getValue();
    private int audioNsLevel = RTCAudioNsLevel.kAudioNsLvlDefault.getValue();

    private int audioSource = AUDIO_SOURCE_VOICE_COMMUNICATION;
    private int audioStreamType = STREAM_VOICE_CALL;
    private int audioModeType = AUDIO_MODE_IN_COMMUNICATION;

    private String logPath;
    private int logLevel = RTCLogLevel.INFO.getValue();

    @Keep
    @CalledByNative
    public String getAppId() {
        return appId;
    }

    @Keep
    @CalledByNative
    public String getToken() {
        return token;
    }

    @Keep
    @CalledByNative
    public String getServerURI() {
        return serverURI;
    }

    @Keep
    @CalledByNative
    public String getStunServerURI() {
        return stunServerURI;
    }

    @Keep
    @CalledByNative
    public String getStunServerUsername() {
        return stunServerUsername;
    }

    @Keep
    @CalledByNative
    public String getStunServerPassword() {
        return stunServerPassword;
    }

    @Keep
    @CalledByNative
    public int getAudioLayer() {
        return  audioLayer;
    }

    @Keep
    @CalledByNative
    public int getLogLevel() {
        return logLevel;
    }

    @Keep
    @CalledByNative
    public String getMsToken() { return msToken; }

    @Keep
    @CalledByNative
    public EglBase.Context getEglSharedContext() {
        return eglSharedContext;
    }

    @Keep
    @CalledByNative
    public int getAudioAecType() {
        return  audioAecType;
    }

    @Keep
    @CalledByNative
    public boolean isVideoHWEncode() {
        return videoHWEncode;
    }

    @Keep
    @CalledByNative
    public boolean isVideoHWDecode() {
        return videoHWDecode;
    }

    @Keep
    @CalledByNative
    public VideoEncoderFactory getEncoderFactory() {
        return encoderFactory;
    }

    @Keep
    @CalledByNative
    public VideoDecoderFactory getDecoderFactory() {
        return decoderFactory;
    }

    @Keep
    @CalledByNative
    public boolean isEnableH264HighProfile() {
        return enableH264HighProfile;
    }

    @Keep
    @CalledByNative
    public int getAudioScenario() {
        return audioScenario;
    }

    @Keep
    @CalledByNative
    public int getAudioSource() {
        return audioSource;
    }

    @Keep
    @CalledByNative
    public int getAudioStreamType() {
        return audioStreamType;
    }

    @Keep
    @CalledByNative
    public int getAudioModeType() {
        return audioModeType;
    }

    @Keep
    @CalledByNative
    public int getAudioAgcType() { return audioAgcType; }

    @Keep
    @CalledByNative
    public int getAudioNsType() {
        return audioNsType;
    }

    @Keep
    @CalledByNative
    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    /**
     * Setters store their argument without checks, so an int outside an enum's range or a null
     * reference is kept as given and returned by the matching getter.
     */
    public void setAudioAecType(int audioAecType) {
        this.audioAecType = audioAecType;
    }

    public void setServerURI(String serverURI) {
        this.serverURI = serverURI;
    }

    public void setStunServerURI(String stunServerURI) {
        this.stunServerURI = stunServerURI;
    }

    public void setStunServerUsername(String stunServerUsername) {
        this.stunServerUsername = stunServerUsername;
    }

    public void setStunServerPassword(String stunServerPassword) {
        this.stunServerPassword = stunServerPassword;
    }

    public void setAudioScenario(int audioScenario) {
        this.audioScenario = audioScenario;
    }

    public void setAudioLayer(int audioLayer) {
        this.audioLayer = audioLayer;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setMsToken(String msToken) {
        this.msToken = msToken;
    }

    public void setEnableH264HighProfile(boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    public void setVideoHWEncode(boolean videoHWEncode) {
        this.videoHWEncode = videoHWEncode;
    }

    public void setVideoHWDecode(boolean videoHWDecode) {
        this.videoHWDecode = videoHWDecode;
    }

    public void setEncoderFactory(VideoEncoderFactory encoderFactory) {
        this.encoderFactory = encoderFactory;
    }

    public void setDecoderFactory(VideoDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    public void setEglSharedContext(EglBase.Context eglSharedContext) {
        this.eglSharedContext = eglSharedContext;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }

    public void setAudioModeType(int audioModeType) {
        this.audioModeType = audioModeType;
    }

    public void setAudioAgcType(int audioAgcType) {
        this.audioAgcType = audioAgcType;
    }

    public void setAudioNsType(int audioNsType) {
        this.audioNsType = audioNsType;
    }

    public void setAudioNsLevel(int audioNsLevel) {
        this.audioNsLevel = audioNsLevel;
    }
}
