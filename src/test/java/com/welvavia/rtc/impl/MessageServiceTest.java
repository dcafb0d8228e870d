/*
 * Tests the message service against ShadowMessages, which replaces the native methods of
 * RtcMessageServiceImpl: each outgoing call is logged as a string and answered with sResult.
 * Events come back by calling the RtcMessageCallbackImpl the service registered, as the engine
 * would, and the app callback installed by service() logs each one into received. The shadow's
 * state is static, so it is reset before every test.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcMessageService;
import com.welvavia.rtc.api.model.RtcPropertyAction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's message service, its calls and the events the engine sends back. */
@Config(shadows = MessageServiceTest.ShadowMessages.class)
public class MessageServiceTest extends EngineTestBase {

    /** Records the message calls the native engine receives and keeps its callback target. */
    @Implements(RtcMessageServiceImpl.class)
    public static class ShadowMessages {
        /**
         * Outgoing calls in order, each as its kind followed by its arguments, with payloads shown
         * as text.
         */
        static final List<String> sCalls = new ArrayList<>();
        /**
         * The callback last registered with the engine; null once the app clears its callback.
         */
        static RtcMessageCallbackImpl sCallback;
        /**
         * Returned by every shadowed call; 0 is the value the tests expect to come back as OK.
         */
        static int sResult;

        @Resetter
        public static void reset() {
            sCalls.clear();
            sCallback = null;
            sResult = 0;
        }

        /**
         * The call is logged before the result is returned, so a failing call still shows up in
         * sCalls.
         */
        private static int call(String what) {
            sCalls.add(what);
            return sResult;
        }

        @Implementation
        protected int setCallback(long h, RtcMessageCallbackImpl callback) {
            // Registration skips call(), so it never appears in sCalls and the asserted list
            // starts with the property call.
            sCallback = callback;
            return sResult;
        }

        /**
         * Payloads are decoded with the platform default charset; the tests only send ASCII text.
         */
        @Implementation protected int setProperty(long h, String name, byte[] value) { return call("property " + name + " " + new String(value)); }
        @Implementation protected int sendMessage(long h, long userId, byte[] m) { return call("send " + userId + " " + new String(m)); }
        @Implementation protected int broadcastMessage(long h, byte[] m, boolean toServer) { return call("broadcast " + new String(m) + " " + toServer); }
        @Implementation protected int publish(long h, String topic, byte[] m) { return call("publish " + topic + " " + new String(m)); }
        @Implementation protected int subscribe(long h, String topic) { return call("subscribe " + topic); }
        @Implementation protected int unsubscribe(long h, String topic) { return call("unsubscribe " + topic); }
    }

    /**
     * The app-side events in arrival order, as the callback below formats them.
     */
    private final List<String> received = new ArrayList<>();

    /** Robolectric calls @Resetter only for processed shadows, so each test resets here. */
    @Before
    public void resetShadows() {
        // Also sets sResult back to 0, so a failure result from one test cannot make the next
        // test's calls fail.
        ShadowMessages.reset();
    }

    private RtcMessageService service() {
        RtcMessageService service = engine.getMessageService();
        // Setting an app callback makes the service register with the engine, which is how
        // sCallback gets filled for the tests.
        service.setCallback(new RtcMessageService.Callback() {
            @Override
            public void onServiceStateChanged(Constants.MessageServiceState state, QResult reason) {
                received.add("state " + state + " " + reason);
            }

            @Override
            public void onUserMessage(long user, byte[] message) {
                received.add("user " + user + " " + new String(message));
            }

            @Override
            public void onSubscribeResult(String topic, QResult result) {
                received.add("subscribed " + topic + " " + result);
            }

            @Override
            public void onTopicMessage(String topic, long user, byte[] message) {
                received.add("topic " + topic + " " + user + " " + new String(message));
            }

            @Override
            public void onPropertyChanged(RtcPropertyAction[] actions) {
                // Only the first action is logged; the tests send a single action.
                received.add("property " + actions[0].actionType + " " + actions[0].propName);
            }
        });
        return service;
    }

    @Test
    public void messagesGoToTheEngineAndItsEventsReachTheApp() {
        RtcMessageService service = service();
        assertEquals(QResult.OK, service.setProperty("mood", "happy".getBytes()));
        assertEquals(QResult.OK, service.sendMessage(5, "hi".getBytes()));
        assertEquals(QResult.OK, service.broadcastMessage("all".getBytes(), true));
        assertEquals(QResult.OK, service.publish("news", "flash".getBytes()));
        assertEquals(QResult.OK, service.subscribe("news"));
        assertEquals(QResult.OK, service.unsubscribe("news"));
        assertEquals(Arrays.asList("property mood happy", "send 5 hi", "broadcast all true",
                "publish news flash", "subscribe news", "unsubscribe news"), ShadowMessages.sCalls);

        RtcMessageCallbackImpl fromEngine = ShadowMessages.sCallback;
        // Raw engine integers: the assertion below shows state 1 arriving as Available, reason 0
        // as OK and result -8 as NotFound.
        fromEngine.onServiceStateChanged(1, 0);
        fromEngine.onUserMessage(5, "hello".getBytes());
        fromEngine.onSubscribeResult("news", -8);
        fromEngine.onTopicMessage("news", 6, "extra".getBytes());
        RtcPropertyAction action = new RtcPropertyAction();
        action.actionType = Constants.ActionType.Update;
        action.propName = "mood";
        // The actions array is passed through, so actionType and propName reach the app unchanged.
        fromEngine.onPropertyChanged(new RtcPropertyAction[]{action});
        assertEquals(Arrays.asList("state Available OK", "user 5 hello", "subscribed news NotFound",
                "topic news 6 extra", "property Update mood"), received);
    }

    @Test
    public void engineFailureReachesTheAppAsItsQResult() {
        RtcMessageService service = service();
        // The assertion shows the engine value -13 reaching the app as NoPrivilege.
        ShadowMessages.sResult = -13;
        assertEquals(QResult.NoPrivilege, service.publish("news", new byte[1]));
    }

    @Test
    public void clearingTheCallbackUnregistersItFromTheEngine() {
        // The service object is itself the callback the engine calls, so events can be fired at it
        // directly.
        RtcMessageCallbackImpl fromEngine = (RtcMessageCallbackImpl) engine.getMessageService();
        service().setCallback(null);
        assertNull(ShadowMessages.sCallback);
        // These events come after the callback is cleared and must reach nobody, leaving received
        // empty.
        fromEngine.onServiceStateChanged(0, -301);
        fromEngine.onUserMessage(5, new byte[1]);
        assertEquals(0, received.size());
    }
}
