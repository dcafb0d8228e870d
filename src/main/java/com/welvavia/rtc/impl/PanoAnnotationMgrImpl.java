/*
 * Caches one annotation object per key for video streams, screen shares and externally named
 * annotations, each created on first request with the shared native handle, and relays start and
 * stop notifications from native code to a single user callback. setCallback registers this object
 * with native code through AnnoMgrSetCallback, so native events arrive at the onXxx methods, which
 * log each event and forward it only when a callback is set. destroy tears down every cached
 * annotation, clears all three maps and zeroes the handle, so annotations created afterwards would
 * be built with a zero handle.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.PanoAnnotation;
import com.welvavia.rtc.api.PanoAnnotationManager;

import java.util.HashMap;
import java.util.Map;

import video.pano.rtc.impl.PLogger;

public class PanoAnnotationMgrImpl implements PanoAnnotationManager, PanoAnnoMgrCallbackImpl {

    private static final String TAG = "[pano]";
    /**
     * Only ids starting with this prefix are accepted by getExternalAnnotation.
     */
    private final static String kAnnotationIdPrefix = "pano-annotation-ext-";

    /**
     * Handed to every annotation created here; destroy sets it to 0.
     */
    private long mNativeHandle;
    private PanoAnnotationManager.Callback mCallback;

    /**
     * Keys are "userId-videoStreamType" here, the decimal userId for shares, and the full prefixed
     * id for external annotations, so the three maps never share keys.
     */
    private final Map<String, PanoVideoAnnotationImpl> mVideoAnnoMap;
    private final Map<String, PanoShareAnnotationImpl> mShareAnnoMap;
    private final Map<String, PanoExternalAnnotationImpl> mExternalAnnoMap;

    public PanoAnnotationMgrImpl(long nativeHandle){
        mNativeHandle = nativeHandle;
        mVideoAnnoMap = new HashMap<>();
        mShareAnnoMap = new HashMap<>();
        mExternalAnnoMap = new HashMap<>();
    }

    /**
     * Each annotation's destroy runs before its map is cleared; external annotations zero their
     * own handle there, so a later stopAnnotation on them skips the native stop call.
     */
    void destroy() {
        for (PanoVideoAnnotationImpl annotation : mVideoAnnoMap.values()) {
            annotation.destroy();
        }
        mVideoAnnoMap.clear();
        for (PanoShareAnnotationImpl annotation : mShareAnnoMap.values()) {
            annotation.destroy();
        }
        mShareAnnoMap.clear();
        for (PanoExternalAnnotationImpl annotation : mExternalAnnoMap.values()) {
            annotation.destroy();
        }
        mExternalAnnoMap.clear();
        mNativeHandle = 0;
    }
    
    //
    // === PanoAnnotationManager Interfaces ===
    //
    @Override
    public Constants.QResult setCallback(PanoAnnotationManager.Callback callback) {
        mCallback = callback;
        // Passing this lets native code call the onXxx methods below; calling again replaces
        // mCallback and registers this object once more.
        AnnoMgrSetCallback(mNativeHandle, this);
        return Constants.QResult.OK;
    }

    /**
     * It should be called by user to get annotation object,
     * user can call PanoAnnotation.setCallback to set callback.
     * The annotation object is created on first request and cached afterwards.
     */
    @Override
    public PanoAnnotation getVideoAnnotation(long userId, int videoStreamType) {
        // annotationId has the format "userId-videoStreamType".
        String annotationId = userId + "-" + videoStreamType;
        // For example, user 42 on stream type 1 gives "42-1", and every later call with the same
        // pair returns the same cached object.
        PanoVideoAnnotationImpl annotation = mVideoAnnoMap.get(annotationId);
        if (null == annotation) {
            annotation = new PanoVideoAnnotationImpl(mNativeHandle, userId, videoStreamType);
            mVideoAnnoMap.put(annotationId, annotation);
        }
        return annotation;
    }

    /**
     * It should be called by user to get annotation object,
     * user can call PanoAnnotation.setCallback to set callback.
     * The annotation object is created on first request and cached afterwards.
     */
    @Override
    public PanoAnnotation getShareAnnotation(long userId) {
        // User 42 gives the key "42"; the separate map keeps it apart from any video key.
        String annotationId = String.valueOf(userId);
        PanoShareAnnotationImpl annotation = mShareAnnoMap.get(annotationId);
        if (null == annotation) {
            annotation = new PanoShareAnnotationImpl(mNativeHandle, userId);
            mShareAnnoMap.put(annotationId, annotation);
        }
        return annotation;
    }

    /**
     * It should be called by user to get annotation object,
     * user can call PanoAnnotation.setCallback to set callback.
     * @param annotationId
     * @return It will return null if the annotationId is not start with "pano-annotation-ext-"
     */
    @Override
    public PanoAnnotation getExternalAnnotation(String annotationId) {
        // annotationId must be non-null; for example "pano-annotation-ext-1" is cached and
        // returned, while "ext-1" returns null and nothing is cached.
        if (!annotationId.startsWith(kAnnotationIdPrefix)) {
            return null;
        }
        PanoExternalAnnotationImpl annotation = mExternalAnnoMap.get(annotationId);
        if (null == annotation) {
            annotation = new PanoExternalAnnotationImpl(mNativeHandle, annotationId);
            mExternalAnnoMap.put(annotationId, annotation);
        }
        return annotation;
    }

    //
    // === PanoAnnoMgrCallbackImpl ===
    //

    @Override
    public void onVideoAnnotationStart(long userId, int videoStreamType) {
        // Each notification is logged even when no callback is set, then forwarded unchanged.
        PLogger.i(TAG, "PanoAnnotationMgrImpl.onVideoAnnotationStart " + userId + ", " + videoStreamType);
        if (mCallback != null) {
            mCallback.onVideoAnnotationStart(userId, videoStreamType);
        }
    }

    @Override
    public void onVideoAnnotationStop(long userId, int videoStreamType) {
        PLogger.i(TAG, "PanoAnnotationMgrImpl.onVideoAnnotationStop " + userId + ", " + videoStreamType);
        if (mCallback != null) {
            mCallback.onVideoAnnotationStop(userId, videoStreamType);
        }
    }

    @Override
    public void onShareAnnotationStart(long userId) {
        PLogger.i(TAG, "PanoAnnotationMgrImpl.onShareAnnotationStart " + userId);
        if (mCallback != null) {
            mCallback.onShareAnnotationStart(userId);
        }
    }

    @Override
    public void onShareAnnotationStop(long userId) {
        PLogger.i(TAG, "PanoAnnotationMgrImpl.onShareAnnotationStop " + userId);
        if (mCallback != null) {
            mCallback.onShareAnnotationStop(userId);
        }
    }

    @Override
    public void onExternalAnnotationStart(String annotationId) {
        PLogger.i(TAG, "PanoAnnotationMgrImpl.onExternalAnnotationStart " + annotationId);
        if (mCallback != null) {
            mCallback.onExternalAnnotationStart(annotationId);
        }
    }

    @Override
    public void onExternalAnnotationStop(String annotationId) {
        PLogger.i(TAG, "PanoAnnotationMgrImpl.onExternalAnnotationStop " + annotationId);
        if (mCallback != null) {
            mCallback.onExternalAnnotationStop(annotationId);
        }
    }


    //
    // === JNI Interfaces ===
    //
    private native int AnnoMgrSetCallback(long nativeHandle, PanoAnnoMgrCallbackImpl callback);

}
