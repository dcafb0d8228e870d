/*
 * Runs HttpRequest GET and POST calls against a JDK HttpServer on the loopback address, recording
 * what the server received and what the callback was given. Requests finish on other threads and
 * results are posted to the main looper, so awaitResults polls while idling that looper. Cases
 * cover success, an HTTP error status and a port with nothing listening.
 */
package video.pano.rtc.base.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** HTTP requests the engine makes, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;
    /**
     * Synchronized because the server's handler adds to it from its own threads.
     */
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only touched by callbacks, which run on the main looper while awaitResults idles it.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records method, URI, the X-Token header (null when absent) and body, then replies "pong
        // " plus the body, with 404 for /missing.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            served.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] reply = ("pong " + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpRequest.Callback callback() {
        return new HttpRequest.Callback() {
            @Override
            public void onResponse(int responseCode, String responseBody) {
                results.add(responseCode + " " + responseBody + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onError(int errorCode) {
                results.add("error " + errorCode);
            }
        };
    }

    /** The request runs on a background thread; its result is posted to the main looper. */
    private void awaitResults(int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round so
        // posted callbacks run; on timeout it simply returns and the assertions fail.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getAndPostGiveStatusAndBodyOnTheMainThread() throws Exception {
        new HttpRequest().addHeader("X-Token", "abc").get(base + "/status", callback());
        awaitResults(1);
        new HttpRequest().addHeader("X-Token", "def").post(base + "/report", "ping", callback());
        awaitResults(2);

        // The trailing space after "abc" is the empty GET body.
        assertEquals(Arrays.asList("GET /status abc ", "POST /report def ping"), served);
        // The double space in the first entry is "pong " followed by the empty body.
        assertEquals(Arrays.asList("200 pong  main=true", "200 pong ping main=true"), results);
    }

    @Test
    public void errorStatusGivesAnEmptyBodyAndNoConnectionGivesMinusOne() throws Exception {
        new HttpRequest().get(base + "/missing", callback());
        awaitResults(1);
        // Binds a free loopback port and closes it at once, so nothing listens there when the
        // request is made.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        new HttpRequest().get("http://127.0.0.1:" + closedPort + "/", callback());
        awaitResults(2);

        // The 404 gives an empty body although the server sent "pong ", and the refused connection
        // arrives through onError as -1.
        assertEquals(Arrays.asList("404  main=true", "error -1"), results);
    }
}
