/*
 * Holds an enable flag with brightness and smoothness values, which start off and at zero.
 */
package com.welvavia.rtc.api.model;

public class VideoBrightnessParams {
    public boolean enable = false;
    public float brightness = 0.0f;
    public float smoothness = 0.0f;
}
