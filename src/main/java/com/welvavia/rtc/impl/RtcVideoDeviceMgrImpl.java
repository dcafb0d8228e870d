/*
 * Exposes the video capture devices and camera orientation settings. The device list comes from a
 * native call on the handle given at construction. Orientation and mirror settings go to static
 * setters on CustomizedOrientation. A string device id is turned into a numeric camera id before
 * the orientation call, and an id that cannot be mapped yields InvalidArgs.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcVideoDeviceManager;
import com.welvavia.rtc.api.model.RtcDeviceInfo;

import video.pano.CustomizedOrientation;

public class RtcVideoDeviceMgrImpl implements RtcVideoDeviceManager {
    private static final String TAG = "[pano]";

    private final long mNativeHandle;

    RtcVideoDeviceMgrImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public RtcDeviceInfo[] getCaptureDeviceList() {
        return getCaptureDeviceList(mNativeHandle);
    }

    @Override
    public Constants.QResult setDeviceOrientation(String deviceId, Integer orientation) {
        // Rejects the id at two stages: when the id from RtcVideoStreamMgrImpl fails its check,
        // and when a checked id is not a decimal int; an id such as "1" goes on to camera 1.
        String cameraId = RtcVideoStreamMgrImpl.getCameraId(deviceId);
        if (!RtcVideoStreamMgrImpl.verifyCameraId(cameraId)) return Constants.QResult.InvalidArgs;
        int camId = -1;
        try {
            camId = Integer.parseInt(cameraId);
        } catch (NumberFormatException e) {
            return Constants.QResult.InvalidArgs;
        }
        return setDeviceOrientation(camId, orientation);
    }

    /**
     * Returns OK without checking either argument, and passes a null orientation on unchanged.
     */
    public Constants.QResult setDeviceOrientation(int cameraId, Integer orientation) {
        CustomizedOrientation.setDeviceOrientation(cameraId, orientation);
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult setMirrorCorrection(boolean correction) {
        CustomizedOrientation.setMirrorCorrection(correction);
        return Constants.QResult.OK;
    }

    private native RtcDeviceInfo[] getCaptureDeviceList(long nativeHandle);
}
