/*
 * Exercises the download cache without Android's worker threads. A test starts a job on
 * AudioCacheService, takes the intent that job started from the shadow application with next(),
 * runs that IntentService's onHandleIntent on the test thread by reflection, and idles the main
 * looper so local broadcasts reach the receiver. A loopback HTTP server answers by path with a
 * full audio body, a 404, an HTML page or a slow chunked stream. Broadcasts accumulate in received
 * for the whole test, and await() scans them for an action suffix. Entries are checked both in the
 * service's current map and in cache files read back with AudioCacheMap.
 */
package com.zendelio.music.smratdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache's jobs through AudioCacheService's own intents, with the loader, saver,
 * updater and downloader run as the host would run them, against an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra name the cache intents carry.
     */
    private static final String X = "com.zendelio.music.smratdev.extra.";
    /**
     * 40000 bytes served as the audio body; setUp fills it with a repeating 0..255 byte pattern so
     * that a copy with wrong bytes does not compare equal.
     */
    private static final byte[] BODY = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service built by newService, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // At each download PROGRESS broadcast, the notification posted under
            // audio_download_notification is captured, so a test can check what the progress bar
            // showed mid-download; only the download test registers for PROGRESS.
            if (intent.getAction().endsWith("PROGRESS")) {
                progressShown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };
    private Notification progressShown;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /page are sent as HTML and all others as audio/mpeg, whatever
            // their status.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) {
                    // A length of 0 makes the response chunked; 200 chunks of 1000 bytes at 50 ms
                    // each take about 10 s, long enough to cancel mid-download.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 200; i++) {
                        out.write(BODY, 0, 1000);
                        out.flush();
                        Thread.sleep(50);
                    }
                } else {
                    // Other paths get the whole 40000-byte body with its length declared, which is
                    // the progress maximum the download test checks.
                    exchange.sendResponseHeaders(200, BODY.length);
                    out.write(BODY);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        IntentFilter filter = new IntentFilter();
        // Six AudioCache actions, plus the loader's FILE_NOT_FOUND added next.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.zendelio.music.smratdev.AudioCache.broadcast." + action);
        }
        filter.addAction("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService newService() {
        // create() runs onCreate only; the tests call onStartCommand themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private Intent next() {
        // Removes and returns the oldest intent passed to startService, or null when none is left;
        // tests also call it just to discard intents they do not run.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs one started intent the way its IntentService would, then delivers the broadcasts. */
    private static void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        // A fresh instance, built and created with the intent, runs it.
        handle(Robolectric.buildService(type, intent).create().get(), intent);
        idle();
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is looked up on the concrete class and made
        // accessible; it must be declared there, not only inherited, and anything it throws
        // arrives wrapped in InvocationTargetException.
        Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where LocalBroadcastManager delivers
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until a broadcast of the action arrives (AsyncTask results), at most five seconds. */
    private Intent await(String action) throws InterruptedException {
        // 500 rounds of idling plus a 10 ms sleep give about five seconds; received is never
        // cleared here, so an earlier broadcast with the same suffix is returned again.
        for (int i = 0; i < 500; i++) {
            idle();
            for (Intent intent : received) {
                // Matching is by suffix, so a bare DELETED or a longer AudioCache.broadcast.ERROR
                // both work.
                if (intent.getAction().endsWith(action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static Intent command(String action, String uri) {
        // An AudioCache command for one remote URI, carried in FROM_URI.
        return new Intent("com.zendelio.music.smratdev.AudioCache.action." + action).putExtra(X + "FROM_URI", uri);
    }

    /** Stands for the screen's "cache and play" intent. */
    private PendingIntent play() {
        // An immutable service PendingIntent to AudioCacheLoader with action PLAY; once the
        // service sends it, the started intent comes out of next() with that action.
        return PendingIntent.getService(app, 1, new Intent("PLAY", null, app, AudioCacheLoader.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /** An entry downloaded earlier, its file on disk. */
    private static File cached(AudioCacheService service, String uri, String name) throws IOException {
        // Sets the name and the downloaded flag, then writes BODY at the path the service derives
        // from the name; mkdirs lets a name with a folder part, such as stuck/inner.mp3, be
        // written.
        service.currentMap.setFileName(uri, name);
        service.setItemFlag(uri, true);
        File file = new File(service.getItemPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        return file;
    }

    @Test
    public void downloadFetchesIntoCacheThenPlays() throws Exception {
        AudioCacheService service = newService();
        String uri = url + "/song.mp3";
        // heard after the service has shown the progress
        IntentFilter progress = new IntentFilter("com.zendelio.music.smratdev.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // The same receiver gets a second filter, just for download progress.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, progress);
        service.onStartCommand(command("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play()), 0, 1);
        // Straight after the command, the entry is queued and a foreground notification is up,
        // before the downloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, service.currentMap.getState(uri));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The intent the command started goes to FileDownloader, which fetches the 40000 bytes
        // from the server.
        handle(FileDownloader.class, next());

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.currentMap.getState(uri));
        assertTrue(service.getItem(uri).pinned);
        Intent done = await("AudioCache.broadcast.DOWNLOADED");
        String path = done.getStringExtra(X + "TO_PATH");
        assertEquals(service.getItemPath(uri), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // AUTOPLAY fires the PendingIntent once the file is in.
        assertEquals("PLAY", next().getAction());
        // The progress maximum equals the declared 40000-byte length.
        assertEquals(BODY.length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedCopyOrNoNetworkStartsNoDownload() throws Exception {
        AudioCacheService service = newService();
        String uri = url + "/kept.mp3";
        File file = cached(service, uri, "kept.mp3");
        // With a cached file present, the call returns true and reports the existing path without
        // fetching anything.
        assertTrue(service.download(uri, false, true, play()));
        Intent already = await("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), already.getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.currentMap.getState(uri));
        assertEquals("cache and play plays the cached copy", "PLAY", next().getAction());

        // With no active network, download returns false and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url + "/other.mp3"));
        assertNull(next());
        // neither call leaves the service in the foreground with a download notification
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = newService();
        String uri = url + "/slow.mp3";
        service.download(uri);
        Intent request = next();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        File file = new File(service.getItemPath(uri));
        // Handling runs on its own thread, because the slow body blocks it for about 10 s while
        // the test thread cancels.
        Thread thread = new Thread(() -> {
            try {
                handle(downloader, request);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        // Waits up to about 5 s for the first bytes to reach disk, so the cancel lands
        // mid-download.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        Intent cancel = new Intent("com.zendelio.music.smratdev.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis());
        // Sent to the same downloader instance that is running the request.
        downloader.onStartCommand(cancel, 0, 2);
        // join waits at most 5 s, so isAlive below shows the download stopped early instead of
        // running its full 10 s.
        thread.join(5000);
        idle();

        assertFalse(thread.isAlive());
        assertEquals(CacheItem.CacheState.CANCELLED, service.currentMap.getState(uri));
        assertFalse(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void httpErrorOrHtmlPageIsAnError() throws Exception {
        AudioCacheService service = newService();
        for (String uri : new String[]{url + "/missing.mp3", url + "/page.mp3"}) {
            // Cleared for each URI so await finds this URI's ERROR and not the previous one's.
            received.clear();
            service.download(uri);
            handle(FileDownloader.class, next());
            // Both a 404 and a 200 answered as text/html end in ERROR with no file left behind.
            assertEquals(uri, CacheItem.CacheState.ERROR, service.currentMap.getState(uri));
            assertNotNull(uri, await("AudioCache.broadcast.ERROR"));
            assertFalse(uri, service.currentMap.isDownloaded(uri));
            assertFalse(uri, new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesLocalCopyOrReportsFailure() throws Exception {
        AudioCacheService service = newService();
        String uri = url + "/gone.mp3";
        File file = cached(service, uri, "gone.mp3");
        // DELETE removes the file and clears the downloaded flag.
        service.onStartCommand(command("DELETE", uri), 0, 1);
        Intent deleted = await("DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.currentMap.isDownloaded(uri));

        // a directory with a file in it cannot be deleted
        String stuck = url + "/stuck.mp3";
        File dir = new File(cached(service, stuck, "stuck/inner.mp3").getParent());
        // The item's name becomes the folder itself, so the delete aims at a folder that still
        // holds inner.mp3.
        service.currentMap.setFileName(stuck, "stuck");
        service.onStartCommand(command("DELETE", stuck), 0, 2);
        Intent error = await("AudioCache.broadcast.ERROR");
        // The error names the URI in FILE, and both the folder and the downloaded flag stay.
        assertEquals(stuck, error.getStringExtra(X + "FILE"));
        assertTrue(dir.exists());
        assertTrue(service.currentMap.isDownloaded(stuck));
    }

    @Test
    public void cacheRoundTripsThroughItsFile() throws Exception {
        AudioCacheService first = newService();
        first.currentFile = "round.dat";
        String uri = url + "/a.mp3";
        cached(first, uri, "a.mp3");
        first.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        first.setItemProgress(uri, 1234);
        first.setItemStatus(url + "/b.mp3", CacheItem.CacheState.QUEUED);
        // With ONLY_IF_CHANGED, a second save with nothing changed starts no saver.
        Intent save = new Intent("com.zendelio.music.smratdev.AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        first.onStartCommand(save, 0, 1);
        handle(AudioCacheSaver.class, next());
        assertEquals("round.dat", await("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        first.onStartCommand(save, 0, 2);
        assertNull("nothing changed since the save", next());
        // The first service is destroyed and null is registered under the name, so the second
        // service's entries must come from the file.
        controllers.remove(0).destroy();
        AudioCacheService.registerMap("round.dat", null);

        AudioCacheService second = newService();
        second.currentFile = "round.dat";
        // The loader reads round.dat back; the state, the progress and the queued entry all
        // survive.
        second.onStartCommand(new Intent("com.zendelio.music.smratdev.AudioCache.action.LOAD_CACHE"), 0, 1);
        handle(AudioCacheLoader.class, next());
        assertNotNull(await("AudioCache.broadcast.LOADED"));
        assertTrue(second.containsItem(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(uri).state);
        assertEquals(1234, second.getItem(uri).progress);
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem(url + "/b.mp3").state);

        // a load of another cache file switches to it
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded(url + "/c.mp3", true);
        other.write(app.getFileStreamPath("other.dat"));
        // A FILENAME extra makes the load switch currentFile and the current map.
        second.onStartCommand(new Intent("com.zendelio.music.smratdev.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "other.dat"), 0, 2);
        handle(AudioCacheLoader.class, next());
        assertEquals("other.dat", second.currentFile);
        assertTrue(second.currentMap.isDownloaded(url + "/c.mp3"));

        // A missing file produces both the loader's FILE_NOT_FOUND and an AudioCache ERROR.
        Intent load = new Intent("com.zendelio.music.smratdev.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "absent.dat");
        second.onStartCommand(load, 0, 2);
        handle(AudioCacheLoader.class, next());
        assertNotNull(await("FILE_NOT_FOUND"));
        assertNotNull(await("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void mergeFoldsOldCacheFileIntoCurrent() throws Exception {
        AudioCacheService service = newService();
        String kept = url + "/kept.mp3";
        String twice = url + "/twice.mp3";
        // twice is on disk as twice.mp3 before the switch; the old file's map also names it
        // twice.mp3 and marks kept as downloaded.
        File twiceOld = cached(service, twice, "twice.mp3");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(kept, "kept.mp3");
        old.setDownloaded(kept, true);
        old.setFileName(twice, "twice.mp3");
        old.setDownloaded(twice, true);
        File oldFile = app.getFileStreamPath("old.dat");
        old.write(oldFile);

        // switchToCache starts an intent, which next() discards unrun.
        service.switchToCache("current.dat", false);
        next();
        service.setItemStatus(url + "/new.mp3", CacheItem.CacheState.QUEUED);
        // The current map gets its own copy of twice, named twice-1.mp3.
        File twiceNew = cached(service, twice, "twice-1.mp3");
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old.dat").putExtra(X + "MERGE_AND_DELETE", true);
        // Merging folds old.dat into the current map: kept is added, new.mp3 stays queued,
        // current.dat keeps its map, and old.dat is unregistered and marked not found.
        handle(AudioCacheLoader.class, merge);

        assertTrue(service.currentMap.isDownloaded(kept));
        assertEquals(CacheItem.CacheState.QUEUED, service.currentMap.getState(url + "/new.mp3"));
        assertSame(service.currentMap, AudioCacheService.getMap("current.dat"));
        assertNull(AudioCacheService.getMap("old.dat"));
        assertTrue(AudioCacheService.isNotFound(service, "old.dat"));
        // the current map's second copy of a track the old file also kept is deleted
        assertEquals(twiceNew.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
        // twice then points at the old file's copy.
        assertEquals(twiceOld.getPath(), service.getItemPath(twice));
        // The old cache file may disappear later, so its absence is polled for up to about 5 s.
        for (int i = 0; i < 500 && oldFile.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(oldFile.exists());
        assertFalse(twiceNew.exists());
    }

    @Test
    public void downloadForFormerCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = newService();
        // The download is requested while former.dat is current, and the switch to latter.dat
        // happens before the downloader runs.
        service.switchToCache("former.dat", false);
        next();
        String uri = url + "/late.mp3";
        service.download(uri);
        Intent request = next();
        service.switchToCache("latter.dat", false);
        next();
        handle(FileDownloader.class, request);

        // The downloader's next started intent is SET_DOWNLOADED for the updater, which writes the
        // result into former.dat.
        Intent update = next();
        assertEquals("com.zendelio.music.smratdev.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        handle(AudioCacheUpdater.class, update);
        AudioCacheMap former = new AudioCacheMap(null);
        former.read(app.getFileStreamPath("former.dat"));
        assertTrue(former.isDownloaded(uri));
        assertTrue(new File(former.getPath(uri)).exists());
        assertNotNull(await("AudioCache.broadcast.DOWNLOADED"));
        // latter.dat's map never gets the entry.
        assertFalse(service.containsItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
