/*
 * Declares listener methods for whiteboard sync, page, view, role, document and user-presence
 * events. Document operations report an int result with the file id they concern, and transcoding
 * also reports progress against the total page count.
 */
package com.welvavia.rtc.impl;

import java.util.List;

/**
 * Whiteboard events delivered to the Java side.
 */
public interface RtcWbCallbackImpl {
    void onStatusSynced();
    void onPageNumberChanged(int curPage, int totalPages);
    void onImageStateChanged(String url, int state);
    void onViewScaleChanged(float newViewScaleFactor);
    void onRoleTypeChanged(int newRoleType);
    void onContentUpdated();
    void onSnapshotComplete(int result, String filename);
    /**
     * The message bytes are handed over as an opaque array, along with the sending user's id.
     */
    void onMessage(long userId, byte[] msg);
    void onAddBackgroundImages(int result, String fileId);
    void onAddH5File(int result, String fileId);
    void onDocTranscodeStatus(int result, String fileId, int progress, int totalPages);
    void onCreateDoc(int result, String fileId);
    void onDeleteDoc(int result, String fileId);
    void onSwitchDoc(int result, String fileId);
    void onSaveDoc(int result, String fileId, String outputDir);
    void onDocThumbnailReady(String fileId, List<String> urls);
    void onVisionShareStarted(long userId);
    void onVisionShareStopped(long userId);
    void onUserJoined(long userId, String userName);
    void onUserLeft(long userId);
}
