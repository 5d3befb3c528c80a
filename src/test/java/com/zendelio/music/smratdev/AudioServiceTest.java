/*
 * Drives the playback service directly through onStartCommand with action intents and checks what
 * it reports. A receiver on the local broadcast manager turns every STATE_CHANGED and
 * POSITION_CHANGED broadcast into one entry of the shared events list. A create listener keeps the
 * newest ShadowMediaPlayer in player, so tests can end a track or read its data source. Every
 * start and track end is followed by idling the main looper, because results and broadcasts arrive
 * there. The tests cover the state sequence, streaming versus cached sources, repeat and shuffle
 * at the end of a track, and loading a saved playlist before play.
 */
package com.zendelio.music.smratdev;

import static java.util.Arrays.asList;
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
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service's jobs through its action intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.zendelio.music.smratdev.audio.action.";
    private static final String EXTRA = "com.zendelio.music.smratdev.extra.";
    private static final String BROADCAST = "com.zendelio.music.smratdev.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ShadowMediaPlayer player;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a 2000 ms duration and no preparation delay, which is
                // why getDuration is expected to be 2000.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                // Overwritten on each new MediaPlayer, so after a track change endTrack and
                // getDataSource act on the player in use.
                player = shadow;
            }
        });
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A state broadcast records its STATE text. Any other, such as a position change,
                // records "seek" and its SEEK_POSITION, so seekTo(500) adds "seek 500" and a
                // missing extra would add "seek -1".
                events.add(state != null ? state : "seek " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
            }
        }, filter);
        // Created only after the receiver is registered, so broadcasts sent from its creation on
        // are recorded.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Intent action(String name) {
        return new Intent(ACTION + name, null, app, AudioService.class);
    }

    private void start(Intent intent) {
        // Robolectric starts no service by itself, so the intent goes straight to onStartCommand.
        // Idling the main looper then runs what the service posted there, including local
        // broadcast deliveries, before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        Intent play = action("PLAY");
        play.putExtra(EXTRA + "TRACK_INDEX", index);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        start(play);
    }

    private void endTrack() {
        // Fakes the end of playback on the current player; the tests then expect the next track to
        // follow the repeat and shuffle modes.
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's fixed playlist: two asset clips, a remote file and a live stream. */
    private Playlist appPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audio585468/playlist_1024289_872899_585468";
        // Items come from four parallel resource arrays. Index 1 is expected to play from a local
        // source and index 2 to stream.
        builder.setTracks(app.getResources().getStringArray(R.array.Audio585468_track_files),
                app.getResources().getStringArray(R.array.Audio585468_track_titles),
                app.getResources().getStringArray(R.array.Audio585468_track_descriptions),
                app.getResources().getStringArray(R.array.Audio585468_track_types));
        return builder.build();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() throws Exception {
        Playlist playlist = appPlaylist();
        service.setPlaylist(playlist);

        play(1);
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
        start(action("PAUSE"));
        // A second PLAY of the same track after PAUSE resumes it: the expected list holds
        // "Preparing" only once, before the first "Playing".
        play(1);
        // seekTo is a direct call rather than an intent, so the looper is idled by hand to deliver
        // the POSITION_CHANGED broadcast.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        start(action("STOP"));
        assertEquals(asList("Preparing", "Playing", "Paused", "Playing", "seek 500", "Stopped"), events);
        // After STOP the position reads -1.
        assertEquals(-1, service.getPosition());

        play(2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // A streaming item's uri goes to the player unchanged as its data source.
        assertEquals(DataSource.toDataSource(playlist.getItem(2).uri), player.getDataSource());
        // The state is also kept on the playlist object itself, not only in the service.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // a downloaded copy in the screen's cache is played instead of the stream
        AudioCacheMap.directory = app.getCacheDir().getPath();
        AudioCacheMap cache = new AudioCacheMap(null);
        String uri = playlist.getItem(2).uri;
        cache.setFileName(uri, "evening.mp3");
        cache.setDownloaded(uri, true);
        // createNewFile returns true only if the file did not exist yet, so a file left from
        // another run would fail this line.
        assertTrue(new File(cache.getPath(uri)).createNewFile());
        // The map is registered under the cache file name and cleared again right after the play,
        // so the static registry does not carry it into other tests.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        // Stopping first makes the next PLAY start from Stopped, as the first play of index 2 did,
        // rather than from Playing.
        start(action("STOP"));
        play(2);
        AudioCacheService.registerMap("audio_cache.dat", null);
        assertFalse(service.isStreaming());
        // The player now reads the cached file's path, and isStreaming is false for it.
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), player.getDataSource());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() {
        Playlist playlist = appPlaylist();
        service.setPlaylist(playlist);

        // With the default repeat mode, the end of index 3 stops playback and leaves the index at
        // 3 instead of moving on.
        play(3);
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK replays the same item: index 2 ends and index 2 plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last item, 3, back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        // A fixed shuffle order replaces the random one, and moves follow its positions. From 0
        // (position 1) the end of the track goes to 3, NEXT goes to 1, PREV goes back to 3 and
        // PREV again goes to 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(asList(2, 0, 3, 1));
        endTrack();
        assertEquals(3, playlist.getCurrentIndex());
        start(action("NEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        start(action("PREV"));
        start(action("PREV"));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAnotherPlaylistHasTheManagerLoadItFirst() {
        // Saves the app playlist to the manager's file through its SAVE intent, then clears the
        // manager's current playlist so the only copy is the one on disk.
        Playlist saved = appPlaylist();
        Audio585468_PlaylistManager.setCurrentPlaylist(saved);
        Audio585468_PlaylistManager manager =
                Robolectric.buildService(Audio585468_PlaylistManager.class).create().get();
        manager.onHandleIntent(PlaylistManagerTest.intent(app, "SAVE"));
        Audio585468_PlaylistManager.setCurrentPlaylist(null);

        Intent play = action("PLAY");
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        // A PLAYLIST_ID together with a PendingIntent for the manager's LOAD; the test expects the
        // service to send that intent rather than play at once.
        play.putExtra(EXTRA + "PLAYLIST_ID", saved.playlistId);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio585468_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE), 0));
        start(play);
        // Sending the PendingIntent is recorded as a started service. The test hands it to the
        // manager by hand and idles so the load's results reach the service.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(PlaylistManagerTest.PREFIX + "action.LOAD", load.getAction());
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        // The service holds a playlist read back from the file, so it is compared with matches,
        // and item 2 of it is playing.
        assertTrue(saved.matches(service.getPlaylist()));
        assertEquals(saved.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
