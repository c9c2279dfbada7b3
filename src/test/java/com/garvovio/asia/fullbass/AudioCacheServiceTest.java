/*
 * Exercises AudioCacheService through the intents it is started with and through the
 * AudioCacheManager that onBind hands out. A loopback HttpServer serves an audio file, an HTML
 * page and an audio file that stalls halfway. Each test drives work with start, download or the
 * manager's calls, and advances queued work with TestSupport's runNext and idle. It then checks
 * local broadcasts, item status, files on disk and saved cache files. AsyncTasks run inline on the
 * calling thread, so a delete finishes before the triggering call returns.
 */
package com.garvovio.asia.fullbass;

import static com.garvovio.asia.fullbass.TestSupport.actions;
import static com.garvovio.asia.fullbass.TestSupport.context;
import static com.garvovio.asia.fullbass.TestSupport.idle;
import static com.garvovio.asia.fullbass.TestSupport.listen;
import static com.garvovio.asia.fullbass.TestSupport.runNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService driven as a client drives it: its intents and its binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.garvovio.asia.fullbass.AudioCache.action.";
    private static final String BROADCAST = "com.garvovio.asia.fullbass.AudioCache.broadcast.";
    private static final String EXTRA = "com.garvovio.asia.fullbass.extra.";
    /**
     * Forty thousand bytes, filled with 7 in setUp, so a downloaded copy can be compared byte for
     * byte. The size lets slow.mp3 split it into 16384 and 23616 bytes.
     */
    private static final byte[] AUDIO = new byte[40000];

    /**
     * Holds the Accept header of every request to /track.mp3, in order, so its size also counts
     * how often that file was fetched.
     */
    private final List<String> acceptHeaders = new ArrayList<String>();
    /**
     * Counted down by slow.mp3 after its first chunk, so the cancel test knows the transfer is
     * under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds slow.mp3 before its second chunk, for at most 10 seconds, until the test or tearDown
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheManager cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        TestSupport.reset();
        // Background work of AsyncTasks runs directly on the calling thread, so it is done when
        // the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, and url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            answer(exchange, "audio/mpeg", AUDIO);
        });
        // Serves the same bytes as the track but labelled text/html, so the only difference the
        // download sees is the content type.
        server.createContext("/page.html", exchange -> answer(exchange, "text/html", AUDIO));
        // Declares the full length but sends only 16384 bytes, signals, and waits for release
        // before sending the remaining 23616. This keeps a download open while the test cancels
        // it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, 16384);
            body.flush();
            firstChunkSent.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the server thread.
                Thread.currentThread().interrupt();
            }
            body.write(AUDIO, 16384, AUDIO.length - 16384);
            body.close();
        });
        server.start();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a ServiceBinder whose getService is the service itself, used here through
        // its AudioCacheManager type. The cast is unchecked because of the generic parameter.
        cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Frees a slow.mp3 handler that is still waiting, so its thread does not sit out the
        // 10-second wait.
        release.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends one action with one string extra, both built from the shared prefixes. For example,
     * start("DELETE", "FROM_URI", u) sends action ...AudioCache.action.DELETE with extra
     * ...extra.FROM_URI set to u, with start id 1.
     */
    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        idle();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Downloads /track.mp3 into the cache and returns its path. The queued download runs in
     * runNext, so the file exists by the time the path is read.
     */
    private String downloadTrack() throws Exception {
        assertTrue(cache.download(url("/track.mp3")));
        runNext();
        return cache.getItemPath(url("/track.mp3"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        // Subscribed before the download so that every broadcast of these three actions is caught,
        // in order.
        List<Intent> broadcasts = listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
                BROADCAST + "DOWNLOADED");
        String uri = url("/track.mp3");

        start("DOWNLOAD", "FROM_URI", uri);
        // Right after the request the item is only queued; the file arrives once runNext runs the
        // download.
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem(uri).status);
        runNext();

        String path = cache.getItemPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        assertTrue(cache.isItemCached(uri));
        String key = cache.getItemKey(uri);
        assertTrue(cache.hasItem(key));
        assertEquals(path, cache.getItemPath(key));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(key).status);
        // Five broadcasts in order: index 1 is the status change to DOWNLOADING, and index 4 is
        // the DOWNLOADED broadcast that names the file.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE",
                "DOWNLOADED"), actions(broadcasts));
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(path, broadcasts.get(4).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadSkipsCachedFilesAndNeedsAConnectionAndAnAudioType() throws Exception {
        String path = downloadTrack();
        List<Intent> broadcasts = listen(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");

        // A second request for a cached file is still accepted, but it is answered with
        // ALREADY_IN_CACHE naming the existing path, and the service leaves the foreground.
        assertTrue(cache.download(url("/track.mp3")));
        idle();
        assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The HTML answer ends as ERROR; broadcasts index 1 is that error, and its FILE extra
        // names the rejected type.
        assertTrue(cache.download(url("/page.html")));
        runNext();
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(url("/page.html")).status);
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(cache.isItemCached(url("/page.html")));

        // With no active network the request is refused up front: download returns false, no item
        // is made and no service is started.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/other.mp3")));
        assertFalse(cache.hasItem(url("/other.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Still one fetch of /track.mp3, so the cached copy was not downloaded again.
        assertEquals(1, acceptHeaders.size());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        assertTrue(cache.download(uri));
        // The FileDownloader is built by hand so that one instance gets the download intent with
        // start id 1, and later the cancel intent with start id 2, while the first transfer is
        // still blocked.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // Waits until slow.mp3 has sent its first chunk, so the cancel lands mid-transfer.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // Only now is the rest of the body let through.
        release.countDown();
        // Polls while the item is still QUEUED, up to 1000 rounds 10 ms apart, about 10 seconds in
        // all.
        for (int i = 0; i < 1000 && cache.getItem(uri).status == CacheItem.ItemStatus.QUEUED; i++) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(uri).status);
        // Cancelling removes the partial file as well as setting the status.
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(cache.isItemCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFileOrSaysWhyNot() throws Exception {
        String path = downloadTrack();
        List<Intent> broadcasts = listen(BROADCAST + "DELETED", BROADCAST + "ERROR");
        NetworkInfo online = connectivity().getActiveNetworkInfo();

        // Deleting needs no network, unlike downloading.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start("DELETE", "FROM_URI", url("/track.mp3"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(url("/track.mp3")));
        assertEquals(Arrays.asList("DELETED"), actions(broadcasts));

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        path = downloadTrack();
        // The file is replaced by a directory at the same path that holds a child, so File.delete
        // on that path fails.
        new File(path).delete();
        new File(path, "in-the-way").mkdirs();
        // The call accepts the request, but the failure comes back as an ERROR broadcast (index 1,
        // after the earlier DELETED) and the item stays cached.
        assertTrue(cache.deleteCachedFile(url("/track.mp3")));
        idle();
        assertEquals("Unable to delete file " + path,
                broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isItemCached(url("/track.mp3")));
    }

    @Test
    public void saveWritesTheMapUnlessUnchanged() throws Exception {
        downloadTrack();
        List<Intent> broadcasts = listen(BROADCAST + "SAVED");

        // runNext runs the save that start queued.
        start("SAVE_CACHE", "FILENAME", "saved.cache");
        runNext();
        assertEquals(Arrays.asList("SAVED"), actions(broadcasts));
        AudioCacheMap saved = AudioCacheMap.read(context().openFileInput("saved.cache"));
        assertTrue(saved.isCached(url("/track.mp3")));
        assertEquals(cache.getItemPath(url("/track.mp3")), saved.getPath(url("/track.mp3")));

        // Nothing changed since the save above, so with ONLY_IF_CHANGED no save service is started
        // at all.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void loadSwitchesToTheFilesMapOrSaysItIsMissing() throws Exception {
        // A map holding one cached item with a path is written to the app's private files for the
        // service to load.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached("http://host/a.mp3", true);
        map.setPath("http://host/a.mp3", "/cache/a");
        map.write(context().openFileOutput("current.cache", Context.MODE_PRIVATE));
        List<Intent> broadcasts = listen(BROADCAST + "LOADED", BROADCAST + "ERROR");

        // Making the file current loads it, so its item appears in the service with its path.
        cache.setCurrentFile("current.cache");
        runNext();
        assertEquals(Arrays.asList("LOADED"), actions(broadcasts));
        assertTrue(cache.isItemCached("http://host/a.mp3"));
        assertEquals("/cache/a", cache.getItemPath("http://host/a.mp3"));

        // A missing file ends in the service's ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        runNext();
        assertEquals(Arrays.asList("LOADED", "ERROR"), actions(broadcasts));
    }

    @Test
    public void loadIfPresentMergesAnOldFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("http://host/old.mp3", true);
        old.write(context().openFileOutput("old.cache", Context.MODE_PRIVATE));
        // An item already in the current map, which the load has to keep.
        cache.setItemStatus("http://host/new.mp3", CacheItem.ItemStatus.READY);
        List<Intent> broadcasts = listen(BROADCAST + "LOADED");

        // A present file is loaded and merged into the current map, then deleted.
        cache.loadIfPresent("old.cache");
        runNext();

        assertEquals(Arrays.asList("LOADED"), actions(broadcasts));
        assertTrue(cache.isItemCached("http://host/old.mp3"));
        assertTrue(cache.hasItem("http://host/new.mp3"));
        assertFalse(context().getFileStreamPath("old.cache").exists());
        // With the file gone, a second call starts no service.
        cache.loadIfPresent("old.cache");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadThatEndsAfterItsFileWasLeftUpdatesThatFile() throws Exception {
        String uri = url("/track.mp3");
        // first.cache is made current and saved, so it exists on disk before the download starts.
        cache.setCurrentFile("first.cache");
        runNext();
        start("SAVE_CACHE", "FILENAME", "first.cache");
        runNext();
        assertTrue(cache.download(uri));
        // The download's intent is held back while the current file moves to second.cache. This
        // makes the download finish after its file has stopped being current.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        cache.setCurrentFile("second.cache");
        runNext();
        runNext();
        List<Intent> broadcasts = listen(BROADCAST + "DOWNLOADED");

        // Runs the held download; the following runNext runs the work it queues when it finishes.
        TestSupport.run(download);
        runNext();

        String path = broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The path is recorded in first.cache, where the item was requested, and not in the
        // current map.
        AudioCacheMap first = AudioCacheMap.read(context().openFileInput("first.cache"));
        assertTrue(first.isCached(uri));
        assertEquals(path, first.getPath(uri));
        assertFalse(cache.isItemCached(uri));
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        String path = downloadTrack();
        List<Intent> broadcasts = listen(BROADCAST + "DELETED");

        // Adding getCacheCapacity() new items on top of the downloaded one overflows the map by
        // one. With capacity N there are N+1 items, so the least recently used one, the track, is
        // dropped together with its file.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            cache.setItemStatus("http://host/" + i + ".mp3", CacheItem.ItemStatus.READY);
        }
        idle();

        assertFalse(cache.hasItem(url("/track.mp3")));
        assertFalse(new File(path).exists());
        assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The first new item stays, so the eviction took the track rather than the oldest added
        // item.
        assertTrue(cache.hasItem("http://host/0.mp3"));
    }
}
