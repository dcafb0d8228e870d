/*
 * Describes one property action by its ActionType, a property name and a raw byte value.
 */
package com.welvavia.rtc.api.model;

import com.welvavia.rtc.api.Constants;

public class RtcPropertyAction {
    public Constants.ActionType actionType;
    public String propName;
    public byte[] propValue;
}
