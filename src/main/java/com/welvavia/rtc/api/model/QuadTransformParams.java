/*
 * Carries quad transform settings: enable and bReset flags, a QuadIndex starting at TopLeft, x/y
 * deltas and bMirror.
 */
package com.welvavia.rtc.api.model;

import com.welvavia.rtc.api.Constants;

public class QuadTransformParams {
    public boolean enable = false;
    public boolean bReset = false;
    public Constants.QuadIndex index = Constants.QuadIndex.TopLeft;
    public float xDeltaAxis = 0.0f;
    public float yDeltaAxis = 0.0f;
    public boolean bMirror = false;
}
