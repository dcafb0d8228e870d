/*
 * Pairs a device name with a device id, and both start null.
 */
package com.welvavia.rtc.api.model;

public class RtcDeviceInfo {
    public String deviceName;
    public String deviceId;
}
