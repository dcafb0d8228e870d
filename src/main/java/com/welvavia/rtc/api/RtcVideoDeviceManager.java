/*
 * Lists capture devices, sets one device's orientation in degrees, and sets a mirror-correction
 * flag that takes no device id.
 */
package com.welvavia.rtc.api;

import com.welvavia.rtc.api.model.RtcDeviceInfo;

public interface RtcVideoDeviceManager {

  RtcDeviceInfo[] getCaptureDeviceList();

  Constants.QResult setDeviceOrientation(String deviceId, Integer degree);

  Constants.QResult setMirrorCorrection(boolean mirrorCorrection);
}
