/*
 * Routes page and media commands, keyed by a string id, to the PanoCoursePageView that hosts the
 * matching whiteboard's view. Each call strips the last "-" segment from the id to get the
 * whiteboard id, looks the whiteboard up through RtcEngine, takes its attached RtcWbView and uses
 * that view's parent when it is a PanoCoursePageView; if any step yields nothing, the call does
 * nothing. A single native handle is kept statically through setNativeHandle and passed to open
 * and openMedia. Two native methods declared at the end carry URL changes and finished snapshots.
 */
package com.welvavia.rtc.impl;

import android.view.ViewParent;

import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcWbView;
import com.welvavia.rtc.api.RtcWhiteboard;

public class PanoCoursePageFactory {

    /**
     * Shared by every page and media call; stays 0 until setNativeHandle is called.
     */
    private static long sNativeHandle = 0;

    private static RtcWbView getRtcWbViewById(String pageId) {
        String realWhiteboardId;
        // lastIndexOf removes only the final segment: "wb-1-page3" resolves to whiteboard "wb-1",
        // while an id with no "-" such as "wb" is used as it is.
        int idx = pageId.lastIndexOf("-");
        if (idx == -1) {
            realWhiteboardId = pageId;
        } else {
            realWhiteboardId = pageId.substring(0, idx);
        }
        // Returns null when the engine knows no such whiteboard or the whiteboard has no attached
        // view.
        RtcWhiteboard rtcWhiteboard = RtcEngine.getInstance().getWhiteboardById(realWhiteboardId);
        return rtcWhiteboard != null ? rtcWhiteboard.getAttachedRtcWbView() : null;
    }

    /**
     * Returns null when the whiteboard is unknown, has no attached view, or that view's parent is
     * not a PanoCoursePageView.
     */
    private static PanoCoursePageView getPanoCoursePageViewById(String pageId) {
        RtcWbView rtcWbView = getRtcWbViewById(pageId);
        if (rtcWbView == null) {
            return null;
        }
        ViewParent parent = rtcWbView.getParent();
        // instanceof is false for a null parent, so a view that is not attached to any parent also
        // yields null.
        return parent instanceof PanoCoursePageView ? (PanoCoursePageView) parent : null;
    }

    /**
     * Must run before open or openMedia, which pass this stored handle to the page view.
     */
    public static void setNativeHandle(long nativeHandle) {
        sNativeHandle = nativeHandle;
    }

    public static void setOpaque(String whiteboardId, boolean isOpaque){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(whiteboardId);
        if (panoCoursePageView != null) {
            panoCoursePageView.setOpaque(isOpaque);
        }
    }

    /**
     * Reads transparency from the RtcWbView itself, so it works even when the view's parent is not
     * a PanoCoursePageView; it returns false when no view is found.
     */
    public static boolean getOpaque(String whiteboardId){
        RtcWbView wbView = getRtcWbViewById(whiteboardId);
        if (wbView == null) {
            return false;
        }
        return !wbView.isTransparent();
    }


    public static void open(String pageId, String url, long nativeHandle){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            // The handle given to the page view is the stored sNativeHandle.
            panoCoursePageView.open(pageId, sNativeHandle, url);
        }
    }

    public static void show(String pageId){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            panoCoursePageView.show(pageId);
        }
    }

    public static void hide(String pageId){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            panoCoursePageView.hide(pageId);
        }
    }

    public static void close(String pageId){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            panoCoursePageView.close(pageId);
        }
    }

    public static void resize(String pageId, int width, int height){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            // Unlike the other commands, the page view receives only the new size, not the page
            // id.
            panoCoursePageView.resize(width, height);
        }
    }

    public static void evaluateJavaScript(String pageId, String javascript){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            panoCoursePageView.evaluateJavaScript(pageId, javascript);
        }
    }

    public static void scaleAtPoint(String pageId, float scale, float x, float y){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            panoCoursePageView.scaleAtPoint(pageId, scale, x, y);
        }
    }

    public static void move(String pageId, float dx, float dy){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            panoCoursePageView.move(pageId, dx, dy);
        }
    }

    public static void snapshot(String pageId, String filePath, boolean viewArea, int contentW, int contentH){
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(pageId);
        if (panoCoursePageView != null) {
            // The output path, view-area flag and content size are passed through unchanged.
            panoCoursePageView.snapShot(pageId, filePath, viewArea, contentW, contentH);
        }
    }

    public static void openMedia(String shapeId, String filePath, long nativeHandle) {
        // Shape ids are resolved like page ids, so the part before the last "-" must be a known
        // whiteboard id.
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(shapeId);
        if (panoCoursePageView != null) {
            // As in open, the stored sNativeHandle is what reaches the page view.
            panoCoursePageView.openMedia(shapeId, sNativeHandle, filePath);
        }
    }

    public static void showMedia(String shapeId) {
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(shapeId);
        if (panoCoursePageView != null) {
            panoCoursePageView.showMedia(shapeId);
        }
    }

    public static void hideMedia(String shapeId) {
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(shapeId);
        if (panoCoursePageView != null) {
            panoCoursePageView.hideMedia(shapeId);
        }
    }
    public static void closeMedia(String shapeId) {
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(shapeId);
        if (panoCoursePageView != null) {
            panoCoursePageView.closeMedia(shapeId);
        }
    }
    public static void stopMedia(String shapeId) {
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(shapeId);
        if (panoCoursePageView != null) {
            panoCoursePageView.stopMedia(shapeId);
        }
    }


    public static void updateRgn(String shapeId, float l, float t, float r, float b) {
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(shapeId);
        if (panoCoursePageView != null) {
            // The region edges are forwarded unchanged to updateMediaRgn.
            panoCoursePageView.updateMediaRgn(shapeId, l, t, r, b);
        }
    }

    public static void updatePlayerStatus(String shapeId, boolean playing, float position, boolean repeat) {
        PanoCoursePageView panoCoursePageView = getPanoCoursePageViewById(shapeId);
        if (panoCoursePageView != null) {
            panoCoursePageView.updateMediaStatus(shapeId, playing, position, repeat);
        }
    }

    /**
     * Implemented in native code; each takes a handle together with the URL or file name and the
     * whiteboard id it concerns.
     */
    public static native void onUrlChange(long nativeHandle, String url, String wbId);
    public static native void onSnapshotComplete(long nativeHandle, String wbId, String filename);
}
