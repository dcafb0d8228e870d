/*
 * Tests that JSON stats reports from the engine reach the app as typed stats, and that audio
 * levels reach the app's indication. report() wraps a metrics kind and a set of keys into the JSON
 * text passed to Native.statsObserver. observe() installs a dynamic proxy as the app's
 * RtcMediaStatsObserver, which logs the called method and the public fields of its argument,
 * sorted by name.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvavia.rtc.api.RtcAudioIndication;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcMediaStatsObserver;
import com.welvavia.rtc.api.model.RtcAudioLevel;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Statistics and audio levels. */
public class StatsTest extends EngineRecordingBase {
    // Every key any report reads; each kind takes its own.
    private static final String KEYS = "\"streamId\":0,\"userId\":\"2\",\"bytes\":3,\"br\":4,"
            + "\"losscnt\":5,\"loss\":0.5,\"rtt\":6,\"pli\":7,\"w\":8,\"h\":9,\"fps\":10,"
            + "\"codec\":2,\"level\":11,\"active\":true,\"stutter\":12,\"bw\":13,\"encbr\":14,"
            + "\"txbr\":15,\"rtxbr\":16,\"cpu\":17,\"mem\":18,\"phys\":19,\"wset\":20}";

    /**
     * One string per delivered report, as "method name=value ..." in field-name order.
     */
    private final List<String> reports = new ArrayList<>();

    /** Observes the stats as an app does, each report as "method field=value ...". */
    private void observe() {
        // Every observer method is taken to carry the stats object as its first argument.
        engine.setMediaStatsObserver((RtcMediaStatsObserver) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RtcMediaStatsObserver.class},
                (proxy, method, args) -> reports.add(method.getName() + " " + fields(args[0]))));
    }

    private static String fields(Object stats) {
        // Robolectric's instrumentation adds a "__robo_data__" field, left out here.
        return Arrays.stream(stats.getClass().getFields())
                .filter(f -> !f.getName().startsWith("__"))
                .sorted(Comparator.comparing(Field::getName)).map(f -> {
                    try {
                        return f.getName() + "=" + f.get(stats);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }).collect(Collectors.joining(" "));
    }

    private static void report(String metrics, String keys) {
        // For example report("sys", "\"cpu\":1}") sends {"metrics":"sys","cpu":1}; the keys text
        // must close the object itself.
        Native.statsObserver.onJsonStatsReport("{\"metrics\":\"" + metrics + "\"," + keys);
    }

    @Test
    public void reportsReachTheAppTyped() {
        observe();
        String send = "bitrate=4 bytesSent=3 codecType=AV1X framerate=10 height=9 lossRatio=0.5"
                + " packetsLost=5 plisReceived=7 rtt=6 streamId=0 width=8";
        String recv = "bitrate=4 bytesReceived=3 codecType=AV1X framerate=10 height=9"
                + " lossRatio=0.5 packetsLost=5 plisSent=7 streamId=0 userId=2 width=8";
        // The full KEYS set goes out under each metrics kind, and each kind picks out its own
        // fields: "pli" becomes plisReceived when sending and plisSent when receiving, and codec 2
        // reads as AV1X for video and G722 for audio.
        String[][] cases = {
                {"vtx", "onVideoSendStats " + send},
                {"stx", "onScreenSendStats " + send},
                {"vrx", "onVideoRecvStats " + recv},
                {"srx", "onScreenRecvStats " + recv},
                {"atx", "onAudioSendStats bitrate=4 bytesSent=3 codecType=G722"
                        + " inputActiveFlag=true inputLevel=11 lossRatio=0.5 packetsLost=5 rtt=6"},
                {"arx", "onAudioRecvStats bitrate=4 bytesReceived=3 codecType=G722 lossRatio=0.5"
                        + " outputLevel=11 packetsLost=5 stutterScore=12 userId=2"},
                {"vbwe", "onVideoBweStats bandwidth=13 encodeBitrate=14 retransmitBitrate=16"
                        + " transmitBitrate=15"},
                {"sys", "onSystemStats memoryUsage=18 totalCpuUsage=17 totalPhysMemory=19"
                        + " workingSetSize=20"},
        };
        for (String[] c : cases) {
            // Cleared per case, so each case must produce exactly one report.
            reports.clear();
            report(c[0], KEYS);
            assertEquals(Arrays.asList(c[1]), reports);
        }
        // Destroying the engine unregisters the stats observer from Native.
        RtcEngine.destroy();
        assertNull(Native.statsObserver);
    }

    @Test
    public void badReportsAreDropped() {
        // Sent with no observer set; it must be dropped without any error.
        report("sys", KEYS);  // before anyone observes
        observe();
        // Truncated JSON, a report with no metrics kind, a sys report missing most of its keys,
        // and an unknown kind: none of them may reach the observer.
        Native.statsObserver.onJsonStatsReport("{\"metrics\":");
        Native.statsObserver.onJsonStatsReport("{" + KEYS);
        report("sys", "\"cpu\":1}");
        report("other", KEYS);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void audioLevelsReachTheApp() {
        List<RtcAudioLevel> levels = new ArrayList<>();
        // Each level the engine reports is appended, so the list shows how many deliveries there
        // were.
        engine.setAudioIndication(levels::add);
        RtcAudioLevel level = new RtcAudioLevel();
        level.userId = 7;
        level.level = 30;
        Native.indication.onUserAudioLevel(level);
        assertEquals(Arrays.asList(level), levels);

        engine.setAudioIndication(null);
        // Clearing the app's indication also clears it on the native side.
        assertNull(Native.indication);
    }
}
