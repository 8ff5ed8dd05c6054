/*
 * Tests the engine's network tasks and RequestCallbacks under Robolectric against an HttpServer on
 * a free loopback port, whose handlers serve sized, unsized, stalled, broken, failing,
 * multipart-echo and header-only replies. Each test runs a task, waits through Device.runUntil for
 * the engine callback EngineRecorder records, and checks its arguments. finish opens the latch
 * before stopping the server, so a handler still blocked on it can return.
 */
package app.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import device.Device;

import engine.EngineRecorder;

import host.Engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest extends Engine.Running {
    /**
     * At 100000 bytes the body exceeds the 32768-byte chunk bound checked in the streaming test,
     * so it arrives in several chunks there.
     */
    private static final byte[] BODY = new byte[100000];

    static {
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte) (i * 31);
    }

    private HttpServer server;
    private final Map<String, String> seen = new HashMap<>();
    /**
     * Holds the /slow handler after its first 1000 bytes until a test or finish counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private byte[] posted;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            seen.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            seen.put("empty", exchange.getRequestHeaders().getFirst("X-Empty"));
            reply(exchange, 200, BODY.length, BODY);
        });
        // A length of 0 makes HttpServer send the body chunked with no Content-Length, so the
        // client cannot size its buffer up front.
        server.createContext("/unsized", exchange -> reply(exchange, 200, 0, BODY));
        server.createContext("/slow", exchange -> {
            // Declares the full length but writes only 1000 bytes, enough for a first progress
            // report, then blocks on release.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 1000);
            out.flush();
            try {
                release.await();
                out.write(BODY, 1000, BODY.length - 1000);
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
        // An unsized reply that throws after 1000 bytes, so the client sees the body end before it
        // is complete.
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(BODY, 0, 1000);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        server.createContext("/send", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            posted = exchange.getRequestBody().readAllBytes();
            byte[] ok = "ok!".getBytes(StandardCharsets.UTF_8);
            reply(exchange, 200, ok.length, ok);
        });
        server.createContext("/fail", exchange -> reply(exchange, 500, 4, "fail".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/size", exchange -> {
            // The header is set by hand while -1 sends no body, so the client learns a size of
            // 1234 without any data.
            exchange.getResponseHeaders().set("Content-Length", "1234");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/nosize", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void finish() {
        // Opening the latch first lets a /slow handler still waiting write the rest and return
        // before stop(0) shuts the server.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, long length, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits until a call with that name is recorded, then requires exactly one from Engine.calls,
     * so a second completion fails the test.
     */
    private EngineRecorder.Call awaitCall(String name) {
        Device.runUntil(() -> !EngineRecorder.named(name).isEmpty());
        List<EngineRecorder.Call> calls = Engine.calls(controller.get(), name);
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    /**
     * Cuts the delivered array to the reported length, so spare capacity past the data is not
     * compared.
     */
    private static byte[] head(Object data, Object length) {
        return Arrays.copyOf((byte[]) data, (Integer) length);
    }

    @Test
    public void aDownloadSendsItsHeadersAndDeliversTheWholeBodyWithProgress() {
        // Arguments are URL, completion id 1, progress id 2, streaming id 0 and a pipe-separated
        // header string read as name, value pairs: X-Token gets abc and X-Empty an empty value.
        new DownloadTask(url("/file"), 1, 2, 0, "X-Token|abc|X-Empty|").execute();
        EngineRecorder.Call complete = awaitCall("onDownloadComplete");
        // onDownloadComplete carries URL, completion id, data and length, in that order.
        assertEquals(List.of(url("/file"), 1L), Arrays.asList(complete.args).subList(0, 2));
        assertEquals(BODY.length, complete.args[3]);
        assertArrayEquals(BODY, head(complete.args[2], complete.args[3]));
        assertEquals("abc", seen.get("token"));
        assertEquals("", seen.get("empty"));

        List<Integer> percents = new ArrayList<>();
        for (EngineRecorder.Call progress : EngineRecorder.named("onDownloadProgress")) {
            assertEquals(2L, progress.args[1]);
            percents.add((Integer) progress.args[2]);
        }
        // Percentages must end at 100 and never go down between reports.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        for (int i = 1; i < percents.size(); i++)
            assertTrue(percents.get(i - 1) <= percents.get(i));
    }

    @Test
    public void aBodyOfUnknownLengthGrowsItsBuffer() {
        // With no Content-Length the whole body must still arrive, and no progress report is
        // expected, since no percentage can be formed.
        new DownloadTask(url("/unsized"), 1, 2, 0, null).execute();
        EngineRecorder.Call complete = awaitCall("onDownloadComplete");
        assertArrayEquals(BODY, head(complete.args[2], complete.args[3]));
        assertEquals(List.of(), EngineRecorder.named("onDownloadProgress"));
    }

    @Test
    public void aStreamedDownloadComesInChunksThenItsTotalLength() {
        // Progress id 0 and streaming id 3: the body comes through onDownloadStreaming, and
        // completion carries null data with the total length.
        new DownloadTask(url("/file"), 1, 0, 3, "").execute();
        EngineRecorder.Call complete = awaitCall("onDownloadComplete");
        assertEquals(Arrays.asList(url("/file"), 1L, null, BODY.length), Arrays.asList(complete.args).subList(0, 4));

        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        for (EngineRecorder.Call chunk : EngineRecorder.named("onDownloadStreaming")) {
            assertEquals(3L, chunk.args[1]);
            assertTrue((Integer) chunk.args[3] <= 32768);
            streamed.write((byte[]) chunk.args[2], 0, (Integer) chunk.args[3]);
        }
        assertArrayEquals(BODY, streamed.toByteArray());
    }

    @Test
    public void aCancelledOrFailedDownloadStillReportsCompletionWithoutData() {
        DownloadTask task = new DownloadTask(url("/slow"), 1, 2, 0, null);
        task.execute();
        // Waiting for the first progress report puts the cancel in the middle of the body, not
        // before the request.
        Device.runUntil(() -> !EngineRecorder.named("onDownloadProgress").isEmpty());
        task.cancel(true);
        release.countDown();
        EngineRecorder.Call complete = awaitCall("onDownloadComplete");
        // A cancelled download still completes, with null data and length 0.
        assertEquals(Arrays.asList(url("/slow"), 1L, null, 0), Arrays.asList(complete.args).subList(0, 4));

        EngineRecorder.clear();
        // Nothing is expected to accept on port 1, so completion again carries null and 0.
        new DownloadTask("http://127.0.0.1:1/none", 4, 0, 0, null).execute();
        complete = awaitCall("onDownloadComplete");
        assertEquals(Arrays.asList("http://127.0.0.1:1/none", 4L, null, 0), Arrays.asList(complete.args).subList(0, 4));

        EngineRecorder.clear();
        new DownloadTask(url("/broken"), 5, 0, 0, null).execute();
        complete = awaitCall("onDownloadComplete");
        assertEquals(Arrays.asList(url("/broken"), 5L, null, 0), Arrays.asList(complete.args).subList(0, 4));
    }

    @Test
    public void aSendPostsOneMultipartPartAndReturnsTheReply() {
        new SendTask(url("/send"), "payload".getBytes(StandardCharsets.UTF_8), 6).execute();
        EngineRecorder.Call complete = awaitCall("onSendComplete");
        assertEquals("ok!", new String((byte[]) complete.args[0], StandardCharsets.UTF_8));
        // onSendComplete carries reply bytes, their length and the tag: 3 for the reply ok! and
        // tag 6.
        assertEquals(List.of(3, 6L), Arrays.asList(complete.args).subList(1, 3));
        assertEquals("POST", seen.get("method"));
        assertEquals("multipart/form-data;boundary=*****", seen.get("type"));
        // Exactly one part: opening boundary, a disposition line naming field userfile and a
        // filename, a blank line, the payload, the closing boundary, each line ending in CRLF.
        assertEquals("--*****\r\nContent-Disposition: form-data; name=\"userfile\";filename=\"fuckedsomething\"\r\n\r\n"
                + "payload\r\n--*****--\r\n", new String(posted, StandardCharsets.UTF_8));

        EngineRecorder.clear();
        new SendTask(url("/fail"), new byte[1], 7).execute();
        // An HTTP 500 gives null data and length 0, with the tag still passed back.
        assertEquals(Arrays.asList(null, 0, 7L), Arrays.asList(awaitCall("onSendComplete").args));

        EngineRecorder.clear();
        new SendTask(url("/unsized"), new byte[1], 8).execute();
        assertArrayEquals(BODY, (byte[]) awaitCall("onSendComplete").args[0]);
    }

    @Test
    public void aDataSizeRequestGivesTheContentLengthOrMinusOneOrZero() {
        new RequestDataSizeTask(url("/size"), 8).execute();
        assertEquals(List.of(url("/size"), 8L, 1234), Arrays.asList(awaitCall("onRequestDataSizeComplete").args));
        EngineRecorder.clear();
        new RequestDataSizeTask(url("/nosize"), 8).execute();
        assertEquals(-1, awaitCall("onRequestDataSizeComplete").args[2]);
        EngineRecorder.clear();
        // A string that is not a URL gives 0, distinct from the -1 for a reply with no length.
        new RequestDataSizeTask("no url", 8).execute();
        assertEquals(0, awaitCall("onRequestDataSizeComplete").args[2]);
    }

    @Test
    public void aPlistReplyReachesItsListenerOnceOnTheUiThread() throws InterruptedException {
        List<Object> heard = new ArrayList<>();
        RequestCallbacks.ResponseListener listener = (success, response, requestId, reason) -> {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            heard.add(List.of(success, response, requestId, reason));
        };
        RequestCallbacks.pendingRequests.put(5L, listener);
        RequestCallbacks.pendingRequests.put(6L, listener);
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>name</key><string>bfg</string><key>level</key><integer>3</integer></dict></plist>";
        // Completions come from a separate thread, as from the engine, so delivery has to be
        // posted to the main thread.
        Thread engine = new Thread(() -> {
            RequestCallbacks.completeRequest(5, true, plist, 9, "ok");
            // A second completion for key 5 finds no listener, so it is not heard.
            RequestCallbacks.completeRequest(5, true, plist, 9, "again");
            // Text that is not a plist still reaches the listener, with an empty map as the
            // response.
            RequestCallbacks.completeRequest(6, true, "not a plist", 10, "bad");
            RequestCallbacks.completeRequest(7, true, plist, 11, "unknown");
        });
        engine.start();
        engine.join();
        Device.runUntil(() -> heard.size() == 2);
        assertEquals(List.of(List.of(true, Map.of("name", "bfg", "level", 3), 9, "ok"), List.of(true, Map.of(), 10, "bad")),
                heard);
        // Keys 5 and 6 are both gone after delivery, including the one whose plist failed to
        // parse.
        assertTrue(RequestCallbacks.pendingRequests.isEmpty());
    }
}
