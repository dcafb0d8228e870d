/*
 * Shared API constants. Nearly every enum wraps a fixed int that getValue returns, so values can
 * be exchanged as plain integers. QResult and WBToolType also build a static reverse map for
 * turning an int back into a constant, with a fallback for unknown codes. AudioDevice and
 * MessageServiceState carry no value, so only ordinal() gives them a number. The enums are grouped
 * by area: result codes, audio, video and device state, whiteboard, quality ratings, codecs and
 * option keys.
 */
package com.welvavia.rtc.api;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    /**
     * Result codes grouped by range. 0 is success, -1 to -16 are general errors, -101 to -104
     * concern users, -151 to -154 concern the channel, and -301 is the network.
     */
    public enum QResult {

        OK(0),
        Failed(-1),
        Fatal(-2),
        InvalidArgs(-3),
        InvalidState(-4),
        InvalidIndex(-5),
        alreadyExist(-6),
        NotExist(-7),
        NotFound(-8),
        NotSupported(-9),
        NotImplemented(-10),
        NotInitialized(-11),
        LimitReached(-12),
        NoPrivilege(-13),
        InProgress(-14),
        WrongThread(-15),
        Timeout(-16),

        AuthFailed(-101),
        UserRejected(-102),
        UserExpelled(-103),
        UserDuplicate(-104),

        ChannelClosed(-151),
        ChannelFull(-152),
        ChannelLocked(-153),
        ChannelMode(-154),

        NetworkError(-301);

        QResult(int value) {this.value = value;}

        public int getValue() { return value; }

        /**
         * Overloads the compiler-generated valueOf(String). Any code not declared, such as -200,
         * returns Failed rather than null, so an unknown code reads the same as a real -1.
         */
        public static QResult valueOf(int value) {
            QResult result = map.get(value);
            if (result == null) {
                return QResult.Failed;
            }
            return result;
        }

        private final int value;
        /**
         * Filled in the static block, which runs after all constants are constructed, so values()
         * is complete. No two constants share a value, so no map entry is overwritten.
         */
        private static final Map<Integer, QResult> map;
        static {
            map = new HashMap<Integer, QResult>();
            for (QResult r : QResult.values()) {
                map.put(r.value, r);
            }
        }
    }

    /**
     * The values are degrees (0, 90, 180, 270), not indexes, and there is no int-to-enum lookup
     * here.
     */
    public enum VideoRotation {
        Rotation_0(0),
        Rotation_90(90),
        Rotation_180(180),
        Rotation_270(270);

        VideoRotation(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Values 0 to 2 follow declaration order.
     */
    public enum ActionType {
        Add(0),
        Update(1),
        Remove(2);

        ActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Values rise from 0 to 4 as the named tier rises, so a larger value means a higher profile.
     */
    public enum VideoProfileType {
        Lowest(0),
        Low(1),
        Standard(2),
        HD720P(3),
        HD1080P(4);

        VideoProfileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * 0 is a normal leave; the other values give the cause of a non-normal one.
     */
    public enum UserLeaveReason {
        Normal(0),
        Expelled(1),
        Disconnected(2),
        ChannelEnd(3),
        DuplicateUserID(4);

        UserLeaveReason(int value) { this.value = value; }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Here success is 0 and Failed is 1, unlike QResult, where Failed is -1. The two code sets
     * cannot be used interchangeably.
     */
    public enum
    MediaSubscribeResult {
        Success(0),
        Failed(1),
        UserNotFound(2),
        LimitReached(3);

        MediaSubscribeResult(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * Stream id 0 is the default video stream.
     */
    public static final int kDefaultVideoStreamId = 0;

    /**
     * No explicit value, so any int for these comes from ordinal(), and reordering the constants
     * would change it.
     */
    public enum AudioDevice { None, Speakerphone, Earpiece, WiredHeadset, Bluetooth }

    /**
     * Unknown is 0; recording and playout devices are 1 and 2.
     */
    public enum AudioDeviceType {
        Unknown(0),
        Record(1),
        Playout(2);

        AudioDeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Active is 0, so the default int state is active, not inactive.
     */
    public enum AudioDeviceState {
        Active(0),
        Inactive(1);

        AudioDeviceState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Off is 0 and Default is 1, so "default" AEC is a separate setting from disabling it.
     */
    public enum AudioAecType {
        Off(0),
        Default(1),
        Software(2);

        AudioAecType(int value) { this.value = value; }

        public int getValue() { return this.value; }

        private final int value;

    }

    /**
     * Consecutive values from 0 to 13 in declaration order; 0 means no equalization.
     */
    public enum AudioEqualizationMode
    {
        None(0),
        Bass(1),
        Loud(2),
        VocalMusic(3),
        Strong(4),
        Pop(5),
        Live(6),
        DanceMusic(7),
        Club(8),
        Soft(9),
        Rock(10),
        Party(11),
        Classical(12),
        Test(13);

        AudioEqualizationMode(int value) { this.value = value; }
        public int getValue() { return this.value; }
        private final int value;
    };

    /**
     * Values 0 to 9 in declaration order; None (0) applies no reverb.
     */
    public enum AudioReverbMode
    {
        None(0),
        VocalI(1),
        VocalII(2),
        Bathroom(3),
        SmallRoomBright(4),
        SmallRoomDark(5),
        MediumRoom(6),
        LargeRoom(7),
        ChurchHall(8),
        Cathedral(9);

        AudioReverbMode(int value) { this.value = value; }
        public int getValue() { return this.value; }
        private final int value;
    }

    /**
     * Values 0 to 6; None (0) leaves the voice unchanged.
     */
    public enum AudioVoiceChangerOption
    {
        None(0),
        Monster(1),
        Male(2),
        Female(3),
        Echo(4),
        Thriller(5),
        Loli(6);

        AudioVoiceChangerOption(int value) { this.value = value; }
        public int getValue() { return value; }
        private int value;
    }

    /**
     * The values are sample rates in hertz (16000 and 48000), not indexes.
     */
    public enum PanoAudioSampleRate
    {
        AudioSampleRate16KHz(16000),
        AudioSampleRate48KHz(48000),
        ;
        PanoAudioSampleRate(int value) { this.value = value; }
        public int getValue() { return value; }
        private final int value;
    }

    /**
     * The values are channel counts: 1 for mono, 2 for stereo.
     */
    public enum PanoAudioChannel
    {
        Mono(1),
        Stereo(2),
        ;
        PanoAudioChannel(int value) { this.value = value; }
        public int getValue() { return value; }
        private final int value;
    }

    /**
     * GlobalRef.audioProfile starts at Default's value, 0.
     */
    public enum PanoAudioProfileQuality
    {
        Default(0),
        High(1),
        ;
        PanoAudioProfileQuality(int value) { this.value = value; }
        public int getValue() { return value; }
        private final int value;
    }

    /**
     * Only Unknown (0) and Capture (1) exist; capture is the only concrete video device type.
     */
    public enum VideoDeviceType {
        Unknown(0),
        Capture(1);

        VideoDeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Added is 0 and Removed is 1, used to report device hot-plug changes.
     */
    public enum VideoDeviceState {
        Added(0),
        Removed(1);

        VideoDeviceState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Unknown is 0, so an unset state does not read as Normal.
     */
    public enum VideoCaptureState {
        Unknown(0),
        Normal(1),
        Suspended(2);

        VideoCaptureState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        private final int value;
    }

    /**
     * Reconnecting (0) is the in-progress state; Success and Failed are final outcomes.
     */
    public enum
    FailoverState {
        Reconnecting(0),
        Success(1),
        Failed(2);

        FailoverState(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * No explicit values; ordinal() gives Unavailable 0 and Available 1.
     */
    public enum MessageServiceState {
        Unavailable,
        Available
    }

    /**
     * Roles from 0 for Admin to 2 for Viewer.
     */
    public enum
    WBRoleType {
        Admin(0),
        Attendee(1),
        Viewer(2);

        WBRoleType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * Values jump from 10 to 15, so 11 to 14 match no constant and map to None through valueOf.
     */
    public enum
    WBToolType {
        None(0),
        Select(1),
        Path(2),
        Line(3),
        Rect(4),
        Ellipse(5),
        Image(6),
        Text(7),
        Eraser(8),
        Brush(9),
        Arrow(10),
        Laser(15),
        Stamp(16);

        WBToolType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * Unknown codes such as 12 return None instead of null, so callers always get a usable
         * tool.
         */
        public static WBToolType valueOf(int value) {
            WBToolType type = map.get(value);
            if (type == null) {
                return WBToolType.None;
            }
            return type;
        }

        private final int value;
        /**
         * Same reverse-map pattern as QResult, filled after all constants exist.
         */
        private static final Map<Integer, WBToolType> map;
        static {
            map = new HashMap<Integer, WBToolType>();
            for (WBToolType r : WBToolType.values()) {
                map.put(r.value, r);
            }
        }
    }

    public enum
    WBFillType {
        None(0),
        Color(1);

        WBFillType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    public enum
    WBFontStyle {
        Normal(0),
        Bold(1),
        Italic(2),
        BoldItalic(3);

        WBFontStyle(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    public enum
    WBImageState {
        LoadStart(0),
        LoadComplete(1),
        LoadFail(2);

        WBImageState(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    public enum
    WBImageScalingMode {
        Fit(0),
        AutoFill(1),
        FillWidth(2),
        FillHeight(3),
        FitCenter(4);

        WBImageScalingMode(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * Starts at 1, so 0 is not a valid conversion type.
     */
    public enum
    WBDocConvertType {
        JPG(1),
        PNG(2),
        H5(3);

        WBDocConvertType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * All is 255 rather than 3; 255 contains both the Draws (1) and BackgroundImage (2) bits.
     */
    public enum
    WBClearType {
        Draws(1),
        BackgroundImage(2),
        All(255);

        WBClearType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * View is 0 and All is 1.
     */
    public enum
    WBSnapshotMode {
        View(0),
        All(1);

        WBSnapshotMode(int value) { this.value = value;}

        public int getValue() { return value; }

        private final int value;
    };

    /**
     * -1 is the page-number sentinel, since valid page numbers are never negative here.
     */
    public static final int kInvalidPageNumber = -1;

    /**
     * Unknown is -1, so General takes 0.
     */
    public enum
    FeedbackType {
        Unknown(-1),
        General(0),
        Audio(1),
        Video(2),
        Whiteboard(3),
        Screen(4);

        FeedbackType(int value) {
            this.value = value;
        }
        
        public int getValue() { return value; }

        private final int value;
    };

    /**
     * TextureOES is 0 and Texture2D is 1; they name the two GL texture targets.
     */
    public enum TextureType {
        TextureOES(0),
        Texture2D(1);

        TextureType(int value) { this.value = value; }

        public int getValue() { return value; }

        private final int value;
    }

    public enum AudioMixingState {
        Started(0),
        Finished(1);

        AudioMixingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private final int value;
    }

    /**
     * 0 means no rating is available; 1 to 5 rise from VeryBad to Excellent.
     */
    public enum
    QualityRating {
        Unavailable(0),
        VeryBad(1),
        Bad(2),
        Poor(3),
        Good(4),
        Excellent(5);


        QualityRating(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private final int value;
    };

    /**
     * Uses the same 0 to 5 scale as QualityRating, but as a separate type.
     */
    public enum
    DeviceRating {
        Unavailable(0),
        VeryBad(1),
        Bad(2),
        Poor(3),
        Good(4),
        Excellent(5);

        DeviceRating(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private final int value;
    };

    /**
     * Values 0 to 2 in declaration order.
     */
    public enum
    ImageFileFormat {
        JPEG(0),
        PNG(1),
        BMP(2);

        ImageFileFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private final int value;
    };

    /**
     * Low is 0 and Standard is 1.
     */
    public enum
    VideoFrameRateType {
        Low(0),
        Standard(1);

        VideoFrameRateType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * Unknown is 0; the real codecs start at 1.
     */
    public enum VideoCodecType {
        Unknown(0),
        H264(1),
        AV1X(2);

        VideoCodecType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * Unknown is 0; the codecs run from 1 to 5.
     */
    public enum AudioCodecType {
        Unknown(0),
        G711(1),
        G722(2),
        ILBC(3),
        ISAC(4),
        OPUS(5);

        AudioCodecType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * Default (0) differs from both Enable (1) and Disable (2).
     */
    public enum AudioPreProcessModeOption {
        Default(0),
        Enable(1),
        Disable(2);

        AudioPreProcessModeOption(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * Disable is 1, not 0; 0 is Default, and the levels rise from Low (2) to VeryHigh (4).
     */
    public enum AudioNoiseSuppressionLevelOption {
        Default(0),
        Disable(1),
        Low(2),
        High(3),
        VeryHigh(4);

        AudioNoiseSuppressionLevelOption(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * Same Default, Enable, Disable layout as AudioPreProcessModeOption.
     */
    public enum AudioAutoGainControlOption {
        Default(0),
        Enable(1),
        Disable(2);

        AudioAutoGainControlOption(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /**
     * The two services use distinct bits, so OR-ing them gives 0x03 for both.
     */
    public static final int kChannelServiceMedia = 0x01;
    public static final int kChannelServiceWhiteboard = 0x02;

    /**
     * The audio processors take 1 to 3, and the video preprocessor sits apart at 0x64, which is
     * 100.
     */
    public enum MediaProcessorType {
        AudioCaptureExProcessor(0x01),
        AudioCaptureExEffectProcessor(0x02),
        AudioRenderExProcessor(0x03),

        VideoTexturePreprocessor(0x64);

        MediaProcessorType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    }

    /////////////////////////////////////////////////////////////////////////////
    /*                                 PanoOption                              */
    /////////////////////////////////////////////////////////////////////////////
    public enum PanoOptionType
    {
        /**
         * Values 3 to 5 are skipped, so these keys are not consecutive and must not be derived
         * from ordinal().
         */
        EnableUploadDebugLogs(1),
        EnableUploadAudioDump(2),
        EnableAudioEarMonitoring(6),
        PanoOptionBuiltinTransform(7),
        EnableUploadDebugLogsAtFailure(8),
        EnableCpuAdaption(9),
        EnablePanoAudioProfile(10),
        VideoQuadTransform(11),
        AudioPreProcessMode(12),
        AudioNoiseSuppressionLevel(13),
        AudioAutoGainControl(14),
        EnableVideoQualityAdaption(15),
        AudioVoiceChangerMode(16),
        ScreenOptimization(17),
        VideoBrightnessAdjuster(18);

        PanoOptionType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private final int value;
    };

    /**
     * Corners run along the top row first, then the bottom row, left before right.
     */
    public enum
    QuadIndex {
        TopLeft(0),
        TopRight(1),
        BottomLeft(2),
        BottomRight(3);

        QuadIndex(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private final int value;
    };
}
