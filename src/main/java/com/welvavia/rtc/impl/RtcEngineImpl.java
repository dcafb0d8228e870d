/*
 * Wraps one native real-time audio and video engine, held as a long handle, behind the public
 * engine API. Most calls pass that handle to a native method and turn the int code that comes back
 * into a QResult. The constructor builds the native engine and a set of sub-managers bound to the
 * same handle, and initialize then hands it the app id, server and callback. Native events arrive
 * through the callback methods, which update join state, the Wi-Fi lock and stream records before
 * passing the event to the app's callback. Settings JSON pushed by the native layer is merged into
 * stored settings and sent back as a rebuilt Android config.
 */
package com.welvavia.rtc.impl;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.welvavia.coco.impl.CocoNativeCapturerObserver;
import com.welvavia.coco.impl.GlobalRef;
import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.FailoverState;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.QuadIndex;
import com.welvavia.rtc.api.IVideoRender;
import com.welvavia.rtc.api.IVideoRender.ScalingRatio;
import com.welvavia.rtc.api.PanoAnnotationManager;
import com.welvavia.rtc.api.RtcAudioDeviceManager;
import com.welvavia.rtc.api.RtcAudioExProcessor;
import com.welvavia.rtc.api.RtcAudioIndication;
import com.welvavia.rtc.api.RtcAudioMixingMgr;
import com.welvavia.rtc.api.RtcChannelConfig;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineCallback;
import com.welvavia.rtc.api.RtcEngineConfig;
import com.welvavia.rtc.api.RtcExternalAudioPlayer;
import com.welvavia.rtc.api.RtcExternalAudioRecorder;
import com.welvavia.rtc.api.RtcMediaStatsObserver;
import com.welvavia.rtc.api.RtcMessageService;
import com.welvavia.rtc.api.RtcNetworkManager;
import com.welvavia.rtc.api.RtcSnapshotVideoOption;
import com.welvavia.rtc.api.RtcVideoConfig;
import com.welvavia.rtc.api.RtcVideoDeviceManager;
import com.welvavia.rtc.api.RtcVideoStreamManager;
import com.welvavia.rtc.api.RtcVideoTextureFilter;
import com.welvavia.rtc.api.RtcVideoTextureFilterConfig;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.RtcWhiteboard;
import com.welvavia.rtc.api.model.BuiltinTransformParams;
import com.welvavia.rtc.api.model.QuadTransformParams;
import com.welvavia.rtc.api.model.RtcAudioLevel;
import com.welvavia.rtc.api.model.RtcAudioProfile;
import com.welvavia.rtc.api.model.VideoBrightnessParams;
import com.welvavia.rtc.impl.RtcVideoStreamMgrImpl.StreamInfo;
import com.welvavia.rtc.video.CocoCaptureFrameObserver;
import com.welvavia.rtc.video.VideoHwHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import video.pano.DefaultVideoDecoderFactory;
import video.pano.DefaultVideoEncoderFactory;
import video.pano.EglBase;
import video.pano.VideoSink;
import video.pano.rtc.audio.AudioDeviceManager;
import video.pano.rtc.base.thread.ThreadUtils;
import video.pano.rtc.base.util.DeviceUuid;
import video.pano.rtc.base.util.NetworkChangeObserver;
import video.pano.rtc.base.util.NetworkChangeReceiver;
import video.pano.rtc.base.util.NetworkUtils;
import video.pano.rtc.base.util.SystemUtils;
import video.pano.rtc.impl.EglSharedContextHelper;
import video.pano.rtc.impl.GestureHandler;
import video.pano.rtc.impl.PLogger;
import video.pano.rtc.impl.screen.PanoScreenCaptureAssistantActivity;
import video.pano.rtc.impl.screen.ScreenPermissionCallback;

/**
 * The engine is itself the native callback, the network change observer, the relay for audio
 * levels and the screen permission callback. Native code and the screen capture activity therefore
 * call back into this one instance, and that is where the shared fields below are updated.
 */
