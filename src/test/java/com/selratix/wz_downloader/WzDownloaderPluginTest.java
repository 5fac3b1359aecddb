/*
 * Tests WzDownloaderPlugin under Robolectric against a local HTTP server: each test gets a fresh
 * server and a FlutterHost holding a new plug-in, calls methods on "wzDownloaderMethod", and
 * checks the answers, the JSON events collected from "wzDownloaderEvent", the files in the cache
 * folder and FileDownloader's statuses. Responses for /slow paths stall halfway on a latch, so a
 * test can watch a download that is still running. tearDown opens the latch, pauses every download
 * and stops the server, so nothing from one test carries into the next.
 */
package com.selratix.wz_downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.selratix.FlutterHost;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WzDownloaderPluginTest {
    private static final String CHANNEL = "wzDownloaderMethod";
    /**
     * Served for /a.bin; its 10 bytes go out as 5 and then 5.
     */
    private static final byte[] A = "first file".getBytes();
    /**
     * Served for every path but /a.bin and /missing.bin, the slow ones included: 100,000 zero
     * bytes, sent as two halves of 50,000.
     */
    private static final byte[] B = new byte[100_000];
    /**
     * Opened at most once, by a test or by tearDown; after that no slow response waits.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests for /missing.bin, which shows how often FileDownloader asked for the failing
     * file.
     */
    private final AtomicInteger notFound = new AtomicInteger();
    private HttpServer server;
    private String base;
    private WzDownloaderPlugin plugin;
    private FlutterHost host;

    @Before
    public void setUp() throws Exception {
        // Answers every request whole, ignoring Range, and gives the length in Content-Range, where
        // FileDownloader's first connection looks; /slow*.bin hold their second half back until released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Picks A for /a.bin, no body for /missing.bin and B for any other path.
            byte[] body = path.equals("/a.bin") ? A : path.equals("/missing.bin") ? null : B;
            if (body == null) {
                notFound.incrementAndGet();
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // For B this header reads "bytes 0-99999/100000".
                exchange.getResponseHeaders().add("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first half is flushed before any wait, so the client records progress
                    // while a slow response is held back.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // Waits at most ten seconds, so a test that never releases the latch still
                        // ends.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException | IOException ignored) {
                }
            }
            // Closing ends the exchange on every path, the 404 included.
            exchange.close();
        });
        // A cached pool runs each request on its own thread, so one stalled response does not hold
        // up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 above let the system choose a free port, which is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        plugin = new WzDownloaderPlugin();
        host = new FlutterHost(plugin);
    }

    @After
    public void tearDown() {
        // Frees any stalled response so its server thread can finish before the server stops.
        release.countDown();
        FileDownloader.getImpl().pauseAll();
        server.stop(0);
    }

    /**
     * Each event is a JSON string; the list must not be empty here.
     */
    private JSONObject lastEvent() {
        return JSON.parseObject((String) host.events.get(host.events.size() - 1));
    }

    /**
     * The folder the plug-in downloads into, trailing slash included, as readCacheDirectory must
     * answer it.
     */
    private String cachePath() {
        return host.activity.getCacheDir() + "/wz_sport_video/";
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        assertEquals("success: Android 15", host.call(CHANNEL, "getPlatformVersion", null));
    }

    @Test
    public void initializeAnswers() {
        assertEquals("success: null", host.call(CHANNEL, "initialize", null));
    }

    @Test
    public void startDownloadsEveryFileAndStreamsTheBatch() throws Exception {
        // One comma-separated string carries three URLs: a 10-byte file, a 100,000-byte file and a
        // 404.
        String urls = base + "/a.bin," + base + "/b.bin," + base + "/missing.bin";
        assertEquals("success: null", host.call(CHANNEL, "start", Map.of("urls", urls)));
        // Events are posted to the main looper, so await idles it while polling for a status of 2
        // in the latest event.
        assertTrue(host.await(() -> !host.events.isEmpty() && lastEvent().getIntValue("status") == 2, 20_000));

        assertEquals(1, JSON.parseObject((String) host.events.get(0)).getIntValue("status"));
        JSONObject last = lastEvent();
        assertEquals(900.0, last.getDoubleValue("totalSize"), 0);
        byte[][] bodies = {A, B};
        for (int i = 0; i < 2; i++) {
            // Items keep the order of the URLs in the start call.
            JSONObject item = last.getJSONArray("downloadItemList").getJSONObject(i);
            assertEquals(4, item.getIntValue("downloadStatus"));
            assertEquals(cachePath() + (i == 0 ? "a.bin" : "b.bin"), item.getString("localPath"));
            // The file on disk must hold the whole body, both halves.
            assertArrayEquals(bodies[i], Files.readAllBytes(new File(item.getString("localPath")).toPath()));
        }
        JSONObject missing = last.getJSONArray("downloadItemList").getJSONObject(2);
        assertEquals(5, missing.getIntValue("downloadStatus"));
        assertTrue(missing.getString("errorMsg").contains("404"));
        assertEquals("the failed item is tried once more", 2, notFound.get());
    }

    @Test
    public void pauseAllPausesTheRunningDownload() throws Exception {
        String url = base + "/slow.bin";
        host.call(CHANNEL, "start", Map.of("urls", url));
        String path = cachePath() + "slow.bin";
        // Waits until the slow download has its first half and sits stalled.
        assertTrue(host.await(() -> FileDownloader.getImpl().getStatus(url, path) == FileDownloadStatus.progress, 10_000));

        // pauseAll answers "ok" where most methods answer null.
        assertEquals("success: ok", host.call(CHANNEL, "pauseAll", null));
        assertTrue(host.await(() -> FileDownloader.getImpl().getStatus(url, path) == FileDownloadStatus.paused, 10_000));
        assertFalse(new File(path).exists());
    }

    @Test
    public void startRunsWithoutListenerOrActivityAndCountsEveryUnit() throws Exception {
        // Cancelling the stream first makes the next start run with no sink attached.
        EventChannel.StreamHandler stream = (EventChannel.StreamHandler) host.messenger.getHandler("wzDownloaderEvent");
        stream.onCancel(null);
        assertEquals("success: null", host.call(CHANNEL, "start", Map.of("urls", base + "/a.bin")));
        // Detaching the activity before the second start shows that a download does not need one.
        plugin.onDetachedFromActivity();
        // Listening again with the same list collects the events that follow.
        stream.onListen(null, FlutterHost.sinkInto(host.events));
        String url = base + "/slow.bin";
        assertEquals("success: null", host.call(CHANNEL, "start", Map.of("urls", url)));
        assertTrue(host.await(() -> FileDownloader.getImpl().getStatus(url, cachePath() + "slow.bin") == FileDownloadStatus.progress, 10_000));

        // Reattaching while the slow download is stalled, then releasing it, lets the batch finish
        // with an activity present again.
        plugin.onReattachedToActivityForConfigChanges(() -> host.activity);
        release.countDown();
        assertTrue(host.await(() -> !host.events.isEmpty() && lastEvent().getIntValue("status") == 2, 10_000));
        assertEquals(300.0, lastEvent().getDoubleValue("downloadedSize"), 0);
    }

    @Test
    public void startAgainWhileTheLastBatchStillRuns() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // An uncaught exception on any thread lands in crashes instead of passing unnoticed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        String first = base + "/slow.bin";
        String second = base + "/slow2.bin";
        host.call(CHANNEL, "start", Map.of("urls", first));
        assertTrue(host.await(() -> FileDownloader.getImpl().getStatus(first, cachePath() + "slow.bin") == FileDownloadStatus.progress, 10_000));
        // The second start comes while the first download is still stalled.
        host.call(CHANNEL, "start", Map.of("urls", second));
        assertTrue(host.await(() -> FileDownloader.getImpl().getStatus(second, cachePath() + "slow2.bin") == FileDownloadStatus.progress, 10_000));

        // Robolectric's clock stands still; FileDownloader reports progress again only once 100 ms pass.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Frees both slow responses at once.
        release.countDown();
        assertTrue(host.await(() -> lastEvent().getIntValue("status") == 2, 10_000));
        // The final event must describe the second batch, whose only item is the second URL.
        assertEquals(second, lastEvent().getJSONArray("downloadItemList").getJSONObject(0).getString("url"));
        // Gives late crashes up to a second to show; the answer is ignored.
        host.await(() -> !crashes.isEmpty(), 1000);
        // Restored before asserting, so a failing assertion does not leave the handler set for
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void readCacheDirectoryAnswersTheCacheFolder() {
        assertEquals("success: " + cachePath(), host.call(CHANNEL, "readCacheDirectory", null));
    }

    @Test
    public void clearAllDeletesTheCachedFiles() throws Exception {
        File dir = new File(cachePath());
        // mkdirs answers true only when it creates the folder, so it must not exist yet.
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "one.mp4").createNewFile());
        assertTrue(new File(dir, "two.mp4").createNewFile());

        // The answer is the number of files deleted, two here.
        assertEquals("success: 2", host.call(CHANNEL, "clearAll", null));
        // The folder itself remains, now empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void sendMessageToStreamSendsTheMessage() {
        // The message reaches the event sink unchanged and the call answers true.
        assertEquals("success: true", host.call(CHANNEL, "sendMessageToStream", Map.of("msg", "hello")));
        assertEquals(List.of("hello"), host.events);
    }

    @Test
    public void otherMethodsStreamCancelAndDetach() throws Exception {
        // resumeAll has no handling, so the call answers notImplemented.
        assertEquals("notImplemented", host.call(CHANNEL, "resumeAll", null));

        EventChannel.StreamHandler stream = (EventChannel.StreamHandler) host.messenger.getHandler("wzDownloaderEvent");
        List<Object> other = new ArrayList<>();
        // After cancel and a new listen, events go only to the new sink, none to the host's list.
        stream.onCancel(null);
        stream.onListen(null, FlutterHost.sinkInto(other));
        host.call(CHANNEL, "sendMessageToStream", Map.of("msg", "again"));
        assertEquals(List.of("again"), other);
        assertTrue(host.events.isEmpty());

        // idle connections of the shared client, this one among them, stay in the pool that detaching evicts
        OkHttpClient client = WzDownloaderPlugin.builder.build();
        // A finished request leaves its connection idle in the pool.
        client.newCall(new Request.Builder().url(base + "/a.bin").build()).execute().close();
        assertTrue(client.connectionPool().idleConnectionCount() > 0);
        plugin.onDetachedFromActivity();
        // Engine detachment removes the method handler, so the host answers notImplemented, and
        // the pool is expected to be empty afterwards.
        plugin.onDetachedFromEngine(host.binding);
        assertEquals("notImplemented", host.call(CHANNEL, "getPlatformVersion", null));
        assertEquals(0, client.connectionPool().idleConnectionCount());
    }
}
