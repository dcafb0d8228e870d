/*
 * Paired start and stop callbacks for video annotations keyed by publisher and stream, share
 * annotations keyed by publisher, and external annotations keyed by name.
 */
package com.welvavia.rtc.impl;

public interface PanoAnnoMgrCallbackImpl {
    void onVideoAnnotationStart(long publisherId, int streamId);

    void onVideoAnnotationStop(long publisherId, int streamId);

    void onShareAnnotationStart(long publisherId);

    void onShareAnnotationStop(long publisherId);

    void onExternalAnnotationStart(String name);

    void onExternalAnnotationStop(String name);
}
