package com.welvavia.rtc.impl;

import android.app.Activity;

import com.welvavia.rtc.api.RtcChannelConfig;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineCallback;
import com.welvavia.rtc.api.RtcEngineConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the engine as an app does, on an Activity, with an app callback that records every
 * event as "name[args]".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    protected Activity activity;
    protected RtcEngineImpl engine;
    protected final List<String> events = new ArrayList<>();

    @Before
    public void createEngine() throws Exception {
        // Robolectric runs @Resetter only for shadows its annotation processor saw, so the
        // stand-in's state is cleared here.
        ShadowRtcEngineImpl.reset();
        ShadowRtcWhiteboardImpl.reset();
        ShadowRtcWbDrawer.reset();
        ShadowRtcVideoStreamMgrImpl.reset();
        // setup() drives the activity through create, start and resume before it serves as the
        // engine's context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The cast gives access to impl-only members such as getNativeHandle and the native-facing
        // callbacks.
        engine = (RtcEngineImpl) RtcEngine.create(config());
    }

    @After
    public void destroyEngine() {
        RtcEngine.destroy();
    }

    protected RtcEngineConfig config() {
        RtcEngineConfig config = new RtcEngineConfig();
        config.context = activity;
        config.appId = "app";
        config.callback = (RtcEngineCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RtcEngineCallback.class},
                (proxy, method, args) -> {
                    // Args are null for no-argument methods, giving just the name. Otherwise, for
                    // example, "onUserJoinIndication[7, bob]".
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // null is returned for void callbacks. A callback with a primitive result
                    // would fail unboxing it.
                    return null;
                });
        return config;
    }

    /** Joins a channel and lets the engine's confirmation arrive. */
    protected void join() {
        engine.joinChannel("room", "token", 1, new RtcChannelConfig());
        // The join confirmation arrives through the main looper.
        ShadowLooper.idleMainLooper();
    }

    protected String lastEvent() {
        // null when nothing has been recorded.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }
}
