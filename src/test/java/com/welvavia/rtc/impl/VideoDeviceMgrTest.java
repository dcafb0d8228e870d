/*
 * Tests the video device manager against the static orientation and mirror state held by
 * CustomizedOrientation, using the two cameras LocalVideoTest.addCameras installs. An orientation
 * set through the manager is stored under the camera number found in the device id. The mirror
 * flag is a single global switch. Because that state is static, the @After method resets camera
 * 1's orientation and the mirror flag so they don't leak into later tests.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcVideoDeviceManager;
import com.welvavia.rtc.api.model.RtcDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import video.pano.CustomizedOrientation;

/** The device's cameras, and orientation and mirror corrections for the capturer. */
public class VideoDeviceMgrTest extends EngineTestBase {
    private RtcVideoDeviceManager mgr;

    @Before
    public void setUp() {
        // Installs the two cameras the assertions count on, with the front camera at index 1.
        LocalVideoTest.addCameras();
        mgr = engine.getVideoDeviceManager();
    }

    @After
    public void clearCorrections() {
        // Only camera 1 is reset here, because it is the only camera the tests set an orientation
        // on.
        CustomizedOrientation.setDeviceOrientation(1, null);
        CustomizedOrientation.setMirrorCorrection(false);
    }

    @Test
    public void camerasAndTheirCorrections() {
        RtcDeviceInfo[] devices = mgr.getCaptureDeviceList();
        assertEquals(2, devices.length);
        assertEquals("Camera 1, Facing front", devices[1].deviceId);

        // The id names camera 1, so only entry 1 gets 90; entry 0 stays null, as the next
        // assertion checks.
        assertEquals(QResult.OK, mgr.setDeviceOrientation(devices[1].deviceId, 90));
        assertEquals(Integer.valueOf(90), CustomizedOrientation.getDeviceOrientation(1));
        assertNull(CustomizedOrientation.getDeviceOrientation(0));
        // A null orientation clears the entry instead of storing a value.
        mgr.setDeviceOrientation(devices[1].deviceId, null);
        assertNull(CustomizedOrientation.getDeviceOrientation(1));

        assertEquals(QResult.OK, mgr.setMirrorCorrection(true));
        assertTrue(CustomizedOrientation.isMirrorCorrection());
        mgr.setMirrorCorrection(false);
        assertFalse(CustomizedOrientation.isMirrorCorrection());
    }

    /** Only a camera the device has, named by a number, takes an orientation. */
    @Test
    public void orientationOfAnUnknownCameraIsRefused() {
        // Camera 5 is not one of the two cameras the device has, so the call is refused and
        // nothing is stored under 5.
        assertEquals(QResult.InvalidArgs, mgr.setDeviceOrientation("Camera 5, Facing front", 90));
        assertNull(CustomizedOrientation.getDeviceOrientation(5));
    }
}
