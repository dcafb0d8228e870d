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
        String[] names = cameraNames();
        RtcDeviceInfo[] devices = new RtcDeviceInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            devices[i] = new RtcDeviceInfo();
            devices[i].deviceId = names[i];
            devices[i].deviceName = devices[i].deviceId;
        }
        return devices;
    }

    /** The first camera of the given facing, or null when there is none. */
    static String firstCamera(boolean front) throws CameraAccessException {
        for (String name : cameraNames()) {
            if (name.endsWith(front ? "front" : "back")) {
                return name;
            }
        }
        return null;
    }

    private static String[] cameraNames() throws CameraAccessException {
        CameraManager manager = (CameraManager) video.pano.rtc.impl.GlobalRef.applicationContext
                .getSystemService(Context.CAMERA_SERVICE);
        String[] ids = manager.getCameraIdList();
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Integer facing = manager.getCameraCharacteristics(ids[i])
                    .get(CameraCharacteristics.LENS_FACING);
            boolean front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            names[i] = "Camera " + ids[i] + ", Facing " + (front ? "front" : "back");
        }
        return names;
    }
}
