/*
 * Runs the cache's download, cancel, delete, save and load paths end to end, each test against its
 * own HTTP server and its own temporary cache directory. Commands reach AudioCacheService through
 * one Robolectric controller, so the service's in-memory items persist across starts within a
 * test. The intents the service starts wait in the shadow application's queue until
 * runStartedServices pops them and runs each on the test thread, or until a test runs one by hand.
 * Broadcasts from both services collect in one list, which receivedFor, statusesOf and await
 * filter by action or uri.
 */
package com.obtato.brnbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService, FileDownloader, AudioCacheSaver and AudioCacheLoader driven through their start
 * intents; the intents the services start are run as the app would run them, and the broadcasts are
 * caught by a registered receiver. The audio is served on 127.0.0.1 by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The test's audio body; setUp fills it with the bytes of i for i from 0 to 99999, so a chunk
     * written at the wrong offset fails the byte-for-byte comparisons.
     */
    private static final byte[] AUDIO = new byte[100000];

    /**
     * Gives each test a fresh root that JUnit deletes afterwards; setUp makes it java.io.tmpdir.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application application;
    private HttpServer server;
    private String base;
    /**
     * Counts hits on /audio/track.mp3, including those reached through the /moved redirect, so
     * tests can prove that a cache hit made no request.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it; it
     * holds the Accept header of the latest audio request.
     */
    private volatile String acceptHeader;
    /**
     * Holds /slow.mp3 halfway through its body; the cancel test and tearDown count it down so the
     * handler thread never sits out its ten-second wait.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Synchronized so adds and reads share one lock; receivedFor iterates it inside synchronized
     * (received), as iteration over a synchronizedList requires.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Restored in tearDown so later tests in the same JVM see the usual temporary directory.
     */
    private String savedTmpDir;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Incremented for every start so each command gets a new id, as the system gives.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // The cache directory follows java.io.tmpdir; each test gets its own.
        savedTmpDir = System.getProperty("java.io.tmpdir");
        // Set before the service is created at the end of setUp.
        System.setProperty("java.io.tmpdir", folder.getRoot().getAbsolutePath());

        // Port 0 lets the OS pick a free port; base is built below from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/track.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted before replying, so a request counts even if the reply fails.
                audioRequests.incrementAndGet();
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                reply(exchange, "audio/mpeg", AUDIO);
            }
        });
        // Answers 302 with a relative Location and no body (length -1), so a download of /moved
        // only gets the audio if the redirect is followed.
        server.createContext("/moved", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Location", "/audio/track.mp3");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        // Serves an HTML content type, which the downloader is expected to refuse.
        server.createContext("/page.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
            }
        });
        // Announces 200000 bytes but sends only the first 100000 before blocking, which keeps the
        // transfer in DOWNLOADING with a .part file on disk until the test cancels it.
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length * 2);
                OutputStream body = exchange.getResponseBody();
                try {
                    body.write(AUDIO);
                    body.flush();
                    releaseSlow.await(10, TimeUnit.SECONDS);
                    body.write(AUDIO);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (IOException e) {
                    // the client went away after its cancel
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        application = RuntimeEnvironment.getApplication();
        // The filter also carries CATEGORY_DEFAULT, because an IntentFilter only matches intents
        // whose every category it lists.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED,
                AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_STATUS_CHANGED,
                FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Only created here; commands are sent later by start with explicit intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releases a still-blocked slow handler first, so server.stop(0), which waits no time,
        // does not leave it waiting on the latch.
        releaseSlow.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", savedTmpDir);
    }

    private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends a start intent to AudioCacheService as startService would. */
    private void start(String action, String uri, String filename) {
        // An explicit intent naming the service, as startService would deliver it; a null uri or
        // filename leaves that extra out.
        Intent intent = new Intent(action, null, application, AudioCacheService.class);
        if (uri != null) {
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        }
        if (filename != null) {
            intent.putExtra("com.obtato.brnbs.extra.FILENAME", filename);
        }
        // Idling afterwards delivers the broadcasts the command posted to the main looper before
        // the caller checks them.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service start the services asked for, as the system would, until none is left. */
    private void runStartedServices() {
        Intent intent;
        // Popping from the queue also picks up intents started while an earlier one was handled,
        // so a chain such as switchCache's save-then-load runs to its end. Each intent gets a
        // fresh service instance whose onHandleIntent runs synchronously on the test thread;
        // intents for any other class are popped without being run.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            }
            // Flushes that handler's broadcasts before the next queued intent runs, keeping
            // broadcasts in order.
            idle();
        }
    }

    /**
     * Copies the matches under the list's lock, keeping arrival order, so callers can iterate
     * without holding it.
     */
    private List<Intent> receivedFor(String action) {
        List<Intent> intents = new ArrayList<Intent>();
        synchronized (received) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    intents.add(intent);
                }
            }
        }
        return intents;
    }

    /**
     * For a full download the result is QUEUED, DOWNLOADING, DOWNLOADED, in arrival order.
     */
    private List<String> statusesOf(String uri) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : receivedFor(AudioCacheService.ACTION_STATUS_CHANGED)) {
            if (uri.equals(intent.getStringExtra("com.obtato.brnbs.extra.FILE"))) {
                statuses.add(intent.getStringExtra("com.obtato.brnbs.extra.STATUS"));
            }
        }
        return statuses;
    }

    /** Idles the main looper until the action has been received, for work done on other threads. */
    private Intent await(String action) throws InterruptedException {
        // 1000 rounds of idle plus a 10 ms sleep give up after roughly ten seconds; the latest
        // matching intent is returned, not the first.
        for (int i = 0; i < 1000; i++) {
            idle();
            List<Intent> intents = receivedFor(action);
            if (!intents.isEmpty()) {
                return intents.get(intents.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Returns the path the service reports for the uri, whether or not a file ended up there.
     */
    private File download(String uri) {
        start(AudioCacheService.ACTION_DOWNLOAD, uri, null);
        runStartedServices();
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadFollowsRedirectAndSecondDownloadAnswersFromCache() throws Exception {
        String uri = base + "/moved";
        File file = download(uri);

        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(file.getAbsolutePath(), receivedFor(AudioCacheService.ACTION_DOWNLOADING).get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(file.getAbsolutePath(), receivedFor(AudioCacheService.ACTION_DOWNLOADED).get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        List<Intent> progress = receivedFor(FileDownloader.ACTION_PROGRESS);
        // More than one progress broadcast means the length is reported in steps, not once at the
        // end.
        assertTrue(progress.size() > 1);
        // Each step reports the bytes so far against the whole length.
        assertTrue(progress.get(0).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) < AUDIO.length);
        assertEquals(AUDIO.length, progress.get(0).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(AUDIO.length, progress.get(progress.size() - 1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));

        // A second request for a downloaded file starts no downloader and makes no request; the
        // counter stays at 1.
        start(AudioCacheService.ACTION_DOWNLOAD, uri, null);
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals(1, audioRequests.get());
        assertEquals(uri, receivedFor(AudioCacheService.ACTION_ALREADY_IN_CACHE).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The cache hit leaves the item READY, though the first download ended in DOWNLOADED.
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void vanishedFileIsDownloadedAgain() throws Exception {
        String uri = base + "/audio/track.mp3";
        File file = download(uri);
        // Deleted behind the service's back, while its item still says downloaded.
        assertTrue(file.delete());

        download(uri);

        // The vanished file sent the second download to the network again instead of answering
        // from the cache.
        assertEquals(2, audioRequests.get());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(receivedFor(AudioCacheService.ACTION_ALREADY_IN_CACHE).isEmpty());
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        String uri = base + "/audio/track.mp3";
        // A one-byte file placed at the cache's own path before any download.
        File file = new File(service.generatePath(uri));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(1);
        out.close();

        download(uri);

        // No request was made, the file keeps its one byte, and the item is still marked
        // downloaded.
        assertEquals(0, audioRequests.get());
        assertEquals(1, file.length());
        assertTrue(service.getItem(uri).downloaded);
    }

    /**
     * Common failure checks: status ERROR, neither the target nor its .part file left behind, no
     * DOWNLOADED; returns the first ERROR broadcast so the caller can check its message.
     */
    private Intent assertDownloadFails(String uri) {
        File file = download(uri);

        assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(receivedFor(AudioCacheService.ACTION_DOWNLOADED).isEmpty());
        return receivedFor(AudioCacheService.ACTION_ERROR).get(0);
    }

    @Test
    public void notFoundEndsInError() {
        String message = assertDownloadFails(base + "/missing.mp3").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("404"));
    }

    @Test
    public void htmlPageIsRefused() {
        assertEquals("Unacceptable content-type.",
                assertDownloadFails(base + "/page.html").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void unreachableHostEndsInError() throws IOException {
        // Binds a free port and closes it at once, so nothing listens there when the download
        // connects.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        String message = assertDownloadFails("http://127.0.0.1:" + port + "/audio/track.mp3").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(message.length() > 0);
    }

    @Test
    public void cancelStopsRunningTransferOnly() throws Exception {
        String uri = base + "/slow.mp3";
        start(AudioCacheService.ACTION_DOWNLOAD, uri, null);
        // Taken off the queue without running it, so the item stays QUEUED.
        Intent downloadIntent = shadowOf(application).getNextStartedService();

        // While QUEUED nothing is sent to the downloader.
        service.cancelDownload(uri);
        assertNull(shadowOf(application).getNextStartedService());

        // The transfer runs on FileDownloader's own worker thread, as an IntentService does.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, downloadIntent).create().startCommand(0, 1);
        // A first progress broadcast means the first half has arrived and the server is now
        // blocked on the latch.
        await(FileDownloader.ACTION_PROGRESS);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus(uri));
        File file = new File(service.getFilePath(uri));
        File part = new File(file.getPath() + ".part");
        assertTrue(part.exists());

        // A cancel for another file leaves this transfer running.
        Intent otherCancel = new Intent(FileDownloader.ACTION_CANCEL, null, application, FileDownloader.class);
        // Sent to the same running downloader, naming a uri it is not fetching.
        downloader.withIntent(otherCancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/other.mp3")).startCommand(0, 2);
        idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus(uri));

        service.cancelDownload(uri);
        // A cancel during DOWNLOADING, unlike the one while QUEUED, queues an ACTION_CANCEL for
        // the downloader.
        Intent cancelIntent = shadowOf(application).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancelIntent.getAction());
        // Goes to the same controller, so the instance whose worker runs the transfer receives the
        // cancel.
        downloader.withIntent(cancelIntent).startCommand(0, 3);
        assertEquals(uri, await(FileDownloader.ACTION_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));

        // Waits until the worker has handled every intent it was given.
        releaseSlow.countDown();
        // IntentService keeps its worker looper in the private field mServiceLooper; idling it
        // runs the intents still queued there.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).idle();
        idle();
        // After the cancel, neither the partial nor the final file remains, and no DOWNLOADED or
        // error broadcast was sent.
        assertFalse(part.exists());
        assertFalse(file.exists());
        assertTrue(receivedFor(AudioCacheService.ACTION_DOWNLOADED).isEmpty());
        assertTrue(receivedFor(FileDownloader.ACTION_ERROR).isEmpty());
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = base + "/audio/track.mp3";
        File file = download(uri);

        // The delete's broadcast is polled for with await rather than read at once.
        start(AudioCacheService.ACTION_DELETE, uri, null);

        Intent deleted = await(AudioCacheService.ACTION_DELETED);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        // The item itself stays, with downloaded cleared and status back to READY.
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
    }

    @Test
    public void savedCacheSurvivesSwitchAndReload() throws Exception {
        String uri = base + "/audio/track.mp3";
        // A missing file loads as an empty map.
        start(AudioCacheService.ACTION_LOAD_CACHE, null, "first_cache.dat");
        runStartedServices();
        assertEquals("first_cache.dat", receivedFor(AudioCacheService.ACTION_LOADED).get(0).getStringExtra("com.obtato.brnbs.extra.FILENAME"));

        download(uri);
        // A distinctive progress value, so the reload can be checked for it.
        service.setProgress(uri, 4321);
        start(AudioCacheService.ACTION_SAVE_CACHE, null, "first_cache.dat");
        runStartedServices();
        assertEquals("first_cache.dat", receivedFor(AudioCacheService.ACTION_SAVED).get(0).getStringExtra("com.obtato.brnbs.extra.FILENAME"));

        // Switching saves the loaded file, then loads the other one.
        service.switchCache("second_cache.dat");
        runStartedServices();
        // second_cache.dat did not exist, so the cache it loaded is empty.
        assertFalse(service.hasItem(uri));

        // Switching back saves second_cache.dat, then loads first_cache.dat with the item saved
        // above.
        service.switchCache("first_cache.dat");
        runStartedServices();
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(4321, item.progress);
        assertEquals(service.generatePath(uri), item.filePath);
        // One LOADED for the explicit load and one for each of the two switches.
        assertEquals(3, receivedFor(AudioCacheService.ACTION_LOADED).size());
    }
}
