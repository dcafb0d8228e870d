/*
 * Entry point for annotations. It hands out a PanoAnnotation for a user's video stream, a user's
 * screen share, or an external string id. The start and stop of each kind are reported through
 * Callback, whose methods default to no-ops.
 */
package com.welvavia.rtc.api;

public interface PanoAnnotationManager {

    public static interface Callback {
        default void onVideoAnnotationStart(long uid, int streamId) {}
        default void onVideoAnnotationStop(long uid, int streamId) {}
        default void onShareAnnotationStart(long uid) {}
        default void onShareAnnotationStop(long uid) {}
        default void onExternalAnnotationStart(String annotationId) {}
        default void onExternalAnnotationStop(String annotationId) {}
    }

    Constants.QResult setCallback(Callback callback);
    /**
     * A video annotation is identified by both the user id and the stream id, while a share
     * annotation needs only the user id.
     */
    PanoAnnotation getVideoAnnotation(long uid, int streamId);
    PanoAnnotation getShareAnnotation(long uid);
    PanoAnnotation getExternalAnnotation(String appCustomData);
}
