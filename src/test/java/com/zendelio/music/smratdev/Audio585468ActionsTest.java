/*
 * Each test starts a loopback HTTP server, binds the app's services through StartExample, builds
 * the screen, and puts a live stream at row 1 and a remote file at row 2, leaving row 0 as its
 * asset clip. Actions are reached with pick, which long-presses a row, clicks a menu entry by its
 * title and idles the main looper. Results that finish later are awaited by polling with short
 * sleeps. Started intents, requested permissions and toasts are read back through Robolectric
 * shadows.
 */
package com.zendelio.music.smratdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screen's row actions as a user reaches them through a row's long-press menu: share, track
 * info, device sounds and the download cache; remote rows point at an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585468ActionsTest {
    /**
     * Served as the audio body for every path but /7.html: 30000 zero bytes, compared byte for
     * byte with the cached file.
     */
    private static final byte[] BODY = new byte[30000];
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts /7.html requests, so a test can tell when a track info look reached the network.
     */
    private final AtomicInteger statusReads = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while a test swaps it. Read in field
     * order current, online, peak, max, unique, bitrate, title, it gives 12 listeners, 9 unique,
     * peak 40, maximum 500 and 128 kbps, as the expected dialog text shows.
     */
    private volatile String statusPage = "12,1,40,500,9,128,Band - Song";
    private HttpServer server;
    private String live;
    private String remote;
    private ActivityController<Audio585468> controller;
    private Audio585468 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the status page path gets the status text; any other path gets the audio body.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = status ? statusPage.getBytes("UTF-8") : BODY;
            if (status) {
                statusReads.incrementAndGet();
            }
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            // The fixed length lets the client see where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        live = base + "/live";
        remote = base + "/evening.mp3";
        // Services are bound before the screen is built and closed again in tearDown.
        StartExample.bindServices();
        controller = Robolectric.buildActivity(Audio585468.class).setup();
        screen = controller.get();
        StartExample.host();
        // the screen and its service share the loaded list: its remote rows go to the server
        Playlist playlist = StartExample.audioService.getPlaylist();
        // Rows are replaced in the shared list after setup; row 0 stays the asset clip the tests
        // call Tone A.
        playlist.items.set(1, new AudioItem(live, "Radio", "A live stream", AudioItem.TYPE_LIVE));
        playlist.items.set(2, new AudioItem(remote, "Evening", "A remote file", AudioItem.TYPE_REMOTE));
    }

    @After
    public void tearDown() {
        // The screen goes down through pause, stop and destroy before its services are closed and
        // the server stops without delay.
        controller.pause().stop().destroy();
        StartExample.closeServices();
        server.stop(0);
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void pick(int row, int entry) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their shown title against the string resource.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry has that title, so it also checks that the row offers the
        // action.
        fail("row " + row + " offers no " + screen.getString(entry));
    }

    private String sent() {
        // Each call takes the next started activity, so a second call reads the next share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsListeningTo() throws Exception {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Clicking row 2 makes it the current track; sharing it through the options menu adds its
        // uri, while the row 0 clip is shared without one.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        StartExample.host();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening " + remote, sent());

        pick(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", sent());
    }

    /** Waits for the track info dialog, reads its title, status and description, and closes it. */
    private String[] info() throws InterruptedException {
        // Up to 500 rounds of idling and a 10 ms sleep, about five seconds, since lookups finish
        // on background threads and post their results.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A title_text view marks the track info dialog among other dialogs.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                // A hidden status view counts as empty text.
                TextView status = (TextView) dialog.findViewById(R.id.shoutcast_text);
                String[] shown = {((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
                        status.getVisibility() == View.VISIBLE ? status.getText().toString() : "",
                        ((TextView) dialog.findViewById(R.id.description_text)).getText().toString()};
                ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Robolectric prepares a managed dialog only when it creates it, Android at every show
                screen.removeDialog(2);
                return shown;
            }
            Thread.sleep(10);
        }
        // Thrown after about five seconds without a track info dialog.
        throw new AssertionError("no track info");
    }

    @Test
    public void trackInfoForClipFileAndStream() throws Exception {
        pick(0, R.string.audio_context_menu_track_info);
        assertArrayEquals(new String[]{"Tone A", "", "A one-second tone at 440 Hz"}, info());
        pick(2, R.string.audio_context_menu_track_info);
        assertArrayEquals(new String[]{"Evening", "", "A remote file"}, info());
        // The live row puts the stream title under its title after a blank line and shows the
        // parsed status; it is the only look so far that reads /7.html, hence the count of 1.
        pick(1, R.string.audio_context_menu_track_info);
        assertArrayEquals(new String[]{"Radio\n\nBand - Song", "Server is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMaximum listeners: 500\nBitrate: 128 kbps", "A live stream"}, info());
        assertEquals(1, statusReads.get());

        // a page that is no status list is read once; the next look skips the network
        statusPage = "<html><body>Welcome</body></html>";
        pick(1, R.string.audio_context_menu_track_info);
        assertArrayEquals(new String[]{"Radio", "", "A live stream"}, info());
        // The failed look stores the live uri in lastBadHtml.
        assertEquals(live, screen.lastBadHtml);
        pick(1, R.string.audio_context_menu_track_info);
        assertArrayEquals(new String[]{"Radio", "", "A live stream"}, info());
        // Two looks at the live row after the swap raise the count from 1 to only 2.
        assertEquals(2, statusReads.get());
    }

    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package, allowed or errored, which
        // decides whether the screen prompts for that permission first.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's prompt with the button. */
    private void prompt(int message, int button) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the latest dialog is the expected prompt before pressing the button.
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundPromptsThenSetRingtoneService() throws Exception {
        // Storage is mounted so the request gets past the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(false);
        pick(0, R.string.audio_context_menu_notification_sound);
        prompt(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Accepting the prompt opens the write settings screen for this package.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        canWrite(true);
        // Returning with the app op now allowed moves on to the storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // The notification sound asks for storage with request code 2; the refusal test answers
        // the ringtone request with code 1.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // The permission result is delivered by hand with the same code, after which the service
        // start is checked.
        screen.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The service gets the row's item and the notification type under SetRingtoneService's
        // prefixed keys.
        assertEquals(StartExample.audioService.getPlaylist().getItem(0),
                set.getParcelableExtra("com.zendelio.music.smratdev.SetRingtoneService.AUDIO_ITEM"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                set.getIntExtra("com.zendelio.music.smratdev.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void soundRefusalsAndLiveStreamSetNothing() throws Exception {
        // the settings screen left without the permission, then Cancel on the prompt
        canWrite(false);
        pick(0, R.string.audio_context_menu_alarm_sound);
        prompt(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        pick(0, R.string.audio_context_menu_alarm_sound);
        prompt(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // The first settings intent was already taken above, so null here means Cancel opened no
        // second one, and no permission has been asked in either round.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNull(shadowOf(screen).getLastRequestedPermission());

        canWrite(true);
        pick(0, R.string.audio_context_menu_ringtone);
        shadowOf(app).denyPermissions(STORAGE);
        // The denial is delivered with request code 1.
        screen.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(STORAGE);
        pick(0, R.string.audio_context_menu_ringtone);
        // Storage was never mounted in this test, so the ringtone stops at the storage check.
        assertEquals("No external storage: unable to set ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // No path in this test reaches SetRingtoneService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cacheActionsThroughTheCacheService() throws Exception {
        AudioCacheService cache = StartExample.cacheService;
        pick(2, R.string.audio_context_menu_cache_and_play);
        StartExample.host();
        File file = new File(cache.getItemPath(remote));
        // Cache and play leaves exactly the served body on disk, pinned, with the row's title in
        // track_title and playback running.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(remote).pinned);
        assertEquals("Evening", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(StartExample.audioService.isPlaying());

        pick(2, R.string.audio_context_menu_delete_download);
        // The pin is polled for up to about five seconds, idling the main looper each round, since
        // the delete has not finished when pick returns.
        for (int i = 0; i < 500 && cache.getItem(remote).pinned; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(cache.getItem(remote).pinned);
        assertFalse(file.exists());

        pick(2, R.string.audio_context_menu_download);
        // Download alone only queues the item.
        assertEquals(CacheItem.CacheState.QUEUED, cache.currentMap.getState(remote));
        pick(2, R.string.audio_context_menu_cancel_download);
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if ("com.zendelio.music.smratdev.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // Android hands each intent to the downloader's onStartCommand as it arrives
                Robolectric.buildService(FileDownloader.class, intent).create().get().onStartCommand(intent, 0, 1);
            }
        }
        StartExample.host();
        // Once the cancel has been handled, the state is CANCELLED and no file is left.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.currentMap.getState(remote));
        assertFalse(file.exists());
    }
}
