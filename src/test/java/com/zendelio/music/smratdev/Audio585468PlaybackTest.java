/*
 * Drives the playlist screen end to end under Robolectric. Each test opens it with start(), acts
 * through clicks, long-press context menus, options menu items or touch events, lets
 * StartExample.host run, and then reads the results from the views, the AudioService, the cache
 * service and the toasts. The playlist manager's local broadcasts are collected in order in
 * managed, so a test can check which load path an opening took. restart() tears down and rebuilds
 * both the screen and the services, which lets tests check what outlives a process: the saved
 * playlist and the shuffle and repeat modes. Every test must call start(), because tearDown
 * pauses, stops and destroys the controller that start() sets.
 */
package com.zendelio.music.smratdev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowDialog;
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
    /**
     * Prefix of the playlist manager's broadcast actions; setUp appends the five names to it, and
     * the receiver cuts it off again.
     */
    private static final String MANAGER = "com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The playlist manager's broadcasts, by their last name part. */
    private final List<String> managed = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps arrival order, so an action ending in PLAYLIST_SAVED is stored as plain
            // PLAYLIST_SAVED, the form the tests compare lists against.
            managed.add(intent.getAction().substring(MANAGER.length()));
        }
    };
    private ActivityController<Audio585468> controller;
    private Audio585468 screen;

    @Before
    public void setUp() {
        // Services are bound before each test and closed in tearDown; restart() closes and rebinds
        // them in between.
        StartExample.bindServices();
        IntentFilter filter = new IntentFilter();
        // Only these five manager actions reach the receiver, so any other broadcast never shows
        // up in managed.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(MANAGER + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // controller is set only by start(), so a test that never calls it fails here; the screen
        // goes down before the services close.
        controller.pause().stop().destroy();
        StartExample.closeServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void start() throws Exception {
        // Cleared first so managed holds only this opening's broadcasts, not those from before a
        // restart().
        managed.clear();
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be looked up at once.
        controller = Robolectric.buildActivity(Audio585468.class).setup();
        screen = controller.get();
        // The assertions after start() see the state once StartExample.host has returned, such as
        // the broadcasts of the first load.
        StartExample.host();
    }

    /** A restart of the app: the screen closes, a new process has new services. */
    private void restart() throws Exception {
        // The old screen closes first, StartExample.host runs once more before its services close,
        // and only then are fresh services bound and a new screen opened, so anything that
        // survives must come from what was stored.
        controller.pause().stop().destroy();
        StartExample.host();
        StartExample.closeServices();
        StartExample.bindServices();
        start();
    }

    private String text(int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        // Followed by StartExample.host, so callers can assert on the outcome without a host call
        // of their own.
        screen.findViewById(id).performClick();
        StartExample.host();
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void assertIdleBar() {
        // The bar with no track chosen: both times at 0:00 and the no_track title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void opensWithShippedPlaylistThenWithSavedOne() throws Exception {
        start();
        // A first opening finds no saved playlist, expands the shipped one and saves it, in that
        // order; the save is what writes the JSON file checked next.
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managed);
        assertTrue(app.getFileStreamPath("Audio585468_playlist.json").exists());
        assertEquals(screen.getString(R.string.Audio585468_activity_title), screen.getSupportActionBar().getTitle());
        // The shipped playlist has four rows, and row 0 is titled Tone A.
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertIdleBar();

        restart();
        // After restart the saved file is loaded, so no expansion is broadcast and the same four
        // rows come back.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managed);
        assertEquals(4, rows().getAdapter().getItemCount());
        assertIdleBar();
    }

    @Test
    public void rowPlaysAndBarControlsActOnService() throws Exception {
        start();
        // Every media source reports a 5000 ms duration, which the bar shows as 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioService service = StartExample.audioService;
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        StartExample.host();
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // 2100 ms of main-looper time moves the position past two seconds, so the current time
        // reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: its visibility after one 500 ms step differs from
        // its visibility after the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(first, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming leaves the time visible even if the blink had hidden it.
        assertEquals(View.VISIBLE, time.getVisibility());
        // next moves from row 0 to Tone E and prev goes back to Tone A, both on the service and in
        // the bar title.
        click(R.id.next);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        // a drag from the start to 60% of the bar
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Touches go at mid-height so they land on the bar.
        float y = bar.getHeight() / 2f;
        // x sits 60% along the track between the paddings; for a 5000 ms track that is 0.6 × 5000
        // = 3000 ms, asserted below as 3 s and 0:03.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.6f;
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp and together make a single drag from the start of
        // the track.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        StartExample.host();
        assertEquals(3, service.getPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    /** Long-presses the row and picks its context menu's item of the group. */
    private void pick(int row, int group) throws Exception {
        // The long-press opens the row's context menu as an AlertDialog; the looper is idled so
        // the dialog is shown before ShadowDialog reads the latest one.
        rows().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // An item's list position need not match its group, so items are found by group id, and
        // every item in the group is clicked.
        for (int k = 0; k < items.getCount(); k++) {
            if (((MenuItem) items.getItem(k)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(k);
            }
        }
        StartExample.host();
    }

    @Test
    public void shuffleAndRepeatModesShowAndLast() throws Exception {
        start();
        AudioService service = StartExample.audioService;
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // off is the shuffle icon's filter before any mode is on; later checks compare both icons
        // against it and against on.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each tap toggles shuffle and shows a toast naming the new mode.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; both active modes use
        // the shuffle icon's on filter, and ONE_TRACK also swaps in the repeat-one drawable.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(on, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, repeat.getColorFilter());

        // The options menu sets the same modes directly, and the indicators follow.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(on, repeat.getColorFilter());

        // The modes outlive restart: the new service, the new screen's icons and the checked menu
        // items all show them.
        restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, StartExample.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, StartExample.audioService.getRepeatMode());
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void rowMenuPlaysPausesStopsAndRestarts() throws Exception {
        // Every media source this test prepares reports 5000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        start();
        AudioService service = StartExample.audioService;
        // Each pick is followed by a check of what that group did to the service; the first pick
        // starts row 1, Tone E.
        pick(1, 14);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        pick(0, 16); // not the playing row: nothing
        assertTrue(service.isPlaying());
        pick(1, 16);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        pick(1, 14);
        // After 2000 ms of renewed play the position is at least 2000, so the pick below has
        // something to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.getPosition() >= 2000);
        pick(1, 18);
        // The < 1000 bound allows for time passing after the reset, while 0:00 shows the position
        // went back.
        assertTrue(service.getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        // a row not playing: only its stored offset goes back to 0
        String remote = screen.getResources().getStringArray(R.array.Audio585468_track_files)[2];
        // The third entry of the track files array gets a stored 3000 ms offset, which the pick on
        // row 2 must clear.
        StartExample.cacheService.setItemProgress(remote, 3000);
        pick(2, 18);
        assertEquals(0, StartExample.cacheService.getItem(remote).progress);
        pick(1, 17);
        // Stopping leaves the Stopped state and a 0:00 time.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void optionsMenuRefreshesStopsAndGoesToCurrentTrack() throws Exception {
        start();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Cleared after the menu is read, so only the reload's broadcasts are counted.
        managed.clear();
        screen.onOptionsItemSelected(refresh);
        // The action view stays expanded while the reload runs and collapses once
        // StartExample.host lets it finish; a reload expands and saves but broadcasts no load.
        assertTrue(refresh.isActionViewExpanded());
        StartExample.host();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managed);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows().getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the jump only shows the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // with a track playing it scrolls back to its row
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        StartExample.host();
        // With four rows, scrolling to the last leaves row 1 as the first visible one, so row 0 is
        // off screen before the jump.
        rows().scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LinearLayoutManager layout = (LinearLayoutManager) rows().getLayoutManager();
        assertEquals(1, layout.findFirstVisibleItemPosition());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, layout.findFirstVisibleItemPosition());
        // Still a single toast: the jump with a track playing scrolls without showing one.
        assertEquals(1, ShadowToast.shownToastCount());

        // Stop from the options menu ends playback and resets the time.
        shadowOf(screen).clickMenuItem(R.id.stop);
        StartExample.host();
        assertEquals(AudioService.PlaybackState.Stopped, StartExample.audioService.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void rotationKeepsDialogTitleAndSpinner() throws Exception {
        start();
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        StartExample.host();
        // Opens the playing row's info dialog; the loop waits at most 100 rounds of 10 ms for
        // showingTrackInfo, idling the looper each round so posted work can land.
        pick(0, 6);
        for (int k = 0; k < 100 && !screen.showingTrackInfo; k++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The refresh starts before the turn, so the new screen must find a reload under way.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // the manager has begun the expansion when the screen turns (its status, as its onHandleIntent sets it)
        app.getSharedPreferences("com.zendelio.music.smratdev.Audio585468.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        // recreate() destroys the activity and rebuilds it from its saved state, so a true
        // showingTrackInfo shows the flag was saved and restored.
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        // Robolectric's activity keeps shown dialogs itself and saves none with the state: the
        // framework's restoreManagedDialogs part, which recreates the showing dialog
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rebuilt dialog belongs to the new screen and shows the playing track's title and
        // description.
        assertSame(screen, dialog.getOwnerActivity());
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone at 440 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The new screen shows the spinner again and hides it once the reload finishes.
        assertTrue(refresh.isActionViewExpanded());
        StartExample.host();
        assertEquals("Tone A", text(R.id.track_title));
        assertFalse(refresh.isActionViewExpanded());

        // turned while a clip's track info is looked up: the spinner is back before the list reloads
        screen.pendingItem = StartExample.audioService.getPlaylist().getItem(0);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        for (int k = 0; k < 100 && screen.pendingItem != null; k++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Tone A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
