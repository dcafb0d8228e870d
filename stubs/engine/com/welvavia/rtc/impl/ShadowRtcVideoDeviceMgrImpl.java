// Stand-in for the native media engine (libpanortc), which can't be had here: a Robolectric
// shadow giving only what the Java layer reads back.
package com.welvavia.rtc.impl;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.welvavia.rtc.api.model.RtcDeviceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the camera enumeration of the native media engine (libpanortc), which can't be
 * had here: one device per camera that CameraManager lists, named "Camera N, Facing front|back".
 */
@Implements(RtcVideoDeviceMgrImpl.class)
public class ShadowRtcVideoDeviceMgrImpl {

    @Implementation
    protected RtcDeviceInfo[] getCaptureDeviceList(long nativeHandle) throws CameraAccessException {
        CameraManager manager = (CameraManager) video.pano.rtc.impl.GlobalRef.applicationContext
                .getSystemService(Context.CAMERA_SERVICE);
        String[] ids = manager.getCameraIdList();
        RtcDeviceInfo[] devices = new RtcDeviceInfo[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Integer facing = manager.getCameraCharacteristics(ids[i])
                    .get(CameraCharacteristics.LENS_FACING);
            boolean front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            devices[i] = new RtcDeviceInfo();
            devices[i].deviceId = "Camera " + ids[i] + ", Facing " + (front ? "front" : "back");
            devices[i].deviceName = devices[i].deviceId;
        }
        return devices;
    }
}