public class RtcEngineImpl extends RtcEngine
        implements
        RtcEngineCallbackImpl,
        AudioDeviceManager.AudioManagerEvents,
        NetworkChangeObserver,
        RtcAudioIndication,
        ScreenPermissionCallback {

    private static final String TAG = "[pano]";
    private static final String kPanoServer = "api.pano.video";

    /**
     * This flag is shared by all instances in the process. It becomes true only after the library
     * loads, so a failed load leaves it false and the next initNativeLibs call tries again.
     */
    private static boolean sNativeInited = false;

    /**
     * Every native call receives this handle. It is 0 before doInitialize and again after
     * doDestroy. The sub-managers are built with the handle value they were given, so each time
     * the native engine is re-created, doInitialize builds a new set of managers.
     */
    private long mNativeHandle;
    private RtcEngineCallback mCallback;
    /**
     * The stats handler is final and lives for the whole engine. It is registered with native in
     * doInitialize, unregistered in doDestroy and stopped last, so an app observer set through
     * setMediaStatsObserver only needs to be stored here.
     */
    private final RtcMediaStatsHandler mStatsHandler = new RtcMediaStatsHandler();
    /**
     * One channel config object is reused for every join. joinChannel overwrites all five of its
     * fields before each native join, so values from an earlier join cannot leak into the next
     * one.
     */
    private final RtcChannelConfigImpl mChannelConfig = new RtcChannelConfigImpl();

    /**
     * This flag is set only by onChannelJoinConfirm with an OK result, not by joinChannel itself.
     * While it is true, joinChannel returns InvalidState. leaveChannel and
     * onChannelLeaveIndication clear it.
     */
    private boolean mChannelJoined = false;
    /**
     * The path starts empty. setupDefaultCachePath then sets it to an absolute directory ending in
     * a slash, or to null when that directory cannot be created, and setupWhiteboard checks for
     * null.
     */
    private String mCachePath = "";
    private RtcWhiteboardImpl mWhiteboard;
    /**
     * Whiteboard instances are keyed by id. The "default" entry is added when native reports
     * whiteboard support, and switchWhiteboard adds further ids on demand. mWhiteboard points at
     * whichever entry was switched to last.
     */
    private Map<String, RtcWhiteboardImpl> mWhiteboardMap;
    private PanoAnnotationMgrImpl mAnnotationMgr;
    private RtcAudioMixingMgrImpl mAudioMixingMgr;
    private RtcNetworkMgrImpl mNetworkMgr;
    private ExternalAudioRecorderImpl mExAudioRecorder;
    private ExternalAudioPlayerImpl mExAudioPlayer;
    private RtcAudioDeviceMgrImpl mAudioDeviceMgr;
    private RtcVideoStreamMgrImpl mVideoStreamMgr;
    private RtcVideoDeviceMgrImpl mVideoDeviceMgr;
    private RtcMessageServiceImpl mRtcMessageService;
    /**
     * Native is registered with this engine rather than with the app's object, and
     * onUserAudioLevel relays each level to the object held here.
     */
    private RtcAudioIndication mAudioIndicator;

    /**
     * These four fields hold the values the app last configured. initialize compares them with a
     * new config to decide whether to re-create the native engine, and getRtcAndroidConfig reads
     * them. Both codec flags come from the single videoCodecHwAcceleration field.
     */
    private Constants.AudioAecType mUserAudioAecType = Constants.AudioAecType.Default;
    private int mAudioScenario = 0;
    private boolean mUserVideoHwEncoderFlag = false;
    private boolean mUserVideoHwDecoderFlag = false;
    private NetworkChangeReceiver mNetworkChangeReceiver;

    /**
     * Set on every joinChannel call before the native join, whatever the native result turns out
     * to be.
     */
    private long mLocalUserId = 0L;

    /**
     * One proxy render is kept for remote screen video. setRemoteScreenRender creates it on first
     * use and retargets it after that. unsubscribeScreen drops it, so the next
     * setRemoteScreenRender builds a fresh one.
     */
    private long mRemoteScreenUserId = 0L;
    private ProxyVideoRender mRemoteScreenRender;

    /**
     * Settings persisted across runs and updated from pushed JSON. It is constructed before
     * getRtcAndroidConfig runs, because that method reads the codec flags and the object itself
     * from here.
     */
    private final DocshowSettings mDocshow;
    /**
     * The internal capture filter. Face beauty, the transform modes, brightness and external
     * texture filters all go through it. doInitialize creates it with the current EGL shared
     * context, and doDestroy releases it and sets the field to null.
     */
    private CocoCaptureFrameObserver mCaptureFrameObserver;

    /**
     * Records which camera the app asked for. switchCamera flips it without checking the native
     * result, and getCameraId uses it to find a matching Camera2 id.
     */
    private boolean mLocalFrontCamera = true;
    private String mSdkVersion = "";

    /**
     * These three flags each request the internal filter. Whenever one of them changes, the filter
     * is enabled if any of the three will then be true, so turning one feature off leaves the
     * filter running for the others.
     */
    private boolean mDoFaceBeauty = false;
    private boolean mDoBuiltinTransform = false;
    private boolean mDoExtBrightness = false;
    /**
     * The lock is acquired when a join is confirmed. It is released on leave, on a server leave
     * indication and in doDestroy. Each of those paths checks isHeld first.
     */
    private final WifiManager.WifiLock mWifiLock;

    /**
     * These two flags make the builtin and quad transform modes mutually exclusive within one
     * channel. Once either mode has been set with a capture observer present, the other is
     * rejected with InvalidArgs until leaveChannel or a leave indication clears both flags.
     */
    private boolean mUseBuiltinTrans = false;
    private boolean mUseQuadTrans = false;

    /**
     * The native library must already be loaded, for example through initNativeLibs, because this
     * constructor calls native methods and a native call without its library throws
     * UnsatisfiedLinkError. The order of steps matters: user settings and the cache path are
     * filled in before getRtcAndroidConfig and doInitialize read them.
     */
    public RtcEngineImpl(RtcEngineConfig config) throws Exception {
        Context appContext = config.context.getApplicationContext();
        mNativeHandle = 0;
        // The logger is set up first so that every later step, including the native version query,
        // can log.
        PLogger.initLogger(appContext);
        mSdkVersion = nativeGetSdkVersion();
        SystemUtils.checkSelfPermission(appContext);
        GlobalRef.init(appContext);
        video.pano.rtc.impl.GlobalRef.init(appContext);

        mDocshow = new DocshowSettings(appContext);
        mUserAudioAecType = config.audioAecType;
        mAudioScenario = config.audioScenario;
        mUserVideoHwEncoderFlag = config.videoCodecHwAcceleration;
        mUserVideoHwDecoderFlag = config.videoCodecHwAcceleration;
        // The cache path is resolved before doInitialize, because setupWhiteboard gives it to the
        // default whiteboard created there.
        setupDefaultCachePath(appContext);
        RtcAndroidConfig cfg = getRtcAndroidConfig();
        doInitialize(appContext, cfg);
        // The lock is created only after the native engine exists. It uses the high-performance
        // Wi-Fi mode and is acquired later, in onChannelJoinConfirm.
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PanoRtcWifiLock");

        // A static native call that passes the release, model, manufacturer and board strings from
        // Build. It does not depend on the handle.
        setAndroidInfo(Build.VERSION.RELEASE, Build.MODEL, Build.MANUFACTURER, Build.BOARD);
    }


    /**
     * Builds one native engine together with everything bound to its handle. The constructor calls
     * this, and so does initialize after destroying the previous engine. Each call replaces the
     * whiteboard map, every manager and the capture observer with new objects tied to the new
     * handle.
     */
    private void doInitialize(Context ctx, RtcAndroidConfig cfg) {
        mNativeHandle = createRtcEngine(ctx, cfg);
        // The stats handler is attached to each new handle, so a rebuilt engine keeps reporting to
        // the same handler.
        setMediaStatsObserver(mNativeHandle, mStatsHandler);
        // The course page factory holds the handle in static state, so the most recently created
        // engine wins. doDestroy resets it to 0.
        PanoCoursePageFactory.setNativeHandle(mNativeHandle);

        mWhiteboardMap = new HashMap<>();
        // When this static query returns false, no whiteboard or annotation manager is built here.
        // getWhiteboard, getWhiteboardById and getAnnotationMgr can then return null.
        if (nativeWhiteboardSupported()) {
            mWhiteboard = new RtcWhiteboardImpl(mNativeHandle, "default");
            setupWhiteboard(mWhiteboard);
            mWhiteboardMap.put("default", mWhiteboard);
            mAnnotationMgr = new PanoAnnotationMgrImpl(mNativeHandle);
        }
        mAudioMixingMgr = new RtcAudioMixingMgrImpl(mNativeHandle);
        mNetworkMgr = new RtcNetworkMgrImpl(mNativeHandle);
        mExAudioRecorder = new ExternalAudioRecorderImpl(mNativeHandle);
        mExAudioPlayer = new ExternalAudioPlayerImpl(mNativeHandle);
        mAudioDeviceMgr = new RtcAudioDeviceMgrImpl(mNativeHandle);
        mVideoStreamMgr = new RtcVideoStreamMgrImpl(mNativeHandle);
        mVideoDeviceMgr = new RtcVideoDeviceMgrImpl(mNativeHandle);
        mRtcMessageService = new RtcMessageServiceImpl(mNativeHandle);
        // Registers for connectivity broadcasts on the given context, with this engine as the
        // observer.
        setupNetworkChangeReceiver(ctx);

        // The capture observer and the video stream manager receive the same EGL shared context,
        // which comes from the config built for this handle.
        mCaptureFrameObserver = new CocoCaptureFrameObserver(cfg.getEglSharedContext());
        mVideoStreamMgr.setEglSharedContext(cfg.getEglSharedContext());
    }

    /**
     * Tears down in dependency order. The capture filter and stats observer are detached first.
     * Whiteboards and annotations are destroyed while the native handle is still valid. Then the
     * native engine is destroyed and the Java-side renders and managers are dropped. Calls made
     * after this find the managers set to null.
     */
    public void doDestroy() {
        // The filter is cleared from the default stream while the stream manager still exists; it
        // is set to null a few lines below.
        setDefaultVideoCapturerFilter(null);
        setMediaStatsObserver(mNativeHandle, null);

        if (mCaptureFrameObserver != null) {
            mCaptureFrameObserver.release();
            mCaptureFrameObserver = null;
        }

        // Each whiteboard is destroyed before destroyRtcEngine runs. The map is then cleared, so
        // getWhiteboardById returns null for every id.
        for (RtcWhiteboardImpl whiteboard : mWhiteboardMap.values()) {
            whiteboard.destroy();
        }
        mWhiteboardMap.clear();
        // Annotations the app still holds must not reach the destroyed engine.
        if (mAnnotationMgr != null) {
            mAnnotationMgr.destroy();
        }

        // After the native engine is destroyed, the handle is zeroed both here and in the static
        // course page factory, so neither keeps the old value.
        destroyRtcEngine(mNativeHandle);
        PanoCoursePageFactory.setNativeHandle(0);
        mNativeHandle = 0;

        // Local and remote proxy renders are removed only after the native engine has been
        // destroyed.
        mVideoStreamMgr.removeAllLocalProxyRenders();
        mVideoStreamMgr.removeAllRemoteProxyRenders();

        mAudioDeviceMgr.releaseDeviceManager();

        mWhiteboard = null;
        mAudioMixingMgr = null;
        mNetworkMgr = null;
        mExAudioRecorder = null;
        mExAudioPlayer = null;
        mAudioDeviceMgr = null;
        mVideoStreamMgr = null;
        mVideoDeviceMgr = null;
        mRtcMessageService = null;

        // The receiver was registered on the application context, which is what GlobalRef holds,
        // so it is unregistered from the same context.
        if (mNetworkChangeReceiver != null) {
            video.pano.rtc.impl.GlobalRef.applicationContext.unregisterReceiver(mNetworkChangeReceiver);
        }
        // Covers the case where the engine is destroyed while still in a channel and the lock is
        // still held.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        mStatsHandler.stop();
    }

    /**
     * Registers a broadcast receiver for connectivity changes. The receiver reports to
     * onNetworkChanged on this engine, which passes the new network type to native with the
     * current handle.
     */
    private void setupNetworkChangeReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(100);
        // A re-created engine replaces the receiver of the one it destroyed.
        if (mNetworkChangeReceiver != null) {
            context.unregisterReceiver(mNetworkChangeReceiver);
        }
        mNetworkChangeReceiver = new NetworkChangeReceiver(context);
        mNetworkChangeReceiver.setNetworkChangeObserver(this);
        context.registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    /**
     * This path prefers the external cache directory. It falls back to internal cache when
     * external storage is absent or write permission is denied.
     */
    private void setupDefaultCachePath(Context context) {
        // getExternalCacheDir returns null when shared storage is not available, and that case
        // takes the internal cache directory below.
        File extPath = context.getExternalCacheDir();
        if (extPath == null
                || PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                context.getPackageName())) {
            extPath = context.getCacheDir();
        }
        mCachePath = extPath.getAbsolutePath();
        if (mCachePath != null) {
            // A fixed subfolder is appended, so a cache path of "/x/cache" becomes
            // "/x/cache/mango/". mkdir creates only that last folder, so the cache directory
            // itself must exist.
            mCachePath = mCachePath + "/mango/";
            File folder = new File(mCachePath);
            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdir();
            }
            // On failure the path is set to null, so setupWhiteboard logs a warning instead of
            // giving whiteboards a folder that does not exist.
            if (!success) {
                PLogger.nw(TAG, "RtcEngine.setupDefaultCachePath mkdir failed");
                mCachePath = null;
            }
        } else {
            PLogger.nw(TAG, "RtcEngine.setupDefaultCachePath get path failed");
        }
    }

    /**
     * Gives each newly created whiteboard the shared cache folder. doInitialize calls it for the
     * default board and switchWhiteboard for later ones.
     */
    private void setupWhiteboard(RtcWhiteboardImpl whiteboard) {
        if (mCachePath != null) {
            PLogger.i(TAG, "cache path " + mCachePath);
            whiteboard.setFileCachePath(mCachePath);
        } else {
            PLogger.nw(TAG, "RtcEngine.setupWhiteboard cache path is null");
        }
    }

    @Override
    public Constants.QResult setParameters(String params) {
        // The string goes to native unchanged, and native's int code is mapped to a QResult.
        return Constants.QResult.valueOf(setParameters(mNativeHandle, params));
    }

    @Override
    public Constants.QResult setLocalVideoRender(IVideoRender render) {
        // The local render is bound to the default stream id. startVideo and startPreview later
        // look up the proxy render for that same id.
        return mVideoStreamMgr.setLocalVideoRender(Constants.kDefaultVideoStreamId, render);
    }

    @Override
    public Constants.QResult setRemoteVideoRender(long userId, IVideoRender render) {
        // The remote render is registered under stream id 0.
        return mVideoStreamMgr.setRemoteVideoRender(userId, 0, render);
    }

    /**
     * Does not subscribe to anything. It only prepares the one proxy that subscribeScreen hands to
     * native. When a target is replaced, the old RtcView's touch listener is removed so gestures
     * stop acting on it. Both the app render and the proxy are forced to aspect-adjust scaling. A
     * null render clears the target. The method returns OK in every case.
     */
    @Override
    public Constants.QResult setRemoteScreenRender(long userId, IVideoRender render) {
        PLogger.i(TAG, "RtcEngine.setRemoteScreenRender, userId=" + userId + ", render=" + render);
        if (mRemoteScreenRender == null) {
            mRemoteScreenRender = mVideoStreamMgr.createProxyRender();
        } else {
            VideoSink sink = mRemoteScreenRender.getTarget();
            if (sink instanceof RtcView) {
                ((RtcView) sink).setRtcTouchListener(null);
            }
        }
        if (render != null) {
            render.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_ADJUST);
        }
        // The proxy is retargeted in place, so native code that already holds this proxy starts
        // feeding the new render.
        mRemoteScreenRender.setTarget(render);
        mRemoteScreenRender.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_ADJUST);
        mRemoteScreenUserId = userId;
        return Constants.QResult.OK;
    }

    /**
     * Must follow construction before any join. If the audio scenario, AEC type or codec flag
     * differs from the current values, every resource tied to the old handle is released and the
     * engine is rebuilt through doInitialize. Then the network type, the server, the app id and
     * the callback are passed to initRtcEngine. For example, an engine built with audioScenario 0
     * and initialized with 1 is re-created first.
     */
    public Constants.QResult initialize(RtcEngineConfig config) {
        boolean needReCreate = false;

        if (config.audioScenario != mAudioScenario || config.audioAecType != mUserAudioAecType
                || config.videoCodecHwAcceleration != mUserVideoHwEncoderFlag
                || config.videoCodecHwAcceleration != mUserVideoHwDecoderFlag)
            needReCreate = true;

        if (needReCreate) {
            // What the old engine's handle holds is released with it, as in doDestroy.
            setDefaultVideoCapturerFilter(null);
            // The old capture observer is released here. doInitialize then replaces it with one
            // created on the new EGL context.
            mCaptureFrameObserver.release();
            for (RtcWhiteboardImpl whiteboard : mWhiteboardMap.values()) {
                whiteboard.destroy();
            }
            if (mAnnotationMgr != null) {
                mAnnotationMgr.destroy();
            }
            // The audio device manager of the old handle is released before destroyRtcEngine, in
            // the same order doDestroy uses.
            mAudioDeviceMgr.releaseDeviceManager();
            destroyRtcEngine(mNativeHandle);
            mUserAudioAecType = config.audioAecType;
            mAudioScenario = config.audioScenario;
            mUserVideoHwEncoderFlag = config.videoCodecHwAcceleration;
            mUserVideoHwDecoderFlag = config.videoCodecHwAcceleration;
            Context appContext = config.context.getApplicationContext();
            RtcAndroidConfig cfg = getRtcAndroidConfig();
            doInitialize(appContext, cfg);
        }

        // A static native call, so the current connectivity type reaches native before
        // initRtcEngine runs.
        NetworkUtils.NetworkType type = NetworkUtils.getConnectivityStatus(video.pano.rtc.impl.GlobalRef.applicationContext);
        updateNetworkType(type.getValue());
        // A null or empty server string falls back to the default host.
        String panoServer = config.server != null && !config.server.isEmpty() ? config.server : kPanoServer;

        RtcEngineConfigImpl cfg = new RtcEngineConfigImpl();
        cfg.setAppId(config.appId);
        cfg.setServerURI(panoServer);
        // The native init config takes the user's codec flags directly. The codec factories built
        // by getRtcAndroidConfig already took stored settings and device support into account.
        cfg.setVideoHWEncode(mUserVideoHwEncoderFlag);
        cfg.setVideoHWDecode(mUserVideoHwDecoderFlag);
        // The AEC enum is converted by toRTCAudioAecType. Off and Software map one to one, and any
        // other value maps to the native default.
        cfg.setAudioAecType(toRTCAudioAecType(mUserAudioAecType).getValue());
        cfg.setAudioScenario(config.audioScenario);

        // The app callback is stored before the native init. The callback methods check this
        // field, so events raised during init reach the app; with a null callback they are
        // dropped.
        mCallback = config.callback;
        return Constants.QResult.valueOf(initRtcEngine(mNativeHandle, cfg, this));
    }

    /**
     * Checks run in this order: an empty or null token or channel id gives InvalidArgs, a userName
     * containing a slash or backslash gives InvalidArgs, and an existing join gives InvalidState.
     * The config argument itself is dereferenced, so it must not be null. An OK result only means
     * native accepted the request. The joined state comes later, through onChannelJoinConfirm.
     */
    @Override
    public Constants.QResult joinChannel(String channelId, String token,
                                         long userId, RtcChannelConfig config) {
        // The logger is set up again on every join, with the application context.
        PLogger.initLogger(video.pano.rtc.impl.GlobalRef.applicationContext);
        if (token == null || token.isEmpty() || channelId == null || channelId.isEmpty()) {
            PLogger.e(TAG, "RtcEngine.joinChannel, token/channelId is empty");
            return Constants.QResult.InvalidArgs;
        }
        // Trimming happens after the emptiness check, so " room1 " becomes "room1", while an id of
        // only spaces passes the check and becomes empty.
        channelId = channelId.trim();

        // A null userName is allowed and is stored as null in the channel config.
        if (config.userName != null && (config.userName.contains("/") ||
                config.userName.contains("\\"))) {
            PLogger.e(TAG, "RtcEngine.joinChannel, invalid userName: " + config.userName);
            return Constants.QResult.InvalidArgs;
        }

        if (mChannelJoined) {
            PLogger.e(TAG, "RtcEngine.joinChannel, InvalidState, channelId: " + channelId);
            return Constants.QResult.InvalidState;
        }

        PLogger.i(TAG, "joinChannel, manu="
                + Build.MANUFACTURER
                + ", model=" + Build.MODEL
                + ", product=" + Build.PRODUCT
                + ", board=" + Build.BOARD
                + ", sdkver=" + Build.VERSION.SDK_INT
                + ", relver=" + Build.VERSION.RELEASE);

        // The local user id is recorded before native is called, so it keeps the requested id even
        // when the join fails.
        mLocalUserId = userId;
        mChannelConfig.setToken(token);
        mChannelConfig.setUserName(config.userName);
        mChannelConfig.setMode_1v1(config.mode_1v1);
        mChannelConfig.setServiceFlags(config.serviceFlags);
        mChannelConfig.setSubscribeAudioAll(config.subscribeAudioAll);

        // The network type is refreshed before each join, because it may have changed since
        // initialize.
        NetworkUtils.NetworkType type = NetworkUtils.getConnectivityStatus(video.pano.rtc.impl.GlobalRef.applicationContext);
        updateNetworkType(type.getValue());

        return doJoinChannel(channelId, userId);
    }

    /**
     * Closes every whiteboard, asks native to leave, then resets local state whatever native
     * returns. The transform locks are cleared so either mode can be used in the next channel,
     * stream records are cleared, the audio device is stopped, the joined flag is cleared and the
     * Wi-Fi lock is released. The returned value is native's result.
     */
    @Override
    public Constants.QResult leaveChannel() {
        for (RtcWhiteboardImpl whiteboard : mWhiteboardMap.values()) {
            whiteboard.close();
        }

        int ret = leaveChannel(mNativeHandle);
        mUseQuadTrans = false;
        mUseBuiltinTrans = false;

        if (mVideoStreamMgr != null) {
            mVideoStreamMgr.clearForLeave();
        }

        if (mAudioDeviceMgr != null) {
            mAudioDeviceMgr.stop();
        }
        mChannelJoined = false;
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult startAudio() {
        // Forwards to native and maps the int code; no Java-side state changes.
        return Constants.QResult.valueOf(startAudio(mNativeHandle));
    }

    @Override
    public Constants.QResult stopAudio() {
        return Constants.QResult.valueOf(stopAudio(mNativeHandle));
    }


    /**
     * Needs a local proxy render on the default stream, set through setLocalVideoRender. Without
     * one it returns InvalidState and never calls native. A call off the UI thread is only logged
     * as a warning. On OK, it records the Camera2 id and the profile in the default stream record
     * and attaches the capture filter. mLocalFrontCamera is updated even when the call fails.
     */
    @Override
    public Constants.QResult startVideo(
            Constants.VideoProfileType profileType, boolean frontCamera) {
        mLocalFrontCamera = frontCamera;
        ProxyVideoRender render = mVideoStreamMgr.getLocalProxyRender(Constants.kDefaultVideoStreamId);
        if (render != null) {
            if (!ThreadUtils.runningOnUiThread()) {
                PLogger.w(TAG, "RtcEngine.startVideo, not on main thread");
            }
            int ret = startVideo(mNativeHandle, render, profileType.getValue(), frontCamera);
            if (ret == Constants.QResult.OK.getValue()) {
                // The default stream record is added by doJoinChannel. When video starts before a
                // join, no record is found, so the camera id, the start notice and the filter
                // attachment are all skipped.
                StreamInfo stream = mVideoStreamMgr.getStream(Constants.kDefaultVideoStreamId);
                if (stream != null) {
                    stream.cameraId = getCameraId(frontCamera);
                    mVideoStreamMgr.onLocalVideoStreamStarted(stream.streamId, profileType);
                }
                // The filter is attached after native has started the camera, because
                // setDefaultVideoCapturerFilter looks up the current capture device name for the
                // default stream.
                setDefaultVideoCapturerFilter(mCaptureFrameObserver);
            }
            return Constants.QResult.valueOf(ret);
        }
        return Constants.QResult.InvalidState;
    }

    /**
     * Does not start capture itself. It launches an activity that asks the user for screen capture
     * permission, and the answer comes back in onScreenPermissionRequest. OK therefore only means
     * the activity was launched. A missing activity gives Fatal.
     */
    @Override
    public Constants.QResult startScreen() {
        // The callback is held in a static field of the activity class, so it must be set before
        // the activity starts and is overwritten by the next call.
        PanoScreenCaptureAssistantActivity.mScreenPermissionCallback = this;
        Intent intent = new Intent(video.pano.rtc.impl.GlobalRef.applicationContext,
                PanoScreenCaptureAssistantActivity.class);
        // The new-task flag is needed because the activity is started from the application context
        // rather than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            video.pano.rtc.impl.GlobalRef.applicationContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return Constants.QResult.Fatal;
        }
        return QResult.OK;
    }

    @Override
    public Constants.QResult stopScreen() {
        // Forwards to native; screen state is tracked only on the native side.
        return Constants.QResult.valueOf(stopScreen(mNativeHandle));
    }

    /**
     * The mirror setting is applied to the existing local proxy, and then the profile-based
     * startVideo runs. That call returns InvalidState when no proxy exists.
     */
    @Override
    public Constants.QResult startVideo(boolean frontCamera, RtcVideoConfig config) {
        ProxyVideoRender render = mVideoStreamMgr.getLocalProxyRender(Constants.kDefaultVideoStreamId);
        if (render != null) {
            render.setDeviceMirror(config.sourceMirror);
        }
        return startVideo(config.profileType, frontCamera);
    }

    /**
     * The local proxy is removed and the stream is marked stopped whatever native returns. The
     * render set through setLocalVideoRender is not kept by this call.
     */
    @Override
    public Constants.QResult stopVideo() {
        Constants.QResult ret = Constants.QResult.valueOf(stopVideo(mNativeHandle));
        mVideoStreamMgr.removeLocalProxyRender(Constants.kDefaultVideoStreamId);
        mVideoStreamMgr.onLocalVideoStreamStopped(Constants.kDefaultVideoStreamId);
        return ret;
    }

    /**
     * Has the same render requirement as startVideo but records nothing about the stream and does
     * not attach the capture filter.
     */
    @Override
    public Constants.QResult startPreview(
            Constants.VideoProfileType profileType, boolean frontCamera) {
        ProxyVideoRender render = mVideoStreamMgr.getLocalProxyRender(Constants.kDefaultVideoStreamId);
        if (render != null) {
            if (!ThreadUtils.runningOnUiThread()) {
                PLogger.w(TAG, "RtcEngine.startPreview, not on main thread");
            }
            return Constants.QResult.valueOf(
                    startPreview(mNativeHandle, render, profileType.getValue(), frontCamera));
        }
        return Constants.QResult.InvalidState;
    }

    /**
     * Flips the stored camera side before calling native and does not check the result. It then
     * records the new Camera2 id and reattaches the filter, because the capture device name used
     * by setDefaultVideoCapturerFilter changes. For example, a front camera becomes the first
     * back-facing id that getCameraId finds.
     */
    @Override
    public Constants.QResult switchCamera() {
        mLocalFrontCamera = !mLocalFrontCamera;
        Constants.QResult ret = Constants.QResult.valueOf(switchCamera(mNativeHandle));
        PLogger.i(TAG, "RtcEngine.switchCamera, front=" + mLocalFrontCamera + ", ret=" + ret);

        StreamInfo stream = mVideoStreamMgr.getStream(Constants.kDefaultVideoStreamId);
        if (stream != null) {
            stream.cameraId = getCameraId(mLocalFrontCamera);
        }
        setDefaultVideoCapturerFilter(mCaptureFrameObserver);
        return ret;
    }

    @Override
    public Constants.QResult stopPreview() {
        // Preview stops first. The proxy is then removed only when a default stream record exists
        // and video has not been started. If video is running, or no channel record exists, the
        // render stays attached.
        Constants.QResult ret = Constants.QResult.valueOf(stopPreview(mNativeHandle));
        StreamInfo stream = mVideoStreamMgr.getStream(Constants.kDefaultVideoStreamId);
        if (stream != null && !stream.started) {
            mVideoStreamMgr.removeLocalProxyRender(Constants.kDefaultVideoStreamId);
        }
        return ret;

    }

    @Override
    public Constants.QResult subscribeAudio(long userId) {
        return Constants.QResult.valueOf(subscribeAudio(mNativeHandle, userId));
    }

    @Override
    public Constants.QResult unsubscribeAudio(long userId) {
        return Constants.QResult.valueOf(unsubscribeAudio(mNativeHandle, userId));
    }

    /**
     * Gets the remote proxy render for the user's default stream and passes it to native with the
     * profile value. A call off the UI thread only logs a warning.
     */
    @Override
    public Constants.QResult subscribeVideo(long userId, Constants.VideoProfileType profileType) {
        if (!ThreadUtils.runningOnUiThread()) {
            PLogger.w(TAG, "RtcEngine.subscribeVideo, not on main thread, userId=" + userId);
        }
        ProxyVideoRender proxyVideoRender = mVideoStreamMgr.getRemoteProxyRender(userId, Constants.kDefaultVideoStreamId);
        return Constants.QResult.valueOf(subscribeVideo(mNativeHandle,
                userId, proxyVideoRender, profileType.getValue()));
    }

    @Override
    public Constants.QResult unsubscribeVideo(long userId) {
        // The user's remote proxy is removed whatever the native result is.
        Constants.QResult ret = Constants.QResult.valueOf(unsubscribeVideo(mNativeHandle, userId));
        mVideoStreamMgr.removeRemoteProxyRender(userId, Constants.kDefaultVideoStreamId);
        return ret;
    }

    @Override
    public Constants.QResult muteAudio() {
        return Constants.QResult.valueOf(muteAudio(mNativeHandle));
    }

    @Override
    public Constants.QResult unmuteAudio() {
        return Constants.QResult.valueOf(unmuteAudio(mNativeHandle));
    }

    @Override
    public Constants.QResult muteVideo() {
        // The mute state is recorded in the stream manager only when native returns OK, so a
        // failed mute leaves the recorded state unchanged.
        Constants.QResult ret = Constants.QResult.valueOf(muteVideo(mNativeHandle));
        if (ret == Constants.QResult.OK) {
            mVideoStreamMgr.onLocalVideoStreamMuteState(Constants.kDefaultVideoStreamId, true);
        }
        return ret;
    }

    @Override
    public Constants.QResult unmuteVideo() {
        // As with muteVideo, the stream state changes only when native returns OK.
        Constants.QResult ret = Constants.QResult.valueOf(unmuteVideo(mNativeHandle));
        if (ret == Constants.QResult.OK) {
            mVideoStreamMgr.onLocalVideoStreamMuteState(Constants.kDefaultVideoStreamId, false);
        }
        return ret;
    }


    /**
     * The zoom mode toggled by a double tap on the remote screen view. It starts at fit, is shared
     * by every gesture handler this engine installs, and is not reset by a new subscription.
     */
    private ScalingRatio mPredefinedRatio = ScalingRatio.SCALE_RATIO_FIT;

    /**
     * Needs the proxy created by setRemoteScreenRender; otherwise it returns InvalidState. When
     * native returns OK and the target is an RtcView, a gesture handler is installed: a double tap
     * toggles the zoom mode, a drag pans and a pinch scales around its focus. Each gesture redraws
     * the current frame. The listener is removed by setRemoteScreenRender when the target changes,
     * and by unsubscribeScreen.
     */
    @Override
    public Constants.QResult subscribeScreen(long userId) {
        if (mRemoteScreenRender != null) {
            if (!ThreadUtils.runningOnUiThread()) {
                PLogger.w(TAG, "RtcEngine.subscribeScreen, not on main thread, userId=" + userId);
            }
            int ret = subscribeScreen(mNativeHandle, userId, mRemoteScreenRender);
            if (ret == QResult.OK.getValue()) {
                VideoSink sink = mRemoteScreenRender.getTarget();
                if (sink instanceof RtcView) {
                    RtcView view = (RtcView) sink;
                    GestureHandler gestureHandler = new GestureHandler(video.pano.rtc.impl.GlobalRef.applicationContext, new GestureHandler.Callback() {
                        @Override
                        public void onDoubleClicked(float x, float y) {
                            // Toggling works like this: fit becomes original and original becomes
                            // fit. Any other value also becomes fit.
                            if (mPredefinedRatio == ScalingRatio.SCALE_RATIO_FIT) {
                                mPredefinedRatio = ScalingRatio.SCALE_RATIO_ORIGINAL;
                            } else {
                                mPredefinedRatio = ScalingRatio.SCALE_RATIO_FIT;
                            }
                            view.setScalingRatio(mPredefinedRatio);
                            view.redrawFrame();
                        }

                        @Override
                        public void onMove(float x, float y, float dx, float dy, float vx, float vy) {
                            // The float deltas are truncated toward zero, so 3.7 becomes 3 and
                            // -2.9 becomes -2.
                            view.setMovingDistance((int) dx, (int) dy);
                            view.redrawFrame();
                        }

                        @Override
                        public void onScale(float factor, float focusX, float focusY, float spanX, float spanY) {
                            view.setScalingRatioWithFocus(factor, (int) focusX, (int) focusY);
                            view.redrawFrame();
                        }
                    });
                    // The handler's return value is passed back as the listener result for each
                    // touch event.
                    view.setRtcTouchListener((v, event) -> {
                        return gestureHandler.handleEvent(event);
                    });
                }
            }
            return Constants.QResult.valueOf(ret);
        }
        PLogger.w(TAG, "RtcEngine.subscribeScreen, render is not set, userId=" + userId);
        return Constants.QResult.InvalidState;
    }

    /**
     * Removes the touch listener, asks native to unsubscribe and then drops the proxy. The userId
     * is not compared with mRemoteScreenUserId. After this call, subscribeScreen returns
     * InvalidState until setRemoteScreenRender is called again.
     */
    @Override
    public Constants.QResult unsubscribeScreen(long userId) {
        if (mRemoteScreenRender != null) {
            VideoSink sink = mRemoteScreenRender.getTarget();
            if (sink instanceof RtcView) {
                ((RtcView) sink).setRtcTouchListener(null);
            }
        }
        Constants.QResult ret = Constants.QResult.valueOf(unsubscribeScreen(mNativeHandle, userId));
        mRemoteScreenRender = null;
        return ret;
    }

    @Override
    public QResult setLoudspeakerStatus(boolean onoff) {
        // This and the audio device calls that follow are forwarded to the audio device manager
        // without null checks, so they need an engine that has not been destroyed.
        return mAudioDeviceMgr.setLoudspeakerStatus(onoff);
    }

    @Override
    public boolean isLoudspeakerOn() {
        return mAudioDeviceMgr.isLoudspeakerOn();
    }

    @Override
    public Constants.QResult setMicrophoneMuteStatus(boolean enable) {
        return mAudioDeviceMgr.setMicrophoneMuteStatus(enable);
    }

    @Override
    public Constants.QResult setRecordDeviceVolume(int volume) {
        return mAudioDeviceMgr.setRecordDeviceVolume(volume);
    }

    @Override
    public int getRecordDeviceVolume() {
        return mAudioDeviceMgr.getRecordDeviceVolume();
    }

    @Override
    public Constants.QResult setPlayoutDeviceVolume(int volume) {
        return mAudioDeviceMgr.setPlayoutDeviceVolume(volume);
    }

    @Override
    public int getPlayoutDeviceVolume() {
        return mAudioDeviceMgr.getPlayoutDeviceVolume();
    }

    @Override
    public int getRecordingLevel() {
        return mAudioDeviceMgr.getRecordingLevel();
    }

    @Override
    public int getPlayoutLevel() {
        return mAudioDeviceMgr.getPlayoutLevel();
    }

    /**
     * Only the handler's target changes. The handler was registered with native in doInitialize,
     * so this call never touches native and always returns OK.
     */
    @Override
    public QResult setMediaStatsObserver(RtcMediaStatsObserver observer) {
        mStatsHandler.setMediaStatsObserver(observer);
        return QResult.OK;
    }

    /**
     * Native is given this engine, or null when the app passes null, so levels flow through
     * onUserAudioLevel. The app's indication is stored even when the native call fails.
     */
    @Override
    public QResult setAudioIndication(RtcAudioIndication indication) {
        RtcAudioIndication indicator = indication != null ? this : null;
        Constants.QResult ret = Constants.QResult.valueOf(setAudioIndication(mNativeHandle, indicator));
        mAudioIndicator = indication;
        return ret;
    }

    /**
     * Returns Failed when there is no capture observer or the state is already as requested. The
     * internal filter stays on while face beauty, the builtin transform or brightness needs it, so
     * turning one off does not disable the others.
     */
    @Override
    public QResult setFaceBeautify(boolean enabled) {
        if (mCaptureFrameObserver == null || enabled == mDoFaceBeauty) {
            return QResult.Failed;
        }
        // For example, turning beauty on with both other features off enables the filter. Turning
        // beauty off while brightness is on still passes true, so the filter keeps running.
        QResult ret = mCaptureFrameObserver.enableInternalFilter(enabled || mDoBuiltinTransform || mDoExtBrightness);
        if (ret != QResult.OK) {
            return ret;
        }
        // The observer and the flag change only after the filter call succeeds, so a failure
        // leaves the beauty state as it was.
        mCaptureFrameObserver.setDoFaceBeauty(enabled);
        mDoFaceBeauty = enabled;
        return ret;
    }

    /**
     * The intensity is applied only while face beauty is on. Otherwise it is ignored, and OK is
     * returned either way.
     */
    @Override
    public QResult setFaceBeautifyIntensity(float intensity) {
        if (mCaptureFrameObserver != null && mDoFaceBeauty) {
            mCaptureFrameObserver.setBeautifyIntensity(intensity);
        }
        return QResult.OK;
    }


    /**
     * Texture preprocessing needs both an RtcVideoTextureFilter and its config. A null processor
     * clears the filter as a 2D texture without YUV. The three audio processor types pass their
     * type value and processor, or null, to native. Any other combination ends at Failed. For
     * example, a texture filter with a null param returns Failed.
     */
    @Override
    public Constants.QResult setMediaProcessor(
            Constants.MediaProcessorType type, Object processor, Object param) {
        PLogger.ni(TAG, "setMediaProcessor, type=" + type + ", processor=" + processor);
        switch (type) {
            case VideoTexturePreprocessor:
                if (processor instanceof RtcVideoTextureFilter &&
                        param instanceof RtcVideoTextureFilterConfig) {
                    return setExternalVideoCapturerFilter((RtcVideoTextureFilter) processor,
                            ((RtcVideoTextureFilterConfig) param).textureType,
                            ((RtcVideoTextureFilterConfig) param).withYuv);
                } else if (processor == null) {
                    return setExternalVideoCapturerFilter(null,
                            Constants.TextureType.Texture2D, false);
                }
                break;
            case AudioCaptureExProcessor:
            case AudioCaptureExEffectProcessor:
            case AudioRenderExProcessor:
                if (processor instanceof RtcAudioExProcessor) {
                    return Constants.QResult.valueOf(setMediaProcessor(mNativeHandle, type.getValue(), (RtcAudioExProcessor) processor));
                } else if (processor == null) {
                    return Constants.QResult.valueOf(setMediaProcessor(mNativeHandle, type.getValue(), null));
                }
                break;
            default:
                break;
        }
        return Constants.QResult.Failed;
    }

    /**
     * Several options are handled in Java or through typed native calls; all other types take the
     * generic Boolean or Integer path in the default branch. For a listed type, a value of the
     * wrong class reaches the final InvalidArgs. For any other type, a value that is neither
     * Boolean nor Integer gives NotImplemented.
     */
    @Override
    public Constants.QResult setOption(Constants.PanoOptionType type, Object value) {
        switch (type) {
            case PanoOptionBuiltinTransform:
                if (mUseQuadTrans) {
                    PLogger.nw(TAG, "VideoQuadTransform is used already.");
                    return Constants.QResult.InvalidArgs;
                }
                if (value instanceof BuiltinTransformParams) {
                    // Without a capture observer nothing changes, the mode lock is not taken, and
                    // the case still returns OK.
                    if (mCaptureFrameObserver != null) {
                        BuiltinTransformParams params = (BuiltinTransformParams) value;
                        boolean enabled = params.enable;
                        // The internal filter stays enabled while face beauty or brightness is on,
                        // even if the transform is switched off.
                        if (enabled != mDoBuiltinTransform) {
                            QResult ret = mCaptureFrameObserver.enableInternalFilter(enabled || mDoFaceBeauty || mDoExtBrightness);
                            if (ret != QResult.OK) {
                                return ret;
                            }
                            mCaptureFrameObserver.setDoBuiltinTransform(enabled);
                            mDoBuiltinTransform = enabled;
                        }
                        // The transform values are applied on every call while the transform is
                        // on, even when the enable flag did not change, so repeated calls update
                        // the transform.
                        if (mDoBuiltinTransform) {
                            boolean reset = params.bReset;
                            float xScaling = params.xScaling;
                            float yScaling = params.yScaling;
                            float xRotation = params.xRotation;
                            float yRotation = params.yRotation;
                            float zRotation = params.zRotation;
                            float xProjection = params.xProjection;
                            float yProjection = params.yProjection;
                            mCaptureFrameObserver.setBuiltinTransformParameters(reset, xScaling, yScaling,
                                    xRotation, yRotation, zRotation, xProjection, yProjection);
                        }
                        // Taking this lock makes any later quad transform request fail with
                        // InvalidArgs until the channel is left.
                        mUseBuiltinTrans = true;
                    }
                    return Constants.QResult.OK;
                }
                break;
            case EnablePanoAudioProfile:
                if (value instanceof RtcAudioProfile) {
                    RtcAudioProfile profile = (RtcAudioProfile) value;
                    // The profile's sample rate, channel and quality enums are sent to native as
                    // their int values.
                    return Constants.QResult.valueOf(setAudioProfile(mNativeHandle,
                            profile.sampleRate.getValue(),
                            profile.channel.getValue(),
                            profile.profileQuality.getValue()));
                }
                break;
            // Uses the same enable flag and observer switch as the builtin transform, but its own
            // mode lock. Like the builtin case, it returns OK without taking the lock when there
            // is no capture observer.
            case VideoQuadTransform:
                if (mUseBuiltinTrans) {
                    PLogger.nw(TAG, "PanoOptionBuiltinTransform is used already.");
                    return Constants.QResult.InvalidArgs;
                }
                if (value instanceof QuadTransformParams) {
                    if (mCaptureFrameObserver != null) {
                        QuadTransformParams quadT = (QuadTransformParams) value;
                        boolean enabled = quadT.enable;
                        if (enabled != mDoBuiltinTransform) {
                            QResult ret = mCaptureFrameObserver.enableInternalFilter(enabled || mDoFaceBeauty || mDoExtBrightness);
                            if (ret != QResult.OK) {
                                return ret;
                            }
                            mCaptureFrameObserver.setDoBuiltinTransform(enabled);
                            mDoBuiltinTransform = enabled;
                        }
                        if (mDoBuiltinTransform) {
                            boolean reset = quadT.bReset;
                            boolean mirror = quadT.bMirror;
                            // Only the corner named by the index receives the deltas, and the
                            // other six values stay 0. For example, index TopRight with deltas 0.1
                            // and -0.2 sets only xTopRight to 0.1 and yTopRight to -0.2.
                            float xTopLeft = 0;
                            float yTopLeft = 0;
                            float xTopRight = 0;
                            float yTopRight = 0;
                            float xBottomLeft = 0;
                            float yBottomLeft = 0;
                            float xBottomRight = 0;
                            float yBottomRight = 0;
                            if (quadT.index.getValue() == QuadIndex.TopLeft.getValue()) {
                                xTopLeft = quadT.xDeltaAxis;
                                yTopLeft = quadT.yDeltaAxis;
                            } else if (quadT.index.getValue() == QuadIndex.TopRight.getValue()) {
                                xTopRight = quadT.xDeltaAxis;
                                yTopRight = quadT.yDeltaAxis;
                            } else if (quadT.index.getValue() == QuadIndex.BottomLeft.getValue()) {
                                xBottomLeft = quadT.xDeltaAxis;
                                yBottomLeft = quadT.yDeltaAxis;
                            } else if (quadT.index.getValue() == QuadIndex.BottomRight.getValue()) {
                                xBottomRight = quadT.xDeltaAxis;
                                yBottomRight = quadT.yDeltaAxis;
                            }

                            // This overload takes the reset and mirror flags plus four corner
                            // pairs.
                            mCaptureFrameObserver.setBuiltinTransformParameters(reset, mirror,
                                    xTopLeft, yTopLeft, xTopRight, yTopRight,
                                    xBottomLeft, yBottomLeft,
                                    xBottomRight, yBottomRight);
                        }
                        mUseQuadTrans = true;
                    }
                    return Constants.QResult.OK;
                }
                break;
            case AudioPreProcessMode:
                // Each of the three audio options that follow sends its enum's int value to
                // setIntOption under its own option type.
                if (value instanceof Constants.AudioPreProcessModeOption) {
                    Constants.AudioPreProcessModeOption mode = (Constants.AudioPreProcessModeOption) value;
                    return Constants.QResult.valueOf(setIntOption(mNativeHandle,
                            Constants.PanoOptionType.AudioPreProcessMode.getValue(), mode.getValue()));
                }
                break;
            case AudioNoiseSuppressionLevel:
                if (value instanceof Constants.AudioNoiseSuppressionLevelOption) {
                    Constants.AudioNoiseSuppressionLevelOption mode = (Constants.AudioNoiseSuppressionLevelOption) value;
                    return Constants.QResult.valueOf(setIntOption(mNativeHandle,
                            Constants.PanoOptionType.AudioNoiseSuppressionLevel.getValue(), mode.getValue()));
                }
                break;
            case AudioAutoGainControl:
                if (value instanceof Constants.AudioAutoGainControlOption) {
                    Constants.AudioAutoGainControlOption mode = (Constants.AudioAutoGainControlOption) value;
                    return Constants.QResult.valueOf(setIntOption(mNativeHandle,
                            Constants.PanoOptionType.AudioAutoGainControl.getValue(), mode.getValue()));
                }
                break;
            case AudioVoiceChangerMode:
                if (value instanceof Constants.AudioVoiceChangerOption) {
                    Constants.AudioVoiceChangerOption option = (Constants.AudioVoiceChangerOption) value;
                    return Constants.QResult.valueOf(setIntOption(mNativeHandle,
                            Constants.PanoOptionType.AudioVoiceChangerMode.getValue(), option.getValue()));
                }
                break;
            // Screen optimization takes a Boolean. Any other value class falls through to
            // InvalidArgs.
            case ScreenOptimization:
                if (value instanceof Boolean) {
                    return QResult.valueOf(setBoolOption(mNativeHandle,
                            PanoOptionType.ScreenOptimization.getValue(), (Boolean) value));
                }
                break;
            // Unlike the transform options, a missing capture observer goes to InvalidArgs here
            // rather than OK.
            case VideoBrightnessAdjuster:
                if (value instanceof VideoBrightnessParams && mCaptureFrameObserver != null) {
                    VideoBrightnessParams brightParam = (VideoBrightnessParams) value;
                    boolean enabled = brightParam.enable;
                    if (enabled != mDoExtBrightness) {
                        QResult ret = mCaptureFrameObserver.enableInternalFilter(enabled || mDoFaceBeauty || mDoBuiltinTransform);
                        if (ret != QResult.OK) {
                            return ret;
                        }
                        mCaptureFrameObserver.setDoExtBrightness(enabled);
                        mDoExtBrightness = enabled;
                    }
                    // Brightness and smoothness are applied on every call while brightness is on,
                    // and skipped while it is off.
                    if (mDoExtBrightness) {
                        mCaptureFrameObserver.setBrightness(brightParam.brightness);
                        mCaptureFrameObserver.setSmoothness(brightParam.smoothness);
                    }
                    return QResult.OK;
                }
                break;
            default:
                // The wrapper methods for ear monitoring and debug log and audio dump uploads pass
                // a Boolean, so they reach native through this branch.
                if (value instanceof Boolean) {
                    boolean enabled = (Boolean) value;
                    return Constants.QResult.valueOf(setBoolOption(mNativeHandle,
                            type.getValue(), enabled));
                } else if (value instanceof Integer) {
                    int v = (Integer) value;
                    return Constants.QResult.valueOf(setIntOption(mNativeHandle, type.getValue(), v));
                } else {
                    return QResult.NotImplemented;
                }
        }
        return QResult.InvalidArgs;
    }

    @Override
    public QResult snapshotVideo(String outputDir, long userId,
                                 RtcSnapshotVideoOption option) {
        // The option must not be null. The format enum's int value and the mirror flag go to
        // native, and the outcome is reported later through onVideoSnapshotCompleted.
        return QResult.valueOf(snapshotVideo(mNativeHandle, outputDir, userId,
                option.format.getValue(), option.mirror));
    }

    /**
     * Writes to a "data" folder under external app files, or to a private app directory when
     * external storage is missing or write permission is denied. The file name is fixed, so every
     * dump uses the same path. The size limit is passed to native unchanged.
     */
    @Override
    public QResult startAudioDump(long maxDumpSize) {
        Context context = video.pano.rtc.impl.GlobalRef.applicationContext;
        File extPath = context.getExternalFilesDir("data");
        if (extPath == null
                || PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                context.getPackageName())) {
            extPath = context.getDir("data", Context.MODE_PRIVATE);
        }
        String fileName = extPath.getAbsolutePath();

        fileName = fileName + "/pano_audio.dump";
        return QResult.valueOf(startAudioDump(mNativeHandle, fileName, maxDumpSize));
    }

    @Override
    public QResult stopAudioDump() {
        return QResult.valueOf(stopAudioDump(mNativeHandle));
    }

    @Override
    public QResult setAudioEqualization(Constants.AudioEqualizationMode option) {
        // The enum's int value goes to native; no Java-side state is kept.
        return QResult.valueOf(setAudioEqualization(mNativeHandle, option.getValue()));
    }

    @Override
    public QResult setAudioReverb(Constants.AudioReverbMode option) {
        return QResult.valueOf(setAudioReverb(mNativeHandle, option.getValue()));
    }

    @Override
    public QResult setAudioEarMonitoring(boolean enabled) {
        // Sent through setOption as a Boolean, so it takes the generic setBoolOption path.
        return setOption(PanoOptionType.EnableAudioEarMonitoring, enabled);
    }

    @Override
    public QResult setVideoFrameRate(Constants.VideoFrameRateType type) {
        return QResult.valueOf(setVideoFrameRate(mNativeHandle, type.getValue()));
    }

    @Override
    public QResult enableUploadDebugLogs(boolean onoff) {
        return setOption(PanoOptionType.EnableUploadDebugLogs, onoff);
    }

    @Override
    public QResult enableUploadAudioDump(boolean onoff) {
        return setOption(PanoOptionType.EnableUploadAudioDump, onoff);
    }

    @Override
    public QResult sendFeedback(FeedbackInfo info) {
        // Each feedback field is forwarded as given, with the type enum converted to its int
        // value.
        return QResult.valueOf(sendFeedback(mNativeHandle,
                info.type.getValue(),
                info.productName,
                info.description,
                info.contact,
                info.extraInfo,
                info.uploadLogs));
    }

    @Override
    public Constants.DeviceRating queryDeviceRating() {
        // The native rating code is mapped by ToDeviceRating, which gives Unavailable for unknown
        // codes.
        return ToDeviceRating(queryDeviceRating(mNativeHandle));
    }

    @Override
    public String getSdkVersion() {
        // The version is read once, in the constructor, and cached.
        return mSdkVersion;
    }

    @Override
    public long getNativeHandle() {
        return mNativeHandle;
    }

    @Override
    public RtcWhiteboard getWhiteboard() {
        // Returns the whiteboard last chosen by switchWhiteboard, or the default one. It is null
        // when native lacks whiteboard support.
        return mWhiteboard;
    }

    @Override
    public RtcWhiteboard getWhiteboardById(String whiteboardId) {
        // Only looks up the map and never creates an entry, so ids never passed to
        // switchWhiteboard give null.
        return mWhiteboardMap.get(whiteboardId);
    }

    /**
     * Native switches first, and on failure the Java side is left unchanged. On success an
     * existing instance is reused, or a new one is created, given the cache folder and stored. For
     * example, the first switch to "b" creates "b", and switching back to "default" reuses the
     * existing instance.
     */
    @Override
    public QResult switchWhiteboard(String whiteboardId) {
        QResult ret = QResult.valueOf(switchWhiteboard(mNativeHandle, whiteboardId));
        if (ret != QResult.OK) {
            return ret;
        }
        mWhiteboard = mWhiteboardMap.get(whiteboardId);
        if (null == mWhiteboard) {
            RtcWhiteboardImpl whiteboard = new RtcWhiteboardImpl(mNativeHandle, whiteboardId);
            setupWhiteboard(whiteboard);
            mWhiteboardMap.put(whiteboardId, whiteboard);
            mWhiteboard = whiteboard;
        }
        return QResult.OK;
    }

    @Override
    public PanoAnnotationManager getAnnotationMgr() {
        // The getters below return the objects doInitialize built for the current handle. After
        // initialize re-creates the engine they are new objects, and references kept from earlier
        // still point at the previous handle.
        return mAnnotationMgr;
    }

    @Override
    public RtcAudioMixingMgr getAudioMixingMgr() {
        return mAudioMixingMgr;
    }

    @Override
    public RtcNetworkManager getNetworkManager() {
        return mNetworkMgr;
    }

    @Override
    public RtcExternalAudioRecorder getExternalAudioRecorder() {
        return mExAudioRecorder;
    }

    @Override
    public RtcExternalAudioPlayer getExternalAudioPlayer() {
        return mExAudioPlayer;
    }

    @Override
    public RtcAudioDeviceManager getAudioDeviceManager() {
        return mAudioDeviceMgr;
    }

    @Override
    public RtcVideoStreamManager getVideoStreamManager() {
        return mVideoStreamMgr;
    }

    @Override
    public RtcVideoDeviceManager getVideoDeviceManager() {
        return mVideoDeviceMgr;
    }

    @Override
    public RtcMessageService getMessageService() {
        return mRtcMessageService;
    }

    /**
     * An OK from native means the join request was accepted. In that case the audio device starts
     * in speakerphone mode with the stored audio mode, the default stream record is registered,
     * and the capture filter is attached. On failure the code goes through onChannelJoinConfirm,
     * which runs the same cleanup and app notification as a failed confirmation from native.
     */
    private Constants.QResult doJoinChannel(String channelId, long userId) {
        int ret = joinChannel(mNativeHandle, channelId, userId, mChannelConfig);
        Constants.QResult result = Constants.QResult.valueOf(ret);
        if (result == Constants.QResult.OK) {
            if (mAudioDeviceMgr != null) {
                mAudioDeviceMgr.start(AudioDeviceManager.DEVICE_SPEAKER_PHONE, mDocshow.getAudioMode());
            }
            // This is the stream record that startVideo, switchCamera, stopPreview and
            // setDefaultVideoCapturerFilter look up by the default stream id.
            StreamInfo stream = new StreamInfo();
            stream.streamId = Constants.kDefaultVideoStreamId;
            mVideoStreamMgr.addStream(stream.streamId, stream);
            setDefaultVideoCapturerFilter(mCaptureFrameObserver);
        } else {
            onChannelJoinConfirm(ret);
        }
        return result;
    }

    /**
     * For each known key that is present and differs from the stored value, the stored value is
     * updated and a native update is flagged. A JSONException ends parsing early without
     * persisting anything, but values already set on mDocshow stay in memory. At the end, a
     * flagged update is persisted and pushed to native as a rebuilt Android config.
     */
    private void parseDocshowSettings(String dshow) {
        boolean needUpdateDocshow = false;
        try {
            JSONObject jdocshow = new JSONObject(dshow);
            if (jdocshow.has("audio")) {
                JSONObject jaudio = jdocshow.getJSONObject("audio");
                if (jaudio.has("aecType")) {
                    int aecType = jaudio.getInt("aecType");
                    // A new AEC type is always stored, but it flags an update only when the user
                    // left AEC at Default. For example, with Software chosen, a change from 1 to 2
                    // is stored without being pushed.
                    if (aecType != mDocshow.getAudioAecType()) {
                        if (mUserAudioAecType == Constants.AudioAecType.Default) {
                            needUpdateDocshow = true;
                        }
                        mDocshow.setAudioAecType(aecType);
                    }
                }
                if (jaudio.has("sAecType")) {
                    int sAecType = jaudio.getInt("sAecType");
                    if (sAecType != mDocshow.getAudioSoftAecType()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioSoftAecType(sAecType);
                    }
                }
                if (jaudio.has("agcType")) {
                    int agcType = jaudio.getInt("agcType");
                    if (agcType != mDocshow.getAudioAgcType()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioAgcType(agcType);
                    }
                }
                if (jaudio.has("nsType")) {
                    int nsType = jaudio.getInt("nsType");
                    if (nsType != mDocshow.getAudioNsType()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioNsType(nsType);
                    }
                }
                if (jaudio.has("nsLvl")) {
                    int nsLvl = jaudio.getInt("nsLvl");
                    if (nsLvl != mDocshow.getAudioNsLevel()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioNsLevel(nsLvl);
                    }
                }
                if (jaudio.has("audioMode")) {
                    int audioMode = jaudio.getInt("audioMode");
                    if (audioMode != mDocshow.getAudioMode()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioMode(audioMode);
                        // Besides being stored, a new audio mode is applied to the audio device
                        // manager on the UI thread.
                        ThreadUtils.runOnUiThread(() -> {
                            mAudioDeviceMgr.setAudioMode(audioMode);
                        });
                    }
                }
                if (jaudio.has("capType")) {
                    int audioSource = jaudio.getInt("capType");
                    if (audioSource != mDocshow.getAudioSource()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioSource(audioSource);
                    }
                }
                if (jaudio.has("plyType")) {
                    int audioStream = jaudio.getInt("plyType");
                    if (audioStream != mDocshow.getAudioStream()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioStream(audioStream);
                    }
                }
                if (jaudio.has("ioAPI")) {
                    int audioLayer = jaudio.getInt("ioAPI");
                    if (audioLayer != mDocshow.getAudioLayer()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioLayer(audioLayer);
                    }
                }
                if (jaudio.has("nearNG")) {
                    int nearNG = jaudio.getInt("nearNG");
                    if (nearNG != mDocshow.getAudioNearNG()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioNearNG(nearNG);
                    }
                }
                if (jaudio.has("farNG")) {
                    int farNG = jaudio.getInt("farNG");
                    if (farNG != mDocshow.getAudioFarNG()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioFarNG(farNG);
                    }
                }
                if (jaudio.has("nearPreG")) {
                    // The JSON double is narrowed to float before comparison, so the stored value
                    // and the pushed one are compared at float precision.
                    float nearPreG = (float) jaudio.getDouble("nearPreG");
                    if (nearPreG != mDocshow.getAudioNearPreG()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioNearPreG(nearPreG);
                    }
                }
                if (jaudio.has("farPreG")) {
                    float farPreG = (float) jaudio.getDouble("farPreG");
                    if (farPreG != mDocshow.getAudioFarPreG()) {
                        needUpdateDocshow = true;
                        mDocshow.setAudioFarPreG(farPreG);
                    }
                }
                if (jaudio.has("apmComplexity")) {
                    int apmComplexity = jaudio.getInt("apmComplexity");
                    if (apmComplexity != mDocshow.getApmComplexity()) {
                        needUpdateDocshow = true;
                        mDocshow.setApmComplexity(apmComplexity);
                    }
                }
            }

            if (jdocshow.has("video")) {
                JSONObject jvideo = jdocshow.getJSONObject("video");
                if (jvideo.has("hw.h264.encoder")) {
                    String videoHwEncoderFlag = jvideo.getString("hw.h264.encoder");
                    if (!videoHwEncoderFlag.equals(mDocshow.getVideoHwEncoderFlag())) {
                        // Any new string is stored, but an update is flagged only for "true" or
                        // "false" when it differs from the user's flag. For example, "false" with
                        // the user's flag false stores the string without flagging an update.
                        if (videoHwEncoderFlag.equals("true") || videoHwEncoderFlag.equals("false")) {
                            boolean hwEncoder = videoHwEncoderFlag.equals("true");
                            if (hwEncoder != mUserVideoHwEncoderFlag) {
                                needUpdateDocshow = true;
                            }
                        }
                        mDocshow.setVideoHwEncoderFlag(videoHwEncoderFlag);
                    }
                }
                if (jvideo.has("hw.h264.decoder")) {
                    String videoHwDecoderFlag = jvideo.getString("hw.h264.decoder");
                    if (!videoHwDecoderFlag.equals(mDocshow.getVideoHwDecoderFlag())) {
                        if (videoHwDecoderFlag.equals("true") || videoHwDecoderFlag.equals("false")) {
                            boolean hwDecoder = videoHwDecoderFlag.equals("true");
                            if (hwDecoder != mUserVideoHwDecoderFlag) {
                                needUpdateDocshow = true;
                            }
                        }
                        mDocshow.setVideoHwDecoderFlag(videoHwDecoderFlag);
                    }
                }
                if (jvideo.has("av1Enc")) {
                    int av1EncoderSetting = jvideo.getInt("av1Enc");
                    if (av1EncoderSetting != mDocshow.getAv1EncoderSetting()) {
                        mDocshow.setAv1EncoderSetting(av1EncoderSetting);
                        needUpdateDocshow = true;
                    }
                }
                if (jvideo.has("av1Dec")) {
                    int av1DecoderSetting = jvideo.getInt("av1Dec");
                    if (av1DecoderSetting != mDocshow.getAv1DecoderSetting()) {
                        mDocshow.setAv1DecoderSetting(av1DecoderSetting);
                        needUpdateDocshow = true;
                    }
                }
                if (jvideo.has("av1Freq")) {
                    int av1CpuFreq = jvideo.getInt("av1Freq");
                    if (av1CpuFreq != mDocshow.getAv1CpuFreq()) {
                        mDocshow.setAv1CpuFreq(av1CpuFreq);
                        needUpdateDocshow = true;
                    }
                }
                if (jvideo.has("av1Cores")) {
                    int av1CpuCores = jvideo.getInt("av1Cores");
                    if (av1CpuCores != mDocshow.getAv1CpuCores()) {
                        mDocshow.setAv1CpuCores(av1CpuCores);
                        needUpdateDocshow = true;
                    }
                }
                if (jvideo.has("denoise")) {
                    int vdenoise = jvideo.getInt("denoise");
                    if (vdenoise != mDocshow.getVDenoise()) {
                        mDocshow.setVDenoise(vdenoise);
                        needUpdateDocshow = true;
                    }
                }
            }

            if (jdocshow.has("qos")) {
                JSONObject jqos = jdocshow.getJSONObject("qos");
                if (jqos.has("vFec")) {
                    int vFec = jqos.getInt("vFec");
                    if (vFec != mDocshow.getVFec()) {
                        mDocshow.setVFec(vFec);
                        needUpdateDocshow = true;
                    }
                }
            }

            // A missing perf block or deviceRating key counts as 0, so a payload without it resets
            // a nonzero stored rating and flags an update.
            int deviceRating = 0;
            if (jdocshow.has("perf")) {
                JSONObject jperf = jdocshow.getJSONObject("perf");
                if (jperf.has("deviceRating")) {
                    deviceRating = jperf.getInt("deviceRating");
                }
            }
            if (deviceRating != mDocshow.getDeviceRating()) {
                mDocshow.setDeviceRating(deviceRating);
                needUpdateDocshow = true;
            }

        } catch (JSONException e) {
            // A malformed payload returns here, so neither store nor the native update runs for
            // this payload.
            return;
        }

        if (needUpdateDocshow) {
            mDocshow.store();
            // notify native layer
            updateAndroidConfig(mNativeHandle, getRtcAndroidConfig());
        }
    }

    /**
     * Builds the Android config from user settings and stored settings. Hardware encoding is used
     * only when the user allows it, the stored flag is not "false", and the device has an H.264
     * hardware encoder; decoding follows the same rule. For example, a user value of true with
     * stored "false" gives false. A factory is set only for a side that ends up enabled.
     */
    private RtcAndroidConfig getRtcAndroidConfig() {
        RtcAndroidConfig cfg = new RtcAndroidConfig();

        cfg.setAudioScenario(mAudioScenario);
        cfg.setAudioAecType(mUserAudioAecType.getValue());
        cfg.setContext(video.pano.rtc.impl.GlobalRef.applicationContext);

        // The EGL context from the helper is used both for the codec factories and, through cfg,
        // for the capture observer built in doInitialize.
        EglBase.Context sharedContext = EglSharedContextHelper.getEglSharedContext();
        cfg.setEglSharedContext(sharedContext);
        String videoHwEncoderFlag = mDocshow.getVideoHwEncoderFlag();
        String videoHwDecoderFlag = mDocshow.getVideoHwDecoderFlag();
        boolean hwEncoder = mUserVideoHwEncoderFlag;
        boolean hwDecoder = mUserVideoHwDecoderFlag;

        if (videoHwEncoderFlag.equals("false")) {
            hwEncoder = false;
        }
        if (videoHwDecoderFlag.equals("false")) {
            hwDecoder = false;
        }

        // The device check comes last, so an H.264 encoder on the device cannot turn on a flag the
        // user or the stored settings disabled.
        hwEncoder = hwEncoder && VideoHwHelper.hasH264HwEncoder();
        if (hwEncoder) {
            cfg.setEncoderFactory(new DefaultVideoEncoderFactory(sharedContext,
                    false, cfg.isEnableH264HighProfile()));
        }
        hwDecoder = hwDecoder && VideoHwHelper.hasH264HwDecoder();
        if (hwDecoder) {
            cfg.setDecoderFactory(new DefaultVideoDecoderFactory(sharedContext));
        }

        // The acceleration flag is true when at least one of encoding or decoding ends up in
        // hardware.
        cfg.setVideoCodecHwAcceleration(hwEncoder || hwDecoder);
        cfg.setUniqueID(DeviceUuid.getDeviceID(video.pano.rtc.impl.GlobalRef.applicationContext));
        // The settings object itself is attached, so native reads the current stored values.
        cfg.setDocshowSettings(mDocshow);

        return cfg;
    }

    /**
     * Maps only Off and Software explicitly. Default, and any other enum value, becomes the native
     * default.
     */
    RtcEngineConfigImpl.RTCAudioAecType toRTCAudioAecType(Constants.AudioAecType type) {
        switch (type) {
            case Off:
                return RtcEngineConfigImpl.RTCAudioAecType.kAudioAecOff;
            case Software:
                return RtcEngineConfigImpl.RTCAudioAecType.kAudioAecSoftware;
            default:
                return RtcEngineConfigImpl.RTCAudioAecType.kAudioAecDefault;
        }
    }

    /**
     * Uses Camera2 on API 21 and later and returns the first camera id whose lens faces the
     * requested way. Cameras with any other facing never match. The result is an empty string
     * below API 21, when there is no camera service, on an access error, or when nothing matches.
     */
    private String getCameraId(boolean frontCamera) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) video.pano.rtc.impl.GlobalRef.applicationContext.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                try {
                    String[] ids = manager.getCameraIdList();
                    for (String cameraId : ids) {
                        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        // LENS_FACING is read as a nullable Integer, so the null check comes
                        // before it is unboxed for the int comparisons.
                        if (facing != null && ((facing == CameraCharacteristics.LENS_FACING_FRONT && frontCamera) || (facing == CameraCharacteristics.LENS_FACING_BACK && !frontCamera))) {
                            return cameraId;
                        }
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Reached from native, or from doJoinChannel when the join request fails. The joined flag
     * comes straight from the result. Success takes the Wi-Fi lock. Failure leaves the channel on
     * the native side and stops the audio device started by doJoinChannel. The app callback is
     * told last, after local state is settled.
     */
    @Override
    public void onChannelJoinConfirm(int result) {
        Constants.QResult qr = Constants.QResult.valueOf(result);
        PLogger.i(TAG, "RtcEngine.onChannelJoinConfirm: result=" + result + ", joined=" + mChannelJoined);
        mChannelJoined = qr == Constants.QResult.OK;
        if (mChannelJoined) {
            try {
                // The isHeld check matters because a Wi-Fi lock is reference-counted by default.
                // Acquiring it twice would need two releases, while every release path here
                // releases only once.
                if (!mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
            } catch (Exception e) {
                // A failure to take the lock is logged and does not change the join result.
                PLogger.ne(TAG, "onChannelJoinConfirm, Error getting WIFI Lock: " + e.getMessage());
            }
        } else {
            leaveChannel(mNativeHandle);
            if (mAudioDeviceMgr != null) {
                mAudioDeviceMgr.stop();
            }
        }
        if (mCallback != null) {
            mCallback.onChannelJoinConfirm(qr);
        }
    }

    /**
     * Handles a leave that native reports. It resets the same local state as leaveChannel except
     * that it does not close whiteboards or stop the audio device, and then passes the mapped
     * reason to the app.
     */
    @Override
    public void onChannelLeaveIndication(int result) {
        Constants.QResult reason = Constants.QResult.valueOf(result);
        PLogger.i(TAG, "RtcEngine.onChannelLeaveIndication: result=" + result + ", joined=" + mChannelJoined);
        leaveChannel(mNativeHandle);
        mChannelJoined = false;
        mUseBuiltinTrans = false;
        mUseQuadTrans = false;
        if (mVideoStreamMgr != null) {
            mVideoStreamMgr.clearForLeave();
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        if (mCallback != null) {
            mCallback.onChannelLeaveIndication(reason);
        }
    }

    @Override
    public void onChannelCountDown(long remain) {
        PLogger.i(TAG, "RtcEngine.onChannelCountDown: remain=" + remain);
        if (mCallback != null) {
            mCallback.onChannelCountDown(remain);
        }
    }

    /**
     * This and the other plain forwarding indications drop the event when the app registered no
     * callback.
     */
    @Override
    public void onUserJoinIndication(long userId, String userName) {
        if (mCallback != null) {
            mCallback.onUserJoinIndication(userId, userName);
        }
    }

    @Override
    public void onUserLeaveIndication(long userId, int reason) {
        if (mCallback != null) {
            // Unknown native reason codes are reported as Normal.
            Constants.UserLeaveReason r = Constants.UserLeaveReason.Normal;
            if (reason == Constants.UserLeaveReason.Expelled.getValue()) {
                r = Constants.UserLeaveReason.Expelled;
            } else if (reason == Constants.UserLeaveReason.Disconnected.getValue()) {
                r = Constants.UserLeaveReason.Disconnected;
            } else if (reason == Constants.UserLeaveReason.ChannelEnd.getValue()) {
                r = Constants.UserLeaveReason.ChannelEnd;
            } else if (reason == Constants.UserLeaveReason.DuplicateUserID.getValue()) {
                r = Constants.UserLeaveReason.DuplicateUserID;
            }
            mCallback.onUserLeaveIndication(userId, r);
        }
    }

    @Override
    public void onUserAudioStart(long userId) {
        if (mCallback != null) {
            mCallback.onUserAudioStart(userId);
        }
    }

    @Override
    public void onUserAudioStop(long userId) {
        if (mCallback != null) {
            mCallback.onUserAudioStop(userId);
        }
    }

    @Override
    public void onUserAudioSubscribe(long userId, int result) {
        if (mCallback != null) {
            // The native result is mapped through ToMediaSubscribeResult, which reports unknown
            // codes as Success.
            mCallback.onUserAudioSubscribe(userId, ToMediaSubscribeResult(result));
        }
    }

    @Override
    public void onUserVideoStart(long userId, int maxProfile) {
        if (mCallback != null) {
            // The native profile value is mapped through ToVideoProfileType, which reports unknown
            // values as HD720P.
            Constants.VideoProfileType profile = ToVideoProfileType(maxProfile);
            mCallback.onUserVideoStart(userId, profile);
        }
    }

    @Override
    public void onUserVideoStop(long userId) {
        if (mCallback != null) {
            mCallback.onUserVideoStop(userId);
        }
    }

    @Override
    public void onUserVideoSubscribe(long userId, int result) {
        if (mCallback != null) {
            mCallback.onUserVideoSubscribe(userId, ToMediaSubscribeResult(result));
        }
    }

    @Override
    public void onUserAudioMute(long userId) {
        if (mCallback != null) {
            mCallback.onUserAudioMute(userId);
        }
    }

    @Override
    public void onUserAudioUnmute(long userId) {
        if (mCallback != null) {
            mCallback.onUserAudioUnmute(userId);
        }
    }

    @Override
    public void onUserVideoMute(long userId) {
        if (mCallback != null) {
            mCallback.onUserVideoMute(userId);
        }
    }

    @Override
    public void onUserVideoUnmute(long userId) {
        if (mCallback != null) {
            mCallback.onUserVideoUnmute(userId);
        }
    }

    @Override
    public void onUserScreenStart(long userId) {
        if (mCallback != null) {
            mCallback.onUserScreenStart(userId);
        }
    }

    @Override
    public void onUserScreenStop(long userId) {
        if (mCallback != null) {
            mCallback.onUserScreenStop(userId);
        }
    }

    @Override
    public void onUserScreenSubscribe(long userId, int result) {
        if (mCallback != null) {
            mCallback.onUserScreenSubscribe(userId, ToMediaSubscribeResult(result));
        }
    }

    @Override
    public void onUserScreenMute(long userId) {
        if (mCallback != null) {
            mCallback.onUserScreenMute(userId);
        }
    }

    @Override
    public void onUserScreenUnmute(long userId) {
        if (mCallback != null) {
            mCallback.onUserScreenUnmute(userId);
        }
    }

    @Override
    public void onWhiteboardAvailable() {
        PLogger.i(TAG, "RtcEngine.onWhiteboardAvailable");
        if (mCallback != null) {
            mCallback.onWhiteboardAvailable();
        }
    }

    @Override
    public void onWhiteboardUnavailable() {
        PLogger.i(TAG, "RtcEngine.onWhiteboardUnavailable");
        if (mCallback != null) {
            mCallback.onWhiteboardUnavailable();
        }
    }

    @Override
    public void onWhiteboardStart() {
        PLogger.i(TAG, "RtcEngine.onWhiteboardStart");
        if (mCallback != null) {
            mCallback.onWhiteboardStart();
        }
    }

    @Override
    public void onWhiteboardStop() {
        PLogger.i(TAG, "RtcEngine.onWhiteboardStop");
        if (mCallback != null) {
            mCallback.onWhiteboardStop();
        }
    }

    @Override
    public void onWhiteboardStart(String whiteboardId) {
        PLogger.i(TAG, "RtcEngine.onWhiteboardStart " + whiteboardId);
        if (mCallback != null) {
            mCallback.onWhiteboardStart(whiteboardId);
        }
    }

    /**
     * The app is told first, then the matching instance is closed. An id with no instance is
     * ignored.
     */
    @Override
    public void onWhiteboardStop(String whiteboardId) {
        PLogger.i(TAG, "RtcEngine.onWhiteboardStop " + whiteboardId);
        if (mCallback != null) {
            mCallback.onWhiteboardStop(whiteboardId);
        }
        RtcWhiteboardImpl whiteboard = mWhiteboardMap.get(whiteboardId);
        if (whiteboard != null) {
            whiteboard.close();
        }
    }

    @Override
    public void onFirstAudioDataReceived(long userId) {
        if (mCallback != null) {
            mCallback.onFirstAudioDataReceived(userId);
        }
    }

    @Override
    public void onFirstVideoDataReceived(long userId) {
        if (mCallback != null) {
            mCallback.onFirstVideoDataReceived(userId);
        }
    }

    @Override
    public void onFirstScreenDataReceived(long userId) {
        if (mCallback != null) {
            mCallback.onFirstScreenDataReceived(userId);
        }
    }

    @Override
    public void onFirstVideoFrameRendered(long userId) {
        if (mCallback != null) {
            mCallback.onFirstVideoFrameRendered(userId);
        }
    }

    @Override
    public void onFirstScreenFrameRendered(long userId) {
        if (mCallback != null) {
            mCallback.onFirstScreenFrameRendered(userId);
        }
    }

    @Override
    public void onAudioDeviceStateChanged(String deviceId, int deviceType, int deviceState) {
        if (mCallback != null) {
            // Unknown device types become Unknown and unknown states become Inactive.
            mCallback.onAudioDeviceStateChanged(deviceId,
                    ToAudioDeviceType(deviceType), ToAudioDeviceState(deviceState));
        }
    }

    @Override
    public void onVideoDeviceStateChanged(String deviceId, int deviceType, int deviceState) {
        if (mCallback != null) {
            // Unknown video device types become Unknown and unknown states become Removed.
            mCallback.onVideoDeviceStateChanged(deviceId,
                    ToVideoDeviceType(deviceType), ToVideoDeviceState(deviceState));
        }
    }

    @Override
    public void onVideoCaptureStateChanged(String id, int state) {
        if (mCallback != null) {
            // Unknown capture states are reported as Unknown.
            mCallback.onVideoCaptureStateChanged(id, ToVideoCaptureState(state));
        }
    }

    @Override
    public void onMessage(long userId, byte[] msg) {
    }


    /**
     * Codes 0, 1 and 2 map to Reconnecting, Success and Failed, and any other code stays Failed.
     * The stream manager is notified only when an app callback is set, because both calls sit
     * inside that check.
     */
    @Override
    public void onChannelFailover(int state) {
        PLogger.i(TAG, "RtcEngine.onChannelFailover, state=" + state);
        if (mCallback != null) {
            FailoverState fs = FailoverState.Failed;
            switch (state) {
                case 0:
                    fs = FailoverState.Reconnecting;
                    break;
                case 1:
                    fs = FailoverState.Success;
                    break;
                case 2:
                    fs = FailoverState.Failed;
                    break;
                default:
                    break;
            }
            mVideoStreamMgr.notifyChannelFailover(fs);
            mCallback.onChannelFailover(fs);
        }
    }

    @Override
    public void onActiveSpeakerListUpdated(long[] userIds) {
        if (mCallback != null) {
            mCallback.onActiveSpeakerListUpdated(userIds);
        }
    }

    /**
     * Code 0 means Started and any other code means Finished. The event goes to the mixing
     * manager, not to the app callback.
     */
    @Override
    public void onAudioMixingStateChanged(long taskId, int state) {
        PLogger.i(TAG, "RtcEngine.onAudioMixingStateChanged, taskId=" + taskId + " state=" + state);
        if (mAudioMixingMgr != null) {
            Constants.AudioMixingState s = Constants.AudioMixingState.Started;
            switch (state) {
                case 0:
                    s = Constants.AudioMixingState.Started;
                    break;
                default:
                    s = Constants.AudioMixingState.Finished;
                    break;
            }
            mAudioMixingMgr.onAudioMixingStateChanged(taskId, s);
        }
    }

    @Override
    public void onVideoSnapshotCompleted(boolean succeed, long userId, String filename) {
        PLogger.i(TAG, "RtcEngine.onVideoSnapshotCompleted, succeed=" + succeed +
                " userId=" + userId + " filename=" + filename);
        if (mCallback != null) {
            mCallback.onVideoSnapshotCompleted(succeed, userId, filename);
        }
    }

    @Override
    public void onNetworkQuality(long userId, int quality) {
        if (mCallback != null) {
            // The quality code is converted by the network manager's static mapper before it
            // reaches the app.
            mCallback.onNetworkQuality(userId, RtcNetworkMgrImpl.ToQualityRating(quality));
        }
    }

    @Override
    public void onAudioStartResult(int result) {
        if (mCallback != null) {
            mCallback.onAudioStartResult(Constants.QResult.valueOf(result));
        }
    }

    @Override
    public void onVideoStartResult(int result) {
        if (mCallback != null) {
            mCallback.onVideoStartResult(Constants.QResult.valueOf(result));
        }
    }

    @Override
    public void onScreenStartResult(int result) {
        if (mCallback != null) {
            mCallback.onScreenStartResult(Constants.QResult.valueOf(result));
        }
    }

    @Override
    public void onProcessDocshowSettings(String dshow) {
        // The settings JSON is parsed on the calling thread. Only an audio mode change is passed
        // on to the UI thread.
        PLogger.ni(TAG, "RtcEngine.onProcessDocshowSettings");
        parseDocshowSettings(dshow);
    }


    /**
     * Audio manager events.
     */
    @Override
    public void onAudioDeviceChanged(
            int selectedAudioDevice, Set<Integer> availableAudioDevices) {

    }

    @Override
    public void onNetworkChanged(NetworkUtils.NetworkType type) {
        // The new network type goes to native with the current handle.
        notifyNetworkChanged(mNativeHandle, type.getValue());
    }

    @Override
    public void onUserAudioLevel(RtcAudioLevel level) {
        // Levels are dropped while no app indication is set.
        if (mAudioIndicator != null) {
            mAudioIndicator.onUserAudioLevel(level);
        }
    }


    /**
     * A linear scan over the enum values, returning the first match. Values with no match give
     * HD720P.
     */
    static Constants.VideoProfileType ToVideoProfileType(int profile) {
        Constants.VideoProfileType profileType = Constants.VideoProfileType.HD720P;
        for (Constants.VideoProfileType prof : Constants.VideoProfileType.values()) {
            if (prof.getValue() == profile) {
                profileType = prof;
                break;
            }
        }
        return profileType;
    }

    /**
     * Unknown types give Unknown.
     */
    private Constants.AudioDeviceType ToAudioDeviceType(int type) {
        Constants.AudioDeviceType result = Constants.AudioDeviceType.Unknown;
        for (Constants.AudioDeviceType val : Constants.AudioDeviceType.values()) {
            if (val.getValue() == type) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Unknown states give Inactive.
     */
    private Constants.AudioDeviceState ToAudioDeviceState(int state) {
        Constants.AudioDeviceState result = Constants.AudioDeviceState.Inactive;
        for (Constants.AudioDeviceState val : Constants.AudioDeviceState.values()) {
            if (val.getValue() == state) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Unknown types give Unknown.
     */
    private Constants.VideoDeviceType ToVideoDeviceType(int type) {
        Constants.VideoDeviceType result = Constants.VideoDeviceType.Unknown;
        for (Constants.VideoDeviceType val : Constants.VideoDeviceType.values()) {
            if (val.getValue() == type) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Unknown states give Removed.
     */
    private Constants.VideoDeviceState ToVideoDeviceState(int state) {
        Constants.VideoDeviceState result = Constants.VideoDeviceState.Removed;
        for (Constants.VideoDeviceState val: Constants.VideoDeviceState.values()) {
            if (val.getValue() == state) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Unknown states give Unknown.
     */
    static Constants.VideoCaptureState ToVideoCaptureState(int state) {
        Constants.VideoCaptureState result = Constants.VideoCaptureState.Unknown;
        for (Constants.VideoCaptureState val : Constants.VideoCaptureState.values()) {
            if (val.getValue() == state) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Unknown codes give Success.
     */
    static Constants.MediaSubscribeResult ToMediaSubscribeResult(int result) {
        Constants.MediaSubscribeResult r = Constants.MediaSubscribeResult.Success;
        for (Constants.MediaSubscribeResult val: Constants.MediaSubscribeResult.values()) {
            if (val.getValue() == result) {
                r = val;
                break;
            }
        }
        return r;
    }

    /**
     * Unknown codes give Unavailable.
     */
    static Constants.DeviceRating ToDeviceRating(int rating) {
        Constants.DeviceRating r = Constants.DeviceRating.Unavailable;
        for (Constants.DeviceRating val: Constants.DeviceRating.values()) {
            if (val.getValue() == rating) {
                r = val;
                break;
            }
        }
        return r;
    }

    /**
     * A missing or incompatible library throws UnsatisfiedLinkError, which is caught, logged and
     * turned into false instead of being thrown.
     */
    private static boolean loadNativeLibrary() {
        boolean loaded = true;
        try {
            System.loadLibrary("panortc");
        } catch (UnsatisfiedLinkError err) {
            loaded = false;
            Log.e(TAG, "Failed to load native library: panortc, e=" + err);
            err.printStackTrace();
        }
        return loaded;
    }

    /**
     * Loads the library at most once per process after a success. A failed attempt is retried on
     * the next call. This must succeed before an engine is constructed.
     */
    public static boolean initNativeLibs() {
        if (!sNativeInited) {
            sNativeInited = loadNativeLibrary();
        }
        return sNativeInited;
    }

    /**
     * Looks up the capture device name and record for the default stream. When a record exists,
     * the filter is stored on it and registered for that device through the static setter; a null
     * filter detaches it. Without a record nothing happens, and OK is returned either way.
     */
    private QResult setDefaultVideoCapturerFilter(CocoCaptureFrameObserver filter) {
        String device = mVideoStreamMgr.getCaptureDevice(Constants.kDefaultVideoStreamId);
        StreamInfo stream = mVideoStreamMgr.getStream(Constants.kDefaultVideoStreamId);
        if (stream != null) {
            stream.internalFilter = filter;
            CocoNativeCapturerObserver.setFilter(filter, device);
        }
        return QResult.OK;
    }

    private QResult setExternalVideoCapturerFilter(
            RtcVideoTextureFilter filter, Constants.TextureType type, boolean withYuv) {
        // External texture filters are chained through the capture observer. Without one the call
        // gives Failed.
        if (mCaptureFrameObserver != null) {
            return mCaptureFrameObserver.setExternalFilter(filter, type, withYuv);
        }
        return QResult.Failed;
    }

    /**
     * Called by the permission activity. On a grant, capture starts in native and the native
     * return code is not checked here. On a denial the app is told AuthFailed.
     */
    @Override
    public void onScreenPermissionRequest(boolean granted) {
        if (granted) {
            startScreen(mNativeHandle);
        } else if (mCallback != null) {
            mCallback.onScreenStartResult(QResult.AuthFailed);
        }
    }

    // NATIVE API
    private native long createRtcEngine(Context context, RtcAndroidConfig config);
    private native void destroyRtcEngine(long handle);
    private native String nativeGetSdkVersion();

    /**
     * Native keeps the callback object and calls the indication methods above on it.
     */
    private native int initRtcEngine(long handle, RtcEngineConfigImpl config,
                                     RtcEngineCallbackImpl callback);

    private native int updateAndroidConfig(long handle, RtcAndroidConfig config);
    private native int joinChannel(long handle, String channelId, long userId,
                                   RtcChannelConfigImpl channelConfig);
    private native int leaveChannel(long handle);

    private native int startAudio(long handle);
    private native int stopAudio(long handle);

    private native int startVideo(long handle, ProxyVideoRender render,
                                  int profileType, boolean frontCamera);
    private native int startScreen(long handle);
    private native int stopScreen(long handle);
    private native int stopVideo(long handle);
    private native int startPreview(long handle, VideoSink render,
                                    int profileType, boolean frontCamera);

    private native int switchCamera(long handle);
    private native int stopPreview(long handle);
    private native int subscribeAudio(long handle, long userId);
    private native int unsubscribeAudio(long handle, long userId);
    private native int subscribeVideo(long handle, long userId, ProxyVideoRender render, int profileType);
    private native int unsubscribeVideo(long handle, long userId);
    private native int muteAudio(long handle);
    private native int unmuteAudio(long handle);
    private native int muteVideo(long handle);
    private native int unmuteVideo(long handle);
    private native int subscribeScreen(long handle, long userId, VideoSink render);
    private native int unsubscribeScreen(long handle, long userId);
    private native int snapshotVideo(long handle, String outputDir, long userId, int format, boolean mirror);
    private native int setBoolOption(long handle, int optionType, boolean enabled);
    private native int setIntOption(long handle, int optionType, int value);
    private native int startAudioDump(long handle, String fileName, long maxDumpSize);
    private native int stopAudioDump(long handle);

    private native int setAudioEqualization(long handle, int option);
    private native int setAudioReverb(long handle, int option);

    private native int setAudioProfile(long handle, int sampleRate, int channel, int profileQuality);
    private native int setVideoFrameRate(long handle, int frameRateType);
    private native int sendFeedback(long handle, int type, String productName, String description,
                                    String contact, String extraInfo, boolean uploadLogs);

    private native int queryDeviceRating(long handle);

    private native int setMediaStatsObserver(long handle, RtcJsonStatsObserver observer);
    private native int setAudioIndication(long handle, RtcAudioIndication indication);
    private native int setMediaProcessor(long handle, int type, RtcAudioExProcessor processor);
    private native int setParameters(long handle, String params);

    /**
     * This and the other static natives take no handle, so they act for the whole process rather
     * than for one engine.
     */
    private static native boolean nativeWhiteboardSupported();
    private native int switchWhiteboard(long handle, String whiteboardId);

    private native void notifyNetworkChanged(long handle, int networkType);
    /**
     * Static, so initialize and joinChannel can report the network type without passing a handle.
     */
    private static native void updateNetworkType(int networkType);
    private static native void setAndroidInfo(String release, String model, String manufacturer, String board);

}
