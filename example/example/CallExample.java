package example;

import android.app.Activity;
import android.widget.LinearLayout;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcChannelConfig;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineCallback;
import com.welvavia.rtc.api.RtcEngineConfig;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.impl.RtcEngineCallbackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * A one-to-one call as an app makes it: create the engine, render the local camera, join, start
 * audio and video, show a remote user's video when that user joins, then leave and destroy.
 * Runs under Robolectric with the engine stand-in:
 * mvn -B -q test -Dtest=CallExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    private RtcEngine mEngine;
    private RtcView mRemoteView;

    @Test
    public void call() throws Exception {
        // Views need a real activity as their context, so a Robolectric activity is built and
        // taken through its lifecycle first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        RtcView localView = new RtcView(activity);
        mRemoteView = new RtcView(activity);
        layout.addView(localView);
        layout.addView(mRemoteView);
        activity.setContentView(layout);

        RtcEngineConfig config = new RtcEngineConfig();
        config.context = activity;
        config.appId = "example-app";
        config.callback = printingCallback();
        // The callback is handed over in the config, so it is in place before any engine event can
        // be sent.
        mEngine = RtcEngine.create(config);
        System.out.println("engine " + mEngine.getSdkVersion());

        localView.init(null);
        mEngine.setLocalVideoRender(localView);
        RtcChannelConfig channelConfig = new RtcChannelConfig();
        channelConfig.userName = "alice";
        System.out.println("join: " + mEngine.joinChannel("room-1", "token", 1000, channelConfig));
        // Robolectric does not run tasks posted to the main looper until it is idled, so this
        // delivers whatever the join queued before media starts.
        ShadowLooper.idleMainLooper();
        System.out.println("startAudio: " + mEngine.startAudio());
        System.out.println("startVideo: "
                + mEngine.startVideo(Constants.VideoProfileType.Standard, true));

        // What the media engine sends when another user enters the channel.
        ((RtcEngineCallbackImpl) mEngine).onUserJoinIndication(2000, "bob");

        System.out.println("leave: " + mEngine.leaveChannel());
        // destroy is static, and leave comes first so the channel is closed while the engine still
        // exists.
        RtcEngine.destroy();
    }

    /** An app's callback that prints every event and subscribes a remote user's video. */
    private RtcEngineCallback printingCallback() {
        // A dynamic proxy implements every callback method with one handler, so the example need
        // not list them.
        return (RtcEngineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RtcEngineCallback.class}, (proxy, method, args) -> {
                    System.out.println("callback " + method.getName()
                            + (args == null ? "" : Arrays.toString(args)));
                    if (method.getName().equals("onUserJoinIndication")) {
                        // The uid arrives boxed as a Long because the parameter is a long, as in
                        // onUserJoinIndication(2000, "bob").
                        long uid = (Long) args[0];
                        mRemoteView.init(null);
                        // This calls back into the engine from inside a callback, so mEngine and
                        // mRemoteView must be set before any join indication arrives.
                        mEngine.setRemoteVideoRender(uid, mRemoteView);
                        System.out.println("subscribeVideo: "
                                + mEngine.subscribeVideo(uid, Constants.VideoProfileType.Standard));
                    }
                    // Returning null suits only void methods; a callback method returning a
                    // primitive would throw on unboxing.
                    return null;
                });
    }
}
