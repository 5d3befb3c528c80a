package com.zendelio.music.smratdev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's opening, playback, modes, row playback actions and options menu, driven through its
 * views and menus with the services hosted by {@link StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio585468PlaybackTest {
    private static final String MANAGER = "com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The playlist manager's broadcasts, by their last name part. */
    private final List<String> managed = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            managed.add(intent.getAction().substring(MANAGER.length()));
        }
    };
    private ActivityController<Audio585468> controller;
    private Audio585468 screen;

    @Before
    public void setUp() {
        StartExample.bindServices();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(MANAGER + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void start() throws Exception {
        managed.clear();
        controller = Robolectric.buildActivity(Audio585468.class).setup();
        screen = controller.get();
        StartExample.host();
    }

    /** A restart of the app: the screen closes, a new process has new services. */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        StartExample.host();
        StartExample.bindServices();
        start();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        StartExample.host();
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void assertIdleBar() {
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void opensWithShippedPlaylistThenWithSavedOne() throws Exception {
        start();
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managed);
        assertTrue(app.getFileStreamPath("Audio585468_playlist.json").exists());
        assertEquals(screen.getString(R.string.Audio585468_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertIdleBar();

        restart();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managed);
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView) rows().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertIdleBar();
    }

    @Test
    public void rowPlaysAndBarControlsActOnService() throws Exception {
        start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioService service = StartExample.audioService;
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        StartExample.host();
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(first, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getPaddingLeft(), y, 0));
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.6f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        StartExample.host();
        System.out.println("seek " + service.getPosition() + " " + text(R.id.time_current) + " w " + seekBar.getWidth());
    }
}
