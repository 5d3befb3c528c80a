/*
 * Runs the playlist manager's intents synchronously through onHandleIntent and checks the local
 * broadcasts each one sends. Every intent comes from the intent helper, so all carry the same file
 * name. The handle helper reduces the broadcasts to short NAME or NAME:STATUS strings for
 * comparison. The manager's current playlist is static state, set and cleared through
 * setCurrentPlaylist between steps. One test also starts a playback service that waits on a
 * pending LOAD, to see the expansion handed to it. The tests cover expand-then-save; a load of a
 * fresh, stale, unreadable or missing file; a save with no playlist; and cancellation.
 */
package com.zendelio.music.smratdev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's jobs through its own intents: expand, save, load, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared with the playback test, which builds manager intents with it and checks a LOAD action
     * against it.
     */
    static final String PREFIX = "com.zendelio.music.smratdev.Audio585468.PlaylistManager.";
    static final String EXTRA = "com.zendelio.music.smratdev.PlaylistManager.extra.";
    /**
     * A file in the app's private storage; one test overwrites it with openFileOutput and removes
     * it with deleteFile.
     */
    static final String FILE = "Audio585468_playlist.json";
    private static final String ID = "Audio585468/playlist_1024289_872899_585468";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private Audio585468_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            // Each action is PREFIX + "broadcast." plus a name. All five outcomes are caught, so a
            // test also sees any broadcast it does not expect.
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audio585468_PlaylistManager.class).create().get();
    }

    /**
     * Package-visible so the playback test can build SAVE intents with the same FILENAME extra.
     */
    static Intent intent(Context context, String action) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio585468_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /** The broadcasts the intent gives, as NAME or NAME:STATUS. */
    private List<String> handle(Intent intent) {
        // Cleared first so the list holds only this intent's broadcasts.
        received.clear();
        // Called directly, so the work runs on the test thread; idling then delivers the local
        // broadcasts it queued.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            // Keeps the text after the last dot: a PREFIX + "broadcast.PLAYLIST_SAVED" action
            // gives "PLAYLIST_SAVED". A not-loaded broadcast with a STATUS of STALE becomes
            // "PLAYLIST_NOT_LOADED:STALE".
            String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            names.add(status == null ? name : name + ":" + status);
        }
        return names;
    }

    /** The screen's placeholder for an expansion: no tracks, the stored modes. */
    private Playlist placeholder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // A repeat mode other than the default, so later asserts can tell it survived expansion,
        // saving and loading.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerName = "com.zendelio.music.smratdev.Audio585468";
        return builder.build();
    }

    private Intent expandIntent() {
        Intent expand = intent(app, "EXPAND");
        // The extras carry the resource IDs of the four arrays, not their contents.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio585468_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio585468_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio585468_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio585468_track_types);
        // This flag is why the expansion is expected to broadcast PLAYLIST_SAVED right after
        // PLAYLIST_EXPANDED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        Playlist before = placeholder();
        // The expanded playlist is expected to keep this index.
        before.currentIndex = 1;
        Audio585468_PlaylistManager.setCurrentPlaylist(before);
        // the playback service waits for this playlist to play its second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service gets a PLAY for index 1 of this ID with a pending LOAD. The looper is not
        // idled, so the service is still waiting when the expansion runs.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent("com.zendelio.music.smratdev.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.zendelio.music.smratdev.extra.TRACK_INDEX", 1);
        play.putExtra("com.zendelio.music.smratdev.extra.PLAYLIST_ID", ID);
        play.putExtra("com.zendelio.music.smratdev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, intent(app, "LOAD"), 0));
        service.onStartCommand(play, 0, 1);

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        Playlist expanded = Audio585468_PlaylistManager.getCurrentPlaylist();
        // The waiting service receives the manager's expanded object itself, not a loaded copy,
        // and has moved to its item 1.
        assertSame(expanded, service.getPlaylist());
        assertEquals(expanded.getItem(1), service.getCurrentItem());
        String[] files = app.getResources().getStringArray(R.array.Audio585468_track_files);
        String[] types = app.getResources().getStringArray(R.array.Audio585468_track_types);
        // The expansion made one item per file entry, each field taken from the matching array
        // index.
        assertEquals(files.length, expanded.size());
        assertEquals(files[2], expanded.getItem(2).uri);
        assertEquals(types[3], expanded.getItem(3).type);
        assertEquals(ID, expanded.playlistId);
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // With no playlist in memory, LOAD must read the file the expansion saved.
        Audio585468_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(Audio585468_PlaylistManager.createLoadIntent(app, FILE)));
        // The load records FRESH as the manager's status.
        assertEquals(PlaylistManagerStatus.FRESH, Audio585468_PlaylistManager.readStatus(app));
        Playlist loaded = Audio585468_PlaylistManager.getCurrentPlaylist();
        // Items from the file equal the expanded ones, and the ID, index and repeat mode survive
        // the round trip.
        assertEquals(expanded.items, loaded.items);
        assertEquals(ID, loaded.playlistId);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        Audio585468_PlaylistManager.setCurrentPlaylist(placeholder());
        // SAVE writes the placeholder so the following loads have a file to judge.
        assertEquals(asList("PLAYLIST_SAVED"), handle(intent(app, "SAVE")));

        // Sleeping 10 ms makes the file older than the 5 ms MAX_AGE_MILLISECS below, so the load
        // reports STALE instead of loading.
        Thread.sleep(10);
        Intent load = intent(app, "LOAD");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), handle(load));

        // Text that is not a playlist makes the load report ERROR_LOADING through
        // PLAYLIST_NOT_LOADED.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(intent(app, "LOAD")));

        // Once the file is gone, the status is NOT_FOUND.
        app.deleteFile(FILE);
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(intent(app, "LOAD")));

        Intent noName = intent(app, "LOAD");
        // Replacing the helper's FILENAME with an empty one turns the outcome into a general ERROR
        // broadcast rather than PLAYLIST_NOT_LOADED.
        noName.putExtra(EXTRA + "FILENAME", "");
        assertEquals(asList("ERROR:ERROR_LOADING"), handle(noName));
    }

    @Test
    public void saveWithoutPlaylistFailsAndCancelStopsLoadAndExpansion() {
        Audio585468_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE has nothing to write and broadcasts ERROR:ERROR_SAVING.
        assertEquals(asList("ERROR:ERROR_SAVING"), handle(intent(app, "SAVE")));

        // CANCEL goes through onStartCommand rather than onHandleIntent. The LOAD and the EXPAND
        // after it both report cancellation, so one CANCEL stops more than the next intent.
        manager.onStartCommand(intent(app, "CANCEL"), 0, 1);
        assertEquals(asList("ERROR:CANCELLED_LOADING"), handle(intent(app, "LOAD")));
        // A playlist is present here, and the expansion still reports CANCELLED_EXPANDING.
        Audio585468_PlaylistManager.setCurrentPlaylist(placeholder());
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), handle(expandIntent()));
    }
}
