/*
 * Bridges RtcMessageService to native methods keyed by a handle, and relays native callbacks back
 * to one user Callback. Each request passes mNativeHandle to its native counterpart and wraps the
 * returned int with Constants.QResult.valueOf. Events arrive on this object's
 * RtcMessageCallbackImpl methods and are forwarded, with int codes converted, only while a
 * callback is set.
 */
package com.welvavia.rtc.impl;

import com.welvavia.coco.base.annotation.CalledByNative;
import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcMessageService;
import com.welvavia.rtc.api.model.RtcPropertyAction;

public class RtcMessageServiceImpl implements RtcMessageService, RtcMessageCallbackImpl {
    /**
     * Can be replaced through setNativeHandle; each call reads it at call time, so later calls use
     * the new handle.
     */
    private long mNativeHandle;
    private Callback mCallback;

    RtcMessageServiceImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    void setNativeHandle(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public Constants.QResult setCallback(Callback callback) {
        // The Java callback is stored before registration and kept even if the native call returns
        // an error code; native code is given this object, or null when callback is null, so
        // events always pass through the forwarding methods below.
        mCallback = callback;
        int ret = setCallback(mNativeHandle, callback != null ? this : null);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setProperty(String name, byte[] value) {
        return Constants.QResult.valueOf(setProperty(mNativeHandle, name, value));
    }

    @Override
    public Constants.QResult sendMessage(long userId, byte[] message) {
        return Constants.QResult.valueOf(sendMessage(mNativeHandle, userId, message));
    }

    @Override
    public Constants.QResult broadcastMessage(byte[] message, boolean sendToServer) {
        return Constants.QResult.valueOf(broadcastMessage(mNativeHandle, message, sendToServer));
    }

    @Override
    public Constants.QResult publish(String topic, byte[] message) {
        return Constants.QResult.valueOf(publish(mNativeHandle, topic, message));
    }

    @Override
    public Constants.QResult subscribe(String topic) {
        return Constants.QResult.valueOf(subscribe(mNativeHandle, topic));
    }

    @Override
    public Constants.QResult unsubscribe(String topic) {
        return Constants.QResult.valueOf(unsubscribe(mNativeHandle, topic));
    }

    @CalledByNative
    @Override
    public void onServiceStateChanged(int newStatus, int reason) {
        // newStatus is used as an index into MessageServiceState.values(), so it must lie between
        // 0 and the constant count minus one or ArrayIndexOutOfBoundsException is thrown; e.g. 1
        // selects the second state.
        if (mCallback != null) {
            mCallback.onServiceStateChanged(Constants.MessageServiceState.values()[newStatus],
                    Constants.QResult.valueOf(reason));
        }
    }

    @CalledByNative
    @Override
    public void onUserMessage(long userId, byte[] message) {
        if (mCallback != null) {
            mCallback.onUserMessage(userId, message);
        }
    }

    @Override
    public void onSubscribeResult(String topic, int topicStatus) {
        if (mCallback != null) {
            // The topic status int goes through QResult.valueOf like the codes returned by
            // requests.
            mCallback.onSubscribeResult(topic, Constants.QResult.valueOf(topicStatus));
        }
    }

    @Override
    public void onTopicMessage(String topic, long userId, byte[] message) {
        if (mCallback != null) {
            mCallback.onTopicMessage(topic, userId, message);
        }
    }

    @Override
    public void onPropertyChanged(RtcPropertyAction[] actions) {
        if (mCallback != null) {
            mCallback.onPropertyChanged(actions);
        }
    }

    private native int setCallback(long nativeHandle, RtcMessageCallbackImpl callback);
    private native int setProperty(long nativeHandle, String name, byte[] value);
    private native int sendMessage(long nativeHandle, long userId, byte[] message);
    private native int broadcastMessage(long nativeHandle, byte[] message, boolean sendToServer);
    private native int publish(long nativeHandle, String topic, byte[] message);
    private native int subscribe(long nativeHandle, String topic);
    private native int unsubscribe(long nativeHandle, String topic);
}
