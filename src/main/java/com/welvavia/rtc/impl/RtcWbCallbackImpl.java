package com.welvavia.rtc.impl;

import java.util.List;

/**
 * Whiteboard events delivered to the Java side; user ids here are long, while the video callbacks
 * use int.
 */
public interface RtcWbCallbackImpl {
    void onStatusSynced();
    void onPageNumberChanged(int page, int startPage);
    void onImageStateChanged(String assetDirPath, int count);
    void onViewScaleChanged(float newViewScaleFactor);
    void onRoleTypeChanged(int newRoleType);
    void onContentUpdated();
    void onSnapshotComplete(int wbId, String filePath);
    void onMessage(long userId, byte[] msg);
    void onAddBackgroundImages(int wbId, String url);
    void onAddH5File(int wbId, String url);
    void onDocTranscodeStatus(int wbId, String fileId, int percentage, int status);
    void onCreateDoc(int wbId, String docId);
    void onDeleteDoc(int wbId, String docId);
    void onSwitchDoc(int wbId, String docId);
    void onSaveDoc(int wbId, String docId, String filePath);
    void onDocThumbnailReady(String fileId, List<String> urls);
    void onVisionShareStarted(long userId);
    void onVisionShareStopped(long userId);
    void onUserJoined(long userId, String userName);
    void onUserLeft(long userId);
}
