/*
 * Exercises AudioCacheService end to end on Robolectric, with AndroidHost delivering started
 * intents and a local HTTP server answering every path with the same bytes. Each test acts either
 * through an intent passed to run or by calling the bound service directly, and then drains the
 * work with host.run. Every local broadcast the service sends is turned into a "NAME subject"
 * string in told, so the tests check the order of events as well as files on disk, item states and
 * how many requests reached the server.
 */
package com.bririvia.sherine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.bririvia.sherine.extra.";
    /**
     * The server returns these bytes for every path, so comparing them to the downloaded file
     * proves that the file holds the response body.
     */
    private static final byte[] SONG = "ID3 a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, as the name and the URI, file name or message they carry. */
    private final List<String> told = new ArrayList<>();
    /**
     * Shows when the service skipped the network: a cache hit or a download cancelled in the queue
     * leaves the count unchanged.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String song;
    private AudioCacheController cache;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Port 0 lets the system pick a free port, which is read back when the song URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A path ending in .html gets an HTML content type, which the service rejects with the
            // unacceptable_type error.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type",
                    page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length given here must equal the bytes written, or the exchange is cut short.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter has every category the intent carries, so
        // broadcasts that carry the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED")) {
            filter.addAction("com.bririvia.sherine.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                String file = intent.getStringExtra(EXTRA + "FILENAME");
                String message = intent.getStringExtra(EXTRA + "FILE");
                told.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + (uri != null ? uri : file != null ? file : message));
            }
        }, filter);
        // Binding first marks the service as bound, so AndroidHost.run skips the intent without an
        // action that the bind leaves among the started services.
        cache = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent action(String name) {
        String action = "com.bririvia.sherine.AudioCache.action." + name;
        // The intent names its component explicitly, which AndroidHost.run needs to load the
        // service class by name.
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private void run(Intent intent) throws Exception {
        // startService only records the intent; nothing reaches the service until host.run.
        app.startService(intent);
        host.run();
    }

    private String last() {
        // Throws if nothing has been told yet, so call it only after a broadcast is expected.
        return told.get(told.size() - 1);
    }

    @Test
    public void downloadsForABoundClient() throws Exception {
        PendingIntent play =
                PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY set, the pending intent is sent once the download ends; the check below
        // finds it as the first broadcast the app sent.
        run(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        File file = new File(cache.getFilePath(song));
        assertEquals(asList("DOWNLOADING " + song, "DOWNLOADED " + song), told);
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(song).state);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Again it is in the cache, unless OVERWRITE asks for it anew.
        run(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song));
        // A request answered from the cache still ends with the service out of the foreground.
        assertTrue(shadowOf((AudioCacheService) cache).isForegroundStopped());
        run(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(asList("DOWNLOADING " + song, "DOWNLOADED " + song, "ALREADY_IN_CACHE " + song,
                "DOWNLOADING " + song, "DOWNLOADED " + song), told);
        // Only the first download and the OVERWRITE one reached the server; the ALREADY_IN_CACHE
        // pass made no request.
        assertEquals(2, requests.get());
    }

    @Test
    public void failedOfflineAndCancelledDownloads() throws Exception {
        String page = song.replace(".mp3", ".html");
        cache.download(page);
        host.run();
        assertEquals(CacheItem.State.ERROR, cache.getItem(page).state);
        String type = "text/html; charset=utf-8";
        // For an error, the message extra carries the formatted string with the rejected content
        // type.
        assertEquals("ERROR " + app.getString(R.string.unacceptable_type, type), last());

        // Cancelled while it waits in the queue, the download never starts.
        cache.download(song);
        // Both calls come before host.run, so the queued download is cancelled before it starts;
        // the single request counted is the earlier .html one.
        cache.cancelDownload(song);
        host.run();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(song).state);
        assertEquals(1, requests.get());

        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline, and startDownload refuses at once,
        // returning false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(song, false, false, null));
        assertTrue(shadowOf((AudioCacheService) cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        cache.download(song);
        host.run();
        run(action("DELETE").putExtra(EXTRA + "FROM_URI", song));
        assertEquals("DELETED " + song, last());
        assertFalse(new File(cache.getFilePath(song)).exists());
        assertFalse(cache.isDownloaded(song));
    }

    @Test
    public void dropsTheEldestPastTheCacheSize() throws Exception {
        cache.download(song);
        host.run();
        // Adding 1024 newer entries after song pushes the map past its size, so song, the eldest,
        // is deleted while song + 0 (".../song.mp30"), the next oldest, stays.
        for (int i = 0; i < 1024; i++) {
            cache.setItemState(song + i, CacheItem.State.READY);
        }
        // The eviction and its DELETED broadcast happen only when the host runs the queued work.
        host.run();
        assertEquals("DELETED " + song, last());
        assertFalse(new File(cache.getFilePath(song)).exists());
        assertFalse(cache.hasItem(song));
        assertTrue(cache.hasItem(song + 0));
    }

    @Test
    public void savesOnlyIfChangedAndLoadsTheFileBack() throws Exception {
        cache.setCurrentFile("songs");
        host.run();
        cache.setItemAvailable(song, true);
        cache.setItemState(song, CacheItem.State.DOWNLOADED);
        // Cleared so that only the broadcasts from the two saves below are counted.
        told.clear();
        run(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing changed since the first save, so ONLY_IF_CHANGED makes this one send no
        // broadcast, and told holds a single SAVED.
        run(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(asList("SAVED songs"), told);

        // After a restart, with no map in memory, the file brings the item back.
        host.stop(AudioCacheService.class);
        // With the instance destroyed and null registered for "songs", the next setCurrentFile has
        // no map to reuse and must read the saved file, which it reports with LOADED.
        AudioCacheService.registerCache("songs", null);
        // stop removed the old instance, so bind creates a fresh service.
        cache = host.bind(AudioCacheService.class);
        cache.setCurrentFile("songs");
        host.run();
        assertEquals(asList("SAVED songs", "LOADED songs"), told);
        assertTrue(cache.isDownloaded(song));
    }

    @Test
    public void switchesAndMergesCacheFiles() throws Exception {
        cache.setCurrentFile("old");
        host.run();
        cache.setItemAvailable(song, true);
        cache.setItemState(song, CacheItem.State.DOWNLOADED);
        // Switching saves the old file's items and starts from an empty map for "new".
        cache.setCurrentFile("new");
        host.run();
        assertTrue(told.contains("SAVED old"));
        assertFalse(cache.hasItem(song));

        // Merges the items of "old" into the current map; afterwards the file "old" no longer
        // exists.
        cache.loadIfNotFound("old");
        host.run();
        assertEquals("LOADED old", last());
        assertTrue(cache.isDownloaded(song));
        assertFalse(app.getFileStreamPath("old").exists());
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws Exception {
        cache.setCurrentFile("first");
        host.run();
        cache.download(song);
        // Both calls precede host.run, so the download finishes after the switch, yet it is
        // recorded in "first", the file that was current when it was asked for.
        cache.setCurrentFile("second");
        host.run();
        assertTrue(told.contains("DOWNLOADED " + song));
        assertFalse(cache.hasItem(song));
        // Opening the map straight from the file shows the record reached disk and not only
        // memory.
        assertTrue(AudioCacheMap.open(app, "first").isDownloaded(song));
    }
}
