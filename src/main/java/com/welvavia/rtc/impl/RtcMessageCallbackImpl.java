/*
 * Raw callbacks for message service events, with state, reason and status left as ints for the
 * implementer to convert.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.model.RtcPropertyAction;

public interface RtcMessageCallbackImpl {
    void onServiceStateChanged(int newStatus, int reason);
    void onUserMessage(long userId, byte[] message);
    void onSubscribeResult(String topic, int topicStatus);
    void onTopicMessage(String topic, long userId, byte[] message);
    void onPropertyChanged(RtcPropertyAction[] actions);
}
