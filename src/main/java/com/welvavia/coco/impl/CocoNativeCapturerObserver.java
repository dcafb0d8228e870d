/*
 * Bridges a Java capturer to a native video source identified by a long handle. Capture start,
 * stop and each frame are forwarded through static native methods. A static map shared by every
 * instance, guarded by one lock, lets callers bind one frame filter per device name through
 * setFilter. Each observer asks native code for its device name once, at construction. For each
 * frame it looks up that device's filter, runs it, and then hands the buffer, size, rotation and
 * timestamp to native code.
 */
package com.welvavia.coco.impl;

import com.welvavia.coco.api.IVideoFrameFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import video.pano.CapturerObserver;
import video.pano.VideoFrame;

public class CocoNativeCapturerObserver implements CapturerObserver {
    private final long nativeSource;
    /**
     * Device name to filter. setFilter leaves any one filter instance bound to at most one device
     * key.
     */
    private static final Map<String, IVideoFrameFilter> videoFrameFilterMap = new HashMap<>();
    private static final Object filterMapLock = new Object();
    private final String deviceName;

    public static void setFilter(IVideoFrameFilter filter, String deviceId) {
        synchronized (filterMapLock) {
            // Removing through the values view deletes the backing map entries, so this loop
            // unbinds the filter from every device before it is rebound.
            Collection<IVideoFrameFilter> filters = videoFrameFilterMap.values();
            while (filters.contains(filter)) {
                filters.remove(filter);
            }
            // A null deviceId only unbinds the filter, and a null filter with a device id clears
            // that device. For example, setFilter(f, "a") followed by setFilter(f, "b") leaves f
            // bound only to "b".
            if (deviceId != null) {
                videoFrameFilterMap.remove(deviceId);
                if (filter != null) {
                    videoFrameFilterMap.put(deviceId, filter);
                }
            }
        }
    }

    public CocoNativeCapturerObserver(long nativeSource) {
        this.nativeSource = nativeSource;
        // Read once, here, and used as the filter-map key for every captured frame.
        deviceName = nativeGetDeviceName(nativeSource);
    }

    @Override
    public void onCapturerStarted(boolean success) {
        nativeCapturerStarted(nativeSource, success);
    }

    @Override
    public void onCapturerStopped() {
        nativeCapturerStopped(nativeSource);
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        IVideoFrameFilter filter = null;
        // Only the lookup holds the lock, so a slow filter running below does not block setFilter
        // calls on other threads.
        synchronized (filterMapLock) {
            filter = videoFrameFilterMap.get(deviceName);
        }
        if (filter != null) {
            // The boolean result is discarded, so the frame is forwarded whatever the filter
            // returns; a filter cannot drop a frame.
            filter.onVideoFrameFilter(frame);
        }
        // Width and height are read from the buffer, and the buffer object itself is passed to
        // native code together with the rotation and timestamp.
        nativeOnFrameCaptured(nativeSource, frame.getBuffer().getWidth(),
                frame.getBuffer().getHeight(),
                frame.getRotation(), frame.getTimestampNs(),
                frame.getBuffer());
    }

    private static native void nativeCapturerStarted(
            long nativeSource, boolean success);
    private static native void nativeCapturerStopped(long nativeSource);

    private static native void nativeOnFrameCaptured(long nativeSource, int width,
                                                     int height, int rotation,
                                                     long timeStampNs,
                                                     VideoFrame.Buffer buffer);
    private static native String nativeGetDeviceName(long nativeSource);
}
