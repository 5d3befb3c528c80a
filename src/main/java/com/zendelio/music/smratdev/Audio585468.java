/*
 * Shows one audio playlist as a scrolling list with a player bar, driving playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by the playlist manager service, whose local
 * broadcasts reach PlaylistManagerReceiver; both routes end in refreshPlaylistAdapter. The
 * callbacks share the playlist field, audioService and the pending sound-request pair, and most
 * player-bar updates first check isPlayingThisPlaylist. onStart binds both services and registers
 * receivers, onStop saves, unbinds and unregisters, and the connection callbacks reconcile the
 * shown playlist with the service's.
 */
package com.zendelio.music.smratdev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An interactive list of audio items, which can be played back individually (or continuously).
 */
public class Audio585468 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable returns its answer for the
     * "material" theme name.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Index of this class's name in the activity_000_classes array, searched once in onCreate; it
     * stays -1 when no entry matches. Both share fallbacks pass it to SoundNameHelper to name the
     * screen when no track text is available.
     */
    int parentClassIndex = -1;
    /**
     * Non-null once the cache service has connected; download and delete fall back to intents when
     * it is null, and the restart and cancel-download actions skip the cache steps.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Carries a set-as-sound request across the asynchronous permission steps: 1 ringtone, 2
     * notification, 3 alarm, the same numbers as the context-menu group ids and the
     * storage-permission request codes; -1 means no request. Every dialog outcome and
     * onRequestPermissionsResult put both fields back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Track index that goes with pendingRequestType; onActivityResult resumes a request only when
     * neither field is -1.
     */
    private int pendingRequestTrack = -1;
    /**
     * Read from the podcast preferences in every onStart; the intents built in this class pass
     * player type 0 rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * With the three flags below, gates both the context menu entries and the matching branches in
     * onContextItemSelected, so a disabled action is neither offered nor run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share item is pinned as an always-visible action with the share icon;
     * when false onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;
    /**
     * Registered in onStart and set back to null in onStop, so the null check in onStart keeps it
     * from being registered twice in one started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Links this screen to the playback service; ServiceConnection callbacks run on the main
     * thread, so they touch views and the playlist field directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the connection with the service is established.
            // Because we're using a local service, the object we receive is the actual
            // instance of the service.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Redraws the player bar with whatever the service reports before the playlist check
            // below; the blink check that follows also relies on isPlayingThisPlaylist comparing
            // both playlists.
            updateServiceState();

            // if we're currently playing this playlist, and paused, then blink the elapsed time
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // if the service has no playlist, set the service playlist to ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist; autoplay is switched off
                // so receiving a playlist does not start sound by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // use playlist from audio service, if it matches ours
                    // if the audio service is playing a different playlist, don't change it
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's own object means index and state changes made by
                        // the service show in this list without copying; the adapter is pointed at
                        // the same object for that reason.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // handle autoplay
                if (autoPlayTrack >= 0) {
                    // autoplay takes priority
                    playTrackAt(autoPlayTrack);
                    // An explicit track from the launching intent wins over a pending start at
                    // track 0; clearing both afterwards keeps a later reconnect from starting
                    // playback again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Tints the shuffle and repeat buttons from the modes kept in preferences.
            refreshModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last instance until onDestroy
        // sets it to null, and serviceBinding stays as it was.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            serviceBound = false;
        }
    };
    /**
     * Listens for the set-ringtone service's result actions while the screen is started.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives load, not-loaded, save, expand and error broadcasts from the playlist manager;
     * registered in onStart, removed in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background check of the playlist against the cache; while non-null it blocks startCacheSync,
     * until onStop cancels it and sets it back to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose info the spinner dialog (id 3) is fetching; saved as a parcel under
     * "GettingTrackInfo" so a recreated screen knows a lookup was running. showTrackInfo and a
     * cancelled spinner set it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running track-info loader; cancelled when the spinner is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a value written on one thread is seen on others; isNewBadHtml compares a stream
     * uri with it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Links to the cache service; on connect it makes audio_cache.dat the active cache, merges
     * this screen's own cache file into it and starts the playlist check.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // called when connection with this service is established
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // The literal is non-empty, so this block always runs.
            if ("audio_cache.dat".length() > 0) {
                // Three cases are handled: a map loaded for another file, a map with no file name,
                // or no map at all; each ends with audio_cache.dat active.
                if (audioCacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        // With no file name on the current map, switchToCache is called with true;
                        // with another named file, registerMap and saveCache below write that
                        // cache out under its own name before switching with false.
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchToCache("audio_cache.dat", true);
                        } else {
                            // another cache is in use already; save it before switching
                            AudioCacheService.registerMap(audioCacheService.currentFile, audioCacheService.currentMap);
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.switchToCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    // activate the cache
                    audioCacheService.switchToCache("audio_cache.dat", false);
                }
            }

            // load cached items associated with this activity's cache file
            String filename = "Audio585468_cache.dat";
            // Loads only when the service has not marked this file as not found and it is not
            // already the active cache; AudioCacheLoader is then started as a service with the
            // merge-and-delete extra set.
            if (filename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, filename)) {
                // this is not the currently active cache
                if (!filename.equals(audioCacheService.currentFile)) {
                    // load items from file, merging and deleting
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra(
                            "com.zendelio.music.smratdev.extra.FILENAME",
                            filename);
                    intent.putExtra(
                            "com.zendelio.music.smratdev.extra.MERGE_AND_DELETE",
                            true);
                    audioCacheService.startService(intent);
                }
            }
            // The cache check needs both this service and a playlist; whichever of this callback
            // and refreshPlaylistAdapter comes second gets it started.
            startCacheSync();
        }

        // Besides the flag, connectionHelper is dropped.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // called when connection with this service disconnects unexpectedly
            cacheServiceBound = false;
            connectionHelper = null;
        }
    };
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than from
     * resource arrays built in place; saved with the instance state and checked by onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both playlist and service exist; refreshPlaylistAdapter and
     * the service connection act on it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedOnConfigChange;
    /**
     * The playlist on screen; after a match with the service it can be the very same object the
     * service plays from.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private ConnectionHelper connectionHelper;
    /**
     * Refresh toolbar item, kept so showRefreshProgress and hideRefreshProgress can expand and
     * collapse its action view; null when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it and hideRefreshProgress clears it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; set from playlistExpandable in onCreate
     * and restored after recreation.
     */
    private boolean needRefreshAction;
    /**
     * This view and the ones below are looked up lazily and cached; onStop drops seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each run flips the elapsed-time view between visible and invisible; startBlinking posts it
     * through the controller's handler, and stopBlinking removes it and leaves the view visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkState starts false, so the first run hides the time and sets the flag; the
                // next run shows it again.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Row taps arrive here with the row's position; a negative index such as
     * RecyclerView.NO_POSITION (-1) is dropped.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        // play track
        playTrackAt(index);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for one track: the title with any of artist, album and year in
     * parentheses, the uri appended for shareable items, all passed through the listening_to
     * template. Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
     * 1999)"; with only an album "LP" it gives "Song (LP)".
     */
    private String formatListeningTo(AudioItem item) {
        String listening = "";

        // format "listening to" info for share
        if (item != null) {
            String soundTitle = item.title;
            if (soundTitle != null && soundTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Artist leads, then album and year, each joined by ", "; the else-if chain starts
                // with the first one present so no leading comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    listening = soundTitle + " (";
                    if (hasArtist) {
                        listening += artist;
                        if (hasAlbum) {
                            listening += ", " + album;
                        }
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listening += album;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasYear) {
                        listening += year;
                    }
                    listening += ")";
                } else {
                    listening = soundTitle;
                }

                // The uri is appended only in the titled branch; an untitled item already uses the
                // uri as its whole text.
                if (item.isShareable()) {
                    // append URI for shareable items
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            } else {
                // derive listening text from current URI
                String uri = item.uri;
                // With neither title nor uri, listening stays empty and the template is filled
                // with an empty string, as it is for a null item.
                if (uri != null && uri.length() > 0) {
                    listening = item.uri;
                }
            }
        }

        // append listening to string
        listening = getString(com.zendelio.music.smratdev.R.string.listening_to, listening);
        return listening;
    }

    /**
     * Second step of setting a sound, after write-settings: checks the external storage write
     * permission, asking for it if needed, and only once it is granted calls setAsSound. The
     * request is stored first so the asynchronous permission result can finish the job.
     */
    private void handleSoundPermission(final int requestType, int index) {
        // verify permissions that require special handling
        this.pendingRequestType = requestType;
        this.pendingRequestTrack = index;
        // Not granted: either explain first through the confirm dialog or ask right away; both
        // paths end in onRequestPermissionsResult, and this call returns without setting anything.
        if (
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
            // asynchronous request
            // result is received in onRequestPermissionsResult

            // show additional UI element to provide permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Uses the field, not the parameter, so the request code is
                                // whatever is pending when OK is tapped; it is 1, 2 or 3, the
                                // codes onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio585468.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                // Cancel button, back key or outside tap all drop the stored
                                // request, so a later result cannot act on it.
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(getString(com.zendelio.music.smratdev.R.string.file_save_permission_request),
                        btnListener, cancelListener);

            } else {
                // The request code is the sound type itself, for example 3 for alarm, which
                // onRequestPermissionsResult maps back to TYPE_ALARM.
                ActivityCompat.requestPermissions(Audio585468.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            return;
        }

        // set the selected item as a device sound
        switch (requestType) {
            // Codes 1 to 3 map to the three RingtoneManager types; any other value sets nothing
            // but still clears the pending request below.
            case 1:

                // ringtone
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:

                // notification sound
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:

                // alarm sound
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // clear stored permission to avoid unwanted reprompting
        pendingRequestType = -1;
        // Cleared on success as well, so onActivityResult or a late permission result cannot
        // repeat the request.
        pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist from Audio585468_playlist.json,
     * accepting a saved copy no older than maxAgeMillis; the answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist. Callers pass 0 while track
     * info is shown or fetched and 86400000 (one day) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.zendelio.music.smratdev.Audio585468.PlaylistManager.action.LOAD",
                null, this, Audio585468_PlaylistManager.class);
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.FILENAME",
                "Audio585468_playlist.json");
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the track-info loaders with their result; builds the dialog texts on the main
     * thread, closes the spinner (id 3) and opens the info dialog (id 2), whose views
     * onPrepareDialog fills from the trackInfo fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared first so onSaveInstanceState no longer saves a lookup that has already finished.
        pendingItem = null;
        pendingTask = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog both dismisses the spinner and discards it, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // title
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // no metadata, show title only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // display stream title if available
                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: item "Night Radio" with stream title "Song A" gives "Night
                            // Radio", a blank line, then "Song A".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            // no stream title
                            trackInfoTitle = item.title;
                        }

                        StringBuilder metadataStrings = new StringBuilder();

                        // server status
                        metadataStrings.append(getString(metadata.online != 0 ?
                                com.zendelio.music.smratdev.R.string.metadata_status_online :
                                com.zendelio.music.smratdev.R.string.metadata_status_offline));

                        // listeners
                        metadataStrings.append(lineSeparator);
                        metadataStrings.append(getString(com.zendelio.music.smratdev.R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        metadataStrings.append(lineSeparator);
                        metadataStrings.append(getString(com.zendelio.music.smratdev.R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        metadataStrings.append(lineSeparator);
                        metadataStrings.append(getString(com.zendelio.music.smratdev.R.string.metadata_max_listeners,
                                metadata.maxListeners));

                        // bitrate
                        metadataStrings.append(lineSeparator);
                        metadataStrings.append(getString(com.zendelio.music.smratdev.R.string.metadata_bitrate,
                                metadata.bitrate));

                        // Five lines result: status, current and unique listeners, peak, maximum
                        // and bitrate, separated by the platform line separator.
                        trackInfoShoutcast = metadataStrings.toString();
                    }

                    // Only stream metadata is shown here, so artist, album and year are emptied
                    // and onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // description
                    trackInfoDescription = item.description;

                    // show dialog
                    trackInfoScrollY = 0;
                    // The flag makes onPrepareDialog fill the views and is saved with the instance
                    // state.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; every other mode restores the
     * shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // on
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    // off
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.zendelio.music.smratdev.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // default shuffle mode is off
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.zendelio.music.smratdev.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the shown playlist and the service's, keeping their order in
     * step, then updates the button, stores the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // set shuffle mode
            playlist.shuffleMode = shuffleMode;

            // shuffle playlist, if necessary
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens only on switching to SHUFFLE; switching to SEQUENTIAL leaves
                // shuffleOrder as it was and changes only the mode.
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // copy shuffle positions, if the track lists match
            boolean shuffled = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The local order is copied when the sizes match or the service playlist has
                    // no items, so both play the same sequence. Example: a local order for 12
                    // tracks and 12 service tracks is copied; with 10 service tracks the service
                    // shuffles on its own.
                    if (this.playlist.shuffleOrder != null &&
                            (audioPlaylist.items == null || audioPlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == audioPlaylist.items.size())) {
                        // A new list, so later changes to one playlist's order do not reach the
                        // other.
                        audioPlaylist.shuffleOrder =
                                new ArrayList<>(this.playlist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        //  save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
                // constant makes a saved value throw on the next read; commit writes synchronously
                // before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the button path shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks drawable and tint for the repeat button: the repeat-one icon for ONE_TRACK, the plain
     * repeat icon otherwise, active tint for ONE_TRACK and ALL_TRACKS, inactive for OFF and
     * unknown values.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.zendelio.music.smratdev.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.zendelio.music.smratdev.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.zendelio.music.smratdev.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.zendelio.music.smratdev.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, com.zendelio.music.smratdev.R.attr.colorPrimary));
                    // A second setColorFilter replaces the first, so this call decides the tint
                    // that shows.
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    // use default repeat mode - repeat is off
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.zendelio.music.smratdev.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: service, shown playlist, button and the REPEAT_MODE
     * preference, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        //  save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers back and outside taps, which fire neither
     * button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener btnListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, btnListener);

        // cancel button
        builder.setNegativeButton(android.R.string.cancel, btnListener);

        // cancel listener
        builder.setOnCancelListener(cancelListener);

        // get the alert dialog
        android.support.v7.app.AlertDialog alert;

        alert = builder.create();

        // show dialog
        alert.show();
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null uri gives false. Example:
     * lastBadHtml null and uri "a" gives true; lastBadHtml "a" and uri "a" gives false, which
     * makes onPrepareDialog skip the stream lookup.
     */
    private boolean isNewBadHtml(String uri) {
        boolean newHtml = (uri != null && !uri.equals(lastBadHtml));
        return newHtml;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing and the list it plays is this one;
        // otherwise play shows, so exactly one of the two is visible when both exist.
        boolean playIsPlaying = playing && isPlayingThisPlaylist();

        // update play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.play);
        }
        if (playButton != null) {
            if (playIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.pause);
        }
        if (pauseButton != null) {
            if (playIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below API 23 the code treats writing system settings as allowed; from API 23 it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of setting a sound when writing system settings is not yet allowed: stores the
     * request and asks the user to open the system page; the answer returns through
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestType, int index) {
        // set pending request
        pendingRequestType = requestType;
        pendingRequestTrack = index;

        // prompt for permission
        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // open the system screen for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zendelio.music.smratdev"));
                        // Request code 50 is the one onActivityResult checks before resuming the
                        // stored request.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        // Any outcome other than OK drops the stored request.
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(getString(com.zendelio.music.smratdev.R.string.write_settings_permission_request),
                btnListener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected in it.
     * If the service plays a different list that does not match newPlaylist, the service is left
     * untouched; otherwise the current track is located in newPlaylist, the playback state copied
     * and newPlaylist installed in the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // restore index to current playing track
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // check whether the displayed playlist is the same as the service playlist
                boolean isSamePlaylist = true;
                // The same object, or equality in every listed field, counts as the same playlist,
                // and then no index search is needed.
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!ObjectsCompat.equals(servicePlaylist.source, playlist.source)
                                || !ObjectsCompat.equals(servicePlaylist.playlistId, playlist.playlistId)
                                || !ObjectsCompat.equals(servicePlaylist.ownerName, playlist.ownerName)
                                || !ObjectsCompat.equals(servicePlaylist.folder, playlist.folder)
                                || !ObjectsCompat.equals(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectsCompat.equals(servicePlaylist.currentIndex, playlist.currentIndex)
                                || !ObjectsCompat.equals(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectsCompat.equals(servicePlaylist.title, playlist.title)
                                || !ObjectsCompat.equals(servicePlaylist.items, playlist.items)
                                || !ObjectsCompat.equals(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            isSamePlaylist = false;
                        }
                    } else {
                        isSamePlaylist = false;
                    }
                }

                if (!isSamePlaylist) {
                    // if the audio service is playing a different playlist, don't change it
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The service keeps playing its own list; newPlaylist is neither
                        // re-indexed nor installed.
                        return;
                    }

                    // find the index of the current track in the new playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when the item there is the one the service
                    // is actually playing; otherwise the current item is searched for in
                    // newPlaylist.
                    if (newIndex == -1 ||
                            !AudioItem.isSameItem(
                                    servicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        // Search order: an equal item first, then a case-insensitive uri match.
                        // Example: current uri "Track.MP3" matches an entry "track.mp3" at
                        // position 4, giving index 4.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // primary: look for a matching item
                            newIndex = newPlaylist.items == null ? -1 :
                                    newPlaylist.items.indexOf(currentItem);

                            // secondary: look for a matching uri
                            if (newIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int j = 0, size = newPlaylist.items.size(); j < size; ++j) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
                                            newIndex = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index newPlaylist rejects, such as -1, leaves its own current index in
                    // place.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copied even when the playlists are the same, so newPlaylist reports the
                // service's current state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // update the service's playlist
            audioService.setPlaylist(newPlaylist);
            // Reached also when the service had no playlist at all; then newPlaylist is installed
            // with no index adjustment.
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast and changes its text, so quick messages replace one another instead of
     * stacking; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the player bar with them. -1 takes the default
     * color of the toolbar theme; any other value is used as the color itself. inactiveColor is
     * adjusted from activeColor by the toolbar theme, or equals it when there is none.
     */
    private void applyThemeColors(int themeId) {
        // get theme colors
        // -1 means the color is taken from the toolbar theme
        if (themeId == -1) {
            // With no toolbar theme, activeColor keeps its previous value.
            int toolbarTheme = ThemeAttributes.getThemeResource(this, com.zendelio.music.smratdev.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getDefaultColor(ThemeAttributes.getTheme(this, toolbarTheme));
            }
        } else {
            activeColor = themeId;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttributes.getThemeResource(this, com.zendelio.music.smratdev.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getAdjustedColor(ThemeAttributes.getTheme(this, toolbarTheme), activeColor);
        }

        // update icon colors
        ImageView playIcon = (ImageView) findViewById(com.zendelio.music.smratdev.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(com.zendelio.music.smratdev.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(com.zendelio.music.smratdev.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeCurrentText = (TextView) findViewById(com.zendelio.music.smratdev.R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(com.zendelio.music.smratdev.R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(com.zendelio.music.smratdev.R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat buttons start out inactive; updateShuffleIndicator and
        // updateRepeatIndicator retint them from the stored modes.
        ImageView shuffleIcon = (ImageView) findViewById(com.zendelio.music.smratdev.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(com.zendelio.music.smratdev.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = (TextView) findViewById(com.zendelio.music.smratdev.R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    /**
     * Validates the request, then hands the work to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. Checks run in order: mounted storage, a playlist, a
     * valid item, not a live stream, a phone for ringtones; each failure shows a toast and stops.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // external storage must be available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeName puts the sound-type word into the message; it accepts only the
            // three RingtoneManager types used here.
            Toast.makeText(this,
                    getString(com.zendelio.music.smratdev.R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, com.zendelio.music.smratdev.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        // An invalid index leaves selectedItem null and ends in the error toast rather than an
        // exception.
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, com.zendelio.music.smratdev.R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // live streams can't be used as sounds
        if (selectedItem.streamInfo.isLive()) {
            Toast.makeText(this,
                    getString(com.zendelio.music.smratdev.R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // ringtones need a phone
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // A ringtone needs a phone radio; notification and alarm sounds pass this check.
            Toast.makeText(this, com.zendelio.music.smratdev.R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
                "com.zendelio.music.smratdev.SetRingtoneService.AUDIO_ITEM",
                selectedItem);
        intent.putExtra(
                "com.zendelio.music.smratdev.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra(
                "com.zendelio.music.smratdev.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        // onStart registers SetRingtoneReceiver for that service's RINGTONE_SET and ERROR actions.
        startService(intent);
    }

    private void setTotalTimeText(String str) {
        // Looked up once and cached; a null view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.zendelio.music.smratdev.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * Plays one track: marks it current in the shown playlist, hands that playlist to the service
     * and sends a PLAY intent with the index. Nothing is sent when the index has no item or the
     * service has not connected yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken through the adapter's playlist, which refreshPlaylistAdapter keeps
        // equal to the playlist field.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the intent, so TRACK_INDEX refers to
                // positions in it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction());
                intent.setClass(this, audioService.getClass());
                intent.putExtra("com.zendelio.music.smratdev.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropped so the next setTrackTitleText looks the view up again.
                trackTitleView = null;

                // bind to the player service, if it is not bound already
                // otherwise, update the ui with the service state
                if (!serviceBound) {
                    // Marks a bind in progress so onStart does not bind a second time; the PLAY
                    // intent is reused as the binding intent.
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.zendelio.music.smratdev.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * statusText is the text last put in the title view; updateServiceState and the receivers
     * compare it with the no_track string to tell whether a real title is shown, and it is saved
     * with the instance state.
     */
    private void setTrackTitleText(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.zendelio.music.smratdev.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display word; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundTypeResId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:

                soundTypeResId = com.zendelio.music.smratdev.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                soundTypeResId = com.zendelio.music.smratdev.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                soundTypeResId = com.zendelio.music.smratdev.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(soundTypeResId);
    }

    /**
     * Builds the per-track menu. Each item's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11 to 19 download and playback) and its item
     * id is the track index, which
     * onContextItemSelected reads back. An invalid index adds nothing.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // track info
                menu.add(6,
                        index,
                        0,
                        com.zendelio.music.smratdev.R.string.audio_context_menu_track_info);
                // playback and download (groups 11-19 of onContextItemSelected)
                menu.add(14, index, 0, com.zendelio.music.smratdev.R.string.audio_context_menu_play);
                menu.add(16, index, 0, com.zendelio.music.smratdev.R.string.audio_context_menu_pause);
                menu.add(17, index, 0, com.zendelio.music.smratdev.R.string.audio_context_menu_stop);
                menu.add(18, index, 0, com.zendelio.music.smratdev.R.string.audio_context_menu_restart);
                // Download entries are offered only for cacheable items that are not live streams,
                // the same test the group 11 and 12 handlers repeat before acting.
                if (item.isCacheable() && !item.streamInfo.isLive()) {
                    menu.add(11, index, 0, com.zendelio.music.smratdev.R.string.audio_context_menu_cache_and_play);
                    menu.add(12, index, 0, com.zendelio.music.smratdev.R.string.audio_context_menu_download);
                    menu.add(13, index, 0, com.zendelio.music.smratdev.R.string.audio_context_menu_cancel_download);
                    menu.add(19, index, 0, com.zendelio.music.smratdev.R.string.audio_context_menu_delete_download);
                }
            } else {
                // A null item at a valid index gets a generic header and no track entries, but the
                // sound and share entries below are still added.
                menu.setHeaderTitle(com.zendelio.music.smratdev.R.string.audio_context_menu_title);
            }

            // add menu options
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry also needs a phone radio, the same check setAsSound makes.
                menu.add(1,
                        index,
                        0,
                        com.zendelio.music.smratdev.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        index,
                        0,
                        com.zendelio.music.smratdev.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        index,
                        0,
                        com.zendelio.music.smratdev.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        index,
                        0,
                        com.zendelio.music.smratdev.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.zendelio.music.smratdev.R.string.Audio585468_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.zendelio.music.smratdev.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings page. If writing is now allowed,
     * the stored request moves on to the storage-permission step; if not, it is dropped. The
     * result goes to the superclass in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the write settings request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // verify pending request
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    // handleSoundPermission stores the pair again and clears it once done or
                    // refused.
                    handleSoundPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar buttons. Play, pause and stop need a connected service; previous and next go to
     * the service when it plays this list, and otherwise just move the highlighted row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == com.zendelio.music.smratdev.R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist first, so PLAY starts from this list's
                    // current track even if the service was playing another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction());
                    intent.setClass(this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra(
                            "com.zendelio.music.smratdev.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.zendelio.music.smratdev.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.zendelio.music.smratdev.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.zendelio.music.smratdev.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.zendelio.music.smratdev.R.id.prev) {
                // isPlayingThisPlaylist also guarantees audioService is non-null for the lines
                // that use it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                } else {
                    // update current index
                    if (playlist != null) {
                        // Only the shown index moves; notifyDataSetChanged redraws every row so
                        // the highlight follows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                com.zendelio.music.smratdev.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.zendelio.music.smratdev.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                } else {
                    // update current index
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                com.zendelio.music.smratdev.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.zendelio.music.smratdev.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Toggles: SEQUENTIAL becomes SHUFFLE, anything else becomes SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // change shuffle mode to SHUFFLE
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            com.zendelio.music.smratdev.R.string.audio_shuffle_is_on));

                } else {
                    // change shuffle mode to SEQUENTIAL
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            com.zendelio.music.smratdev.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.zendelio.music.smratdev.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        // set repeat mode to REPEAT_ONE
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(com.zendelio.music.smratdev.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // set repeat mode to REPEAT_ALL
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.zendelio.music.smratdev.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // set repeat mode to OFF
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(com.zendelio.music.smratdev.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the per-track menu built in onItemContextMenu: the group id picks the action and the
     * item id is the track index. Handled groups return true even when a check stops the action;
     * other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // get menu item id
        int menuItemId = menuItem.getItemId();
        // -1 is not a track index, so such items go straight to the superclass.
        if (menuItemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:

                    // ringtone
                    if (ringtoneEnabled) {
                        // Sounds pass two permission steps: writing system settings first, then
                        // external storage in handleSoundPermission; refusing the first ends in
                        // onActivityResult with the request dropped.
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            handleSoundPermission(1, menuItemId);
                        } else {
                            // see onActivityResult for code path after result is received
                            requestWriteSettingsPermission(1, menuItemId);
                        }
                    }
                    break;

                case 2:

                    // notification sound
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            handleSoundPermission(2, menuItemId);
                        } else {
                            requestWriteSettingsPermission(2, menuItemId);
                        }
                    }
                    break;

                case 3:

                    // alarm sound
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            handleSoundPermission(3, menuItemId);
                        } else {
                            requestWriteSettingsPermission(3, menuItemId);
                        }
                    }
                    break;

                case 4:

                    // share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            // A null item, for example from a bad index, shows the error toast
                            // instead of sharing.
                            AudioItem item = playlist.getItem(menuItemId);
                            if (item != null) {
                                String listening = formatListeningTo(item);

                                // if no title, fall back to sound name
                                if (listening.length() == 0) {
                                    // Fallback that names the screen instead of a track.
                                    listening = getString(
                                            com.zendelio.music.smratdev.R.string.listening_to,
                                            SoundNameHelper.getName(this, parentClassIndex));
                                }

                                // Plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(
                                        this,
                                        com.zendelio.music.smratdev.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    com.zendelio.music.smratdev.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: {
                    // track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(menuItemId);
                        if (infoItem != null) {
                            infoItem.streamInfo.isLive();
                            // Stored before showDialog so onPrepareDialog for id 3 finds the item
                            // and starts the lookup.
                            this.pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Group 15 is handled like 14, although onItemContextMenu adds only group 14.
                case 14:
                case 15:

                    // play the selected track
                    playTrackAt(menuItemId);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:

                    // pause the current track
                    if (audioService != null && playlist != null && isPlayingThisPlaylist()) {
                        // only permit actions on the current track
                        if (playlist.isItemPlayable(menuItemId)) {
                            // Pause and stop act only when the service plays this list and
                            // isItemPlayable accepts the row, so a menu opened here cannot pause
                            // another list's playback.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction());
                            intent.setClass(this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:

                    // stop the current track
                    if (audioService != null && playlist != null && isPlayingThisPlaylist()) {
                        // only permit actions on the current track
                        if (playlist.isItemPlayable(menuItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction());
                            intent.setClass(this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: {
                    // restart playback on the selected track
                    if (audioService != null && playlist != null) {
                        boolean isChanged = false;
                        // Playing this track: seek to 0 and clear its saved progress. Otherwise
                        // only the saved progress is reset, and only while the cache service is
                        // bound.
                        if (isPlayingThisPlaylist() && playlist.isItemPlayable(menuItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemFile(menuItemId), 0);
                            }
                            isChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemFile(menuItemId), 0);
                            isChanged = true;
                        }
                        // The list is redrawn after a reset so rows show the new offset.
                        if (isChanged) {
                            // make sure recycler view updates, to show new offset value
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // queue this track for download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(menuItemId);
                        if (downloadItem != null && downloadItem.isCacheable() &&
                                !downloadItem.streamInfo.isLive()) {
                            // Bound: call the cache service directly; not bound: a DOWNLOAD intent
                            // with autoplay off starts it to do the same.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);

                            } else {
                                Intent intent = new Intent(
                                        "com.zendelio.music.smratdev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.zendelio.music.smratdev.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra(
                                        "com.zendelio.music.smratdev.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(menuItemId);
                        if (cacheItem != null && cacheItem.isCacheable() &&
                                !cacheItem.streamInfo.isLive()) {
                            // cache selected item and play when completed
                            int requestCode = RequestCodeGenerator.next();
                            // Group 11 downloads the file and plays it when done: a PLAY intent
                            // for AudioService with track index, player type, playlist id, manager
                            // prefix and title, plus a second pending intent that reloads the
                            // playlist file, is wrapped in a PendingIntent and handed to the cache
                            // service.
                            Playlist destPlaylist = playlist;
                            String destTitle = cacheItem.title;

                            // requestCode, generated above, keeps this play PendingIntent apart
                            // from earlier ones: getService with an equal intent and the same code
                            // would hand back the existing one.
                            Intent playIntent = new Intent(
                                    "com.zendelio.music.smratdev.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.zendelio.music.smratdev.extra.TRACK_INDEX", menuItemId);
                            playIntent.putExtra("com.zendelio.music.smratdev.extra.PLAYER_TYPE", 0);
                            if (destPlaylist != null) {
                                playIntent.putExtra(
                                        "com.zendelio.music.smratdev.extra.PLAYLIST_ID", destPlaylist.playlistId);
                            }
                            playIntent.putExtra(
                                    "com.zendelio.music.smratdev.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio585468_PlaylistManager.getPrefix());
                            if (destTitle != null && !destTitle.isEmpty()) {
                                playIntent.putExtra("com.zendelio.music.smratdev.extra.TITLE", destTitle);
                            }

                            // have the playlist manager load the playlist
                            Intent playPendingLoadIntent =
                                    Audio585468_PlaylistManager.createLoadIntent(
                                            this, "Audio585468_playlist.json");

                            // The load intent gets its own generated request code, separate from
                            // the play intent's, for the same reason.
                            playIntent.putExtra(
                                    "com.zendelio.music.smratdev.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, RequestCodeGenerator.next(),
                                            playPendingLoadIntent, 0));

                            // wrap play intent in PendingIntent, so that the cache service
                            // manages the timing of activation
                            PendingIntent pendingPlayIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            // A null PendingIntent skips the download and shows the error toast.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // The bound call passes the same pending play intent that the
                                    // DOWNLOAD intent below carries with AUTOPLAY true.
                                    audioCacheService.download(
                                            cacheItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.zendelio.music.smratdev.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.zendelio.music.smratdev.extra.FROM_URI",
                                            cacheItem.uri);
                                    intent.putExtra(
                                            "com.zendelio.music.smratdev.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.zendelio.music.smratdev.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(intent);
                                }

                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.zendelio.music.smratdev.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // stop downloading selected file
                    if (playlist != null && audioCacheService != null) {
                        AudioItem stopItem = playlist.getItem(menuItemId);
                        if (stopItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = stopItem.uri;
                            // Cancelling applies only while the file is queued or downloading;
                            // other states are left alone.
                            if (cacheService.currentMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.currentMap.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED ||
                                        state == CacheItem.CacheState.DOWNLOADING) {
                                    // Sent to FileDownloader through the cache service's context,
                                    // with the current time and the active cache file name
                                    // alongside the uri.
                                    Intent intent = new Intent(
                                            "com.zendelio.music.smratdev.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.zendelio.music.smratdev.extra.FROM_URI", uri);
                                    intent.putExtra("com.zendelio.music.smratdev.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.zendelio.music.smratdev.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFile);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // delete selected file
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(menuItemId);
                        if (deleteItem != null) {
                            // Bound: delete directly; not bound: a DELETE intent starts the cache
                            // service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.zendelio.music.smratdev.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zendelio.music.smratdev.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:

                    // pass to parent
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        // pass to parent
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the player bar and list, restores saved state, reads the autoplay extra, then gets a
     * playlist: a load or a wait when the playlist manager is used, or a fixed playlist built from
     * resource arrays; colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get Local Broadcast Manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.zendelio.music.smratdev.R.string.Audio585468_activity_title);

        // attach player controls to bottom of screen
        ViewStub playerStub = (ViewStub) findViewById(com.zendelio.music.smratdev.R.id.music_controls);
        if (playerStub != null) {
            // The player bar layout replaces the stub; NO_ID leaves the inflated root with the id
            // from its own layout.
            playerStub.setLayoutResource(com.zendelio.music.smratdev.R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View expandedPlayer = playerStub.inflate();
            if (expandedPlayer == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // get controls
        if (playButton == null) {
            // Every player button sends its taps to onClick, which switches on the view id.
            playButton = (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton =
                (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton =
                (ImageButton) findViewById(com.zendelio.music.smratdev.R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // create recycler view
        recyclerView = (RecyclerView) findViewById(com.zendelio.music.smratdev.R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Kept in a field for scrolling to saved and current positions.
        recyclerView.setLayoutManager(layoutManager);

        // get parent class index
        if (parentClassIndex == -1) {
            // Looks for this class among the parent screen class names. Example: package "p" and
            // entry "Audio585468" give "p.Audio585468", which matches when that is this class's
            // full name; the match relies on the application package name equaling the Java
            // package.
            String[] classNames = getResources().getStringArray(com.zendelio.music.smratdev.R.array.activity_000_classes);

            String myName = this.getClass().getName();
            String myNamePrefix = getPackageName() + ".";

            parentClassIndex = -1;
            for (int j = 0, m = classNames.length; j < m; ++j) {
                String className = myNamePrefix + classNames[j];
                if (myName.equals(className)) {
                    parentClassIndex = j;
                    break;
                }
            }
        }

        // restore persistent state
        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; a saved pendingItem means a lookup was running,
        // so gettingTrackInfo is set and the playlist load below ignores the age limit.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the previous track title text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back in the player bar before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get autoplay values from intent
        Intent intent = getIntent();
        if (intent != null) {
            // A track index to start once playlist and service are both ready; -1 means none.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Asked first so a load already running is not started again; its broadcast will deliver
        // the playlist.
        boolean isLoading = Audio585468_PlaylistManager.isLoading(this);

        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // if we're showing info or getting info, reload the playlist without waiting
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ?
                        0L : 86400000L;
                // 0 forces a fresh load while track info is involved; otherwise a saved copy up to
                // one day old (86400000 ms) is accepted.
                loadPlaylist(maxAgeMillis);

            } else {
                // fixed source --> playlist built from resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id expandPlaylist gives its playlist.
                builder.playlistId = "Audio585468/playlist_1024289_872899_585468";
                builder.state = Playlist.PlaylistBuilder.State.FIXED;
                Resources res = getResources();
                // Four parallel resource arrays give file, title, description and type for each
                // track.
                builder.setTracks(
                        res.getStringArray(com.zendelio.music.smratdev.R.array.Audio585468_track_files),
                        res.getStringArray(com.zendelio.music.smratdev.R.array.Audio585468_track_titles),
                        res.getStringArray(com.zendelio.music.smratdev.R.array.Audio585468_track_descriptions),
                        res.getStringArray(com.zendelio.music.smratdev.R.array.Audio585468_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = this.getClass().getName();

                // refreshPlaylistAdapter shows it at once, since no manager broadcast follows for
                // a fixed playlist.
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After a recreation these flags came from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                // if we're supposed to expand, we need the refresh action
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // The spinner shows only while the manager is expanding, not for a plain load.
            if (Audio585468_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // set volume control to "media" mode
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup ad layout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.zendelio.music.smratdev.R.id.contentAdLayout);
        // onDelayedAdLoad attaches the ad layout again later.
        AdManager.attach(this, contentAdLayout);

        // detect initial rotation
        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set colors
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, 3 the spinner shown while info is
     * fetched. onPrepareDialog fills 2 and starts the lookup for 3 each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // show track info
                trackInfoView =
                        LayoutInflater.from(this).inflate(com.zendelio.music.smratdev.R.layout.audio_track_info, null);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                android.support.v7.app.AlertDialog alertDialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(com.zendelio.music.smratdev.R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Closing by button or by cancelling clears the flag, so
                                        // saved state no longer asks for the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                return alertDialog;

            case 3:
                ProgressDialog checkTrackInfoDialog = new ProgressDialog(this);
                checkTrackInfoDialog.setMessage(getString(com.zendelio.music.smratdev.R.string.getting_track_info));
                checkTrackInfoDialog.setIndeterminate(true);

                // cancel the pending task when the dialog is cancelled
                checkTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the loader and forgets the item, so no info
                        // dialog follows; the dialog is also discarded so the next request builds
                        // a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return checkTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.zendelio.music.smratdev.R.menu.audio_list_options_menu, menu);

        if (!shareAsAction) {
            // hide share button
            menu.removeItem(com.zendelio.music.smratdev.R.id.share);
        } else {
            // pin share button to toolbar
            MenuItem shareItem = menu.findItem(com.zendelio.music.smratdev.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.zendelio.music.smratdev.R.drawable.ic_share_black_24dp);
            }
        }

        // The refresh entry stays only when needRefreshAction is set; its action view shows
        // progress, and a request made before the menu existed is replayed.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(com.zendelio.music.smratdev.R.id.refresh);

            // restore progress indicator
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            // hide refresh button
            menu.removeItem(com.zendelio.music.smratdev.R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and the built menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // reload the content ad layout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.zendelio.music.smratdev.R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track-info lookup and forgets its item, then drops the service
        // reference before the superclass runs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        String text = null;

        boolean handled = false;

        switch (itemId) {
            case com.zendelio.music.smratdev.R.id.refresh:

                // Saves list position and playback state before asking the manager to rebuild the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.zendelio.music.smratdev.R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode is set.
            case com.zendelio.music.smratdev.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.zendelio.music.smratdev.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.zendelio.music.smratdev.R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass gets them unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.zendelio.music.smratdev.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.zendelio.music.smratdev.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.zendelio.music.smratdev.R.id.goto_current_track:
                // scroll to the track the service plays from this list; without one, say so
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    // Scrolls so the current track is at the top of the list, with offset 0.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, com.zendelio.music.smratdev.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share: text for the track the service is playing, or else for this list's current
            // track, or else the screen name.
            case com.zendelio.music.smratdev.R.id.share: {
                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    // if we're playing a track, we'll share that
                    String trackTitle = audioService.getTrackTitle();
                    // The service's no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(com.zendelio.music.smratdev.R.string.no_track))) {
                        // add title to "listening to" string
                        text = getString(com.zendelio.music.smratdev.R.string.listening_to, trackTitle);
                    }

                    // append uri for shareable items
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else // not playing a file
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached when the service is missing or has no track; formatListeningTo
                    // builds the text from the shown playlist's current item.
                    text = formatListeningTo(playlist.getCurrentItem());
                }

                // handle blank "listening to" text
                if (text.length() == 0) {
                    // The same fallback as the context-menu share.
                    text = getString(com.zendelio.music.smratdev.R.string.listening_to,
                            SoundNameHelper.getName(this, parentClassIndex));
                }

                Intent send = new Intent();
                send.setAction(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(send);

                handled = true;
            }
            break;

            default:

        }

        if (!handled) {
            // pass menu selection to parent
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save items on pause for increased reliability
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity
        // goes through a configuration change.
        retainedOnConfigChange = false;
    }

    /**
     * Refreshes a managed dialog each time it is shown. For 2 it copies the trackInfo fields into
     * the views; for 3 it starts the lookup that fits pendingItem: stream metadata for live
     * streams, an asset read for asset files, a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // fill in track info, using cached values
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(com.zendelio.music.smratdev.R.string.track_has_no_title));
                }
                // artist
                View artistHeading = trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.artist_text);
                // Each section shows heading, divider and text together, or hides all three when
                // its value is empty; album, year, server data and description repeat the pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // album
                View albumHeading = trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                // year
                View yearHeading = trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // shoutcast
                View shoutcastHeading =
                        trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading =
                        trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.scrollview);
                        // Posted so the scroll runs after the new text has been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams: a uri equal to lastBadHtml skips the network lookup and shows the
                // dialog with empty metadata.
                if (pendingItem.streamInfo.isLive()) {
                    // live stream: read the stream metadata
                    if (isNewBadHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackMetadata metadata) {
                                showTrackInfo(pendingItem, metadata);
                            }
                        };
                        // The task reads stream metadata for the uri and calls onMetadataReady,
                        // which goes to showTrackInfo; StreamLookupListener receives the task's
                        // events.
                        StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                        task.eventListener = new StreamLookupListener(this, pendingItem);
                        // Stored so cancelling the spinner or destroying the activity can cancel
                        // it.
                        pendingTask = task;
                        task.execute(pendingItem.uri);
                        return;
                    }
                    showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = pendingItem;
                TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoReady(TrackMetadata metadata) {
                        showTrackInfo(pendingItem, metadata);
                    }
                };

                // asset files are read from the app's assets
                if (pendingItem.isAsset()) {
                    // Assets are opened as file descriptors, with the playlist folder prefixed
                    // when set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    TrackInfoLoader loader = new TrackInfoLoader(listener);
                    pendingTask = loader;
                    try {
                        String fullPath = pendingItem.uri;
                        // the playlist is still loading when the spinner comes back after a
                        // recreation: the assets root then
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            fullPath = playlistFolder + "/" + fullPath;
                        }
                        loader.execute(this.getAssets().openFd(fullPath));
                        return;
                    } catch (IOException e) {
                        // A missing asset ends the lookup: both pending fields are cleared and the
                        // spinner is removed without showing info.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;

                        if (mainHandler != null) {
                            // Posted rather than called directly, so the removal runs after the
                            // current showDialog call has finished.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // cancel pending dialog
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything else is read from its uri by RemoteTrackInfoLoader.
                RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(listener);
                pendingTask = task;
                task.execute(pendingItem.uri);
                return;
            }

            // Without a pending item there is nothing to look up, so the spinner is closed.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancel pending dialog
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the current shuffle and repeat choices in their submenus each time the menu opens,
     * reading the modes from preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // restore checked state
        MenuItem shuffleItem = menu.findItem(com.zendelio.music.smratdev.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                shuffleItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                com.zendelio.music.smratdev.R.id.shuffle_mode_off :
                                com.zendelio.music.smratdev.R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.zendelio.music.smratdev.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;

                // ONE_TRACK and ALL_TRACKS map to their own entries; OFF and anything else check
                // the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = com.zendelio.music.smratdev.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.zendelio.music.smratdev.R.id.repeat_mode_all;
                        break;
                    default:
                        id = com.zendelio.music.smratdev.R.id.repeat_mode_off;
                        break;
                }

                repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request started in handleSoundPermission; request codes 1 to 3
     * are the sound types, and other codes belong to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set as ringtone
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                // Only the first result is checked, since one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear stored permission to avoid unwanted reprompting
        pendingRequestType = -1;
        // Cleared for every code, including ones passed to the superclass.
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        // this callback only gets called if stop was called - not pause
        super.onRestart();

        // update items depending on playlist source
        if (playlistExpandable) {
            // For expandable playlists, ads are refreshed and the manager's status decides the
            // next step: EXPANDED starts a new expansion, SAVED reloads the saved file with a
            // one-day age limit, and other statuses change nothing.
            AdManager.refresh();
            PlaylistManagerStatus playlistStatus = Audio585468_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; the next onPause clears
        // the flag.
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll position is taken from the live dialog view
     * so a restored dialog opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save persistent state
        if (pendingItem != null) {
            // Only a running lookup saves its item; onCreate treats its presence as track info
            // being fetched.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.zendelio.music.smratdev.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Starts and binds the playback service, binds the cache service, registers the three local
     * receivers, then draws the player bar with whatever is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // fetch playerType
        playerType = PodcastPreferences.getPlayerType(this);

        // start the audio service, and bind to it
        if (!serviceBound && !serviceBinding) {
            // mark service as binding
            serviceBinding = true;

            // serviceBinding covers the time between bindService and onServiceConnected, so
            // repeated calls here do not bind twice.
            Intent intent = new Intent(
                    "com.zendelio.music.smratdev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zendelio.music.smratdev.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel in the binding intent.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        }

        // bind to the cache service
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register audio service receiver
        if (audioServiceReceiver == null) {
            // The broadcasts are app-local; the filter lists the five player events
            // AudioServiceReceiver handles.
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.zendelio.music.smratdev.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.zendelio.music.smratdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.zendelio.music.smratdev.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.zendelio.music.smratdev.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.zendelio.music.smratdev.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // register set ringtone receiver
        if (setRingtoneReceiver == null) {
            // Success and error actions from SetRingtoneService.
            IntentFilter setRingtoneIntentFilter = new IntentFilter(
                    "com.zendelio.music.smratdev.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.zendelio.music.smratdev.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this screen's playlist
            // manager.
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // update ui with service state
        updateServiceState();
    }

    /**
     * Undoes what onStart set up: saves the playlist, cancels the cache check, unbinds both
     * services and unregisters the receivers; cached view references and the refresh spinner are
     * cleared too.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save current playlist
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so this save does not overlap the
            // manager's own work on the file.
            if (!Audio585468_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel any background tasks
        if (cacheSyncTask != null) {
            // Cancelled so onPostExecute does not redraw a stopped screen; clearing the field lets
            // startCacheSync run a new check after the next start.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceBinding is reset only when bound, so a bind still pending at stop time keeps
            // onStart from binding again.
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // clear progress indicator
        hideRefreshProgress();
    }

    /**
     * swatchColor -1 means no swatch, leaving the player background as it was; the title color
     * then drives applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // set player bg color
            LinearLayout playerBG = (LinearLayout) findViewById(com.zendelio.music.smratdev.R.id.music_controls);
            if (playerBG != null) {
                playerBG.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // don't call the superclass implementation
    }

    @Override
    protected void setContentView() {
        // This layout must provide the recycler view, since onCreate uses it without a null check.
        setContentView(com.zendelio.music.smratdev.R.layout.audio_main);
    }

    /**
     * Set from the "AutoPlayTrack" extra in onCreate and set back to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to Audio585468_playlist.json afterwards. A playlist with this screen's id and modes but no
     * tracks becomes the manager's current playlist first; the result arrives as
     * PLAYLIST_EXPANDED, and the refresh spinner shows until that or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.zendelio.music.smratdev.Audio585468.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio585468_PlaylistManager.class);

        // create playlist object
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio585468/playlist_1024289_872899_585468";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();

        Audio585468_PlaylistManager.setCurrentPlaylist(builder.build());

        // specify arguments
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.FILES_RES_ID",
                com.zendelio.music.smratdev.R.array.Audio585468_track_files);
        // Resource ids travel rather than the arrays themselves, so the manager reads the arrays
        // from resources on its side.
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.TITLES_RES_ID",
                com.zendelio.music.smratdev.R.array.Audio585468_track_titles);
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.zendelio.music.smratdev.R.array.Audio585468_track_descriptions);
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.zendelio.music.smratdev.R.array.Audio585468_track_types);
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.FILENAME",
                "Audio585468_playlist.json");
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Attaches the current playlist to the list, starts the cache check, restores the saved scroll
     * position, then acts on a pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // update recycler view adapter with playlist
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context, row click listener and
            // context menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist));
        } else {
            // adapter already exists
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        // restore scroll position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The position saved by savePlaybackState; 0 when none was saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and the service; without them the flags stay for the
        // service connection to act on.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // autoplay takes priority
            boolean matching = playlist.matches(
                    audioService.getPlaylist());
            // Autoplay starts only when the service is preparing, or paused on a list that does
            // not match this one. Example: paused on another list plays the track; already playing
            // leaves it alone, and the request is dropped either way.
            boolean doSetPlaylist =
                    audioService.isPreparing() ||
                            (audioService.isPaused() && !matching);
            if (doSetPlaylist) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (autoPlayPending) {
                boolean matching =
                        playlist.matches(
                                audioService.getPlaylist());
                // The same rule decides starting track 0, and autoPlayPending is cleared below
                // whether or not playback started.
                boolean stopped =
                        audioService.isPreparing() ||
                                (audioService.isPaused() && !matching);
                if (stopped) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
        }
        // Reached only after one of the two autoplay branches ran.
        autoPlayPending = false;
    }

    /**
     * One fixed file for shuffle and repeat modes, independent of this class; getPreferences,
     * used for list position, is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zendelio.music.smratdev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF if none was stored; valueOf throws on an unknown stored
     * name, and the playlist and service fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // check preferences first
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // no settings value set, try the playlist object
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                // no playlist, use the audio service
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // no values anywhere, use default
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for shuffle, with SEQUENTIAL as the default stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // check preferences first
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            // no settings value set, try the playlist object
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // no playlist, use the audio service
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // no values anywhere, use default
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, and the shown playlist's playback state and current
     * index, in this activity's own preferences; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example on an empty list, is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {

                    // record the first visible list index (so list position can be restored)
                    editor.putInt("listIndex", listIndex);

                    // record the current playback state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service or the shown playlist is missing; otherwise Playlist.matches
        // decides whether the service's list counts as this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no phone; if no TelephonyManager is available the
     * device is assumed to have one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        // check for phone service
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            int phoneType = telManager.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // always clear the pending state
        progressPending = false;
    }

    /**
     * Redraws the player bar from the service: an idle bar when the service is missing or plays
     * another list; otherwise range, position, times and title from the current track, a
     * one-second progress loop while playing, and a new seek listener.
     */
    private void updateServiceState() {
        // Looked up on every call, since onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(com.zendelio.music.smratdev.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // disable seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(com.zendelio.music.smratdev.R.string.no_track));

                // clear blink timer
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // enable seekbar
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar range is the track duration, in the same units getPosition and
                // seekTo use.
                seekBar.setMax(audioService.getDuration());

                // set track title
                boolean hasTitle = (trackTitleView != null && statusText != null &&
                        !statusText.equals(getString(com.zendelio.music.smratdev.R.string.no_track)));
                // The service title is used only when no real title is shown yet, so a title set
                // from NOW_PLAYING_TEXT_CHANGED is kept.
                if (!hasTitle) {
                    String title = audioService.getTrackTitle();
                    setTrackTitleText(title);
                }

                // set progress
                String time = null;
                int currentPosition = audioService.getPosition();
                // -1 means the position is unknown and shows as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    time = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                // set total time
                int total = audioService.getDuration();
                time = null;
                if (total != -1) {
                    time = TimeFormatter.format(total);
                } else {
                    time = "0:00";
                }
                setTotalTimeText(time);

                // post a delayed handler to update progress
                if (audioService.isPlaying()) {
                    // progressUpdater reposts itself each second while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // clear fields
                seekBar.setProgress(0);
            }

            // set up seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    // Only user drags count; progress set from code does not seek.
                    if (fromUser && audioService != null) {
                        // seek, if we're playing this playlist
                        if (isPlayingThisPlaylist()) {
                            // Seeking happens only for this playlist; otherwise the drag just
                            // changes the displayed time.
                            audioService.seekTo(progress);
                        }

                        // update current time, even if we're not playing
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // update ui display
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to save the shown playlist to Audio585468_playlist.json; the
     * intent carries only the file name, so the playlist itself goes through setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.zendelio.music.smratdev.Audio585468.PlaylistManager.action.SAVE",
                null, this, Audio585468_PlaylistManager.class);
        intent.putExtra(
                "com.zendelio.music.smratdev.PlaylistManager.extra.FILENAME",
                "Audio585468_playlist.json");

        // hand the playlist to the playlist manager
        Audio585468_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            BlinkController controller = blinkTask;
            // The running flag keeps a second start from posting the task twice.
            if (!controller.running) {
                controller.handler.postDelayed(controller.task, controller.interval);
                controller.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Without a time view there is nothing to restore, so the controller state is left alone.
        if (blinkTask == null || currentTimeView == null) {
            return;
        }

        BlinkController controller = blinkTask;
        controller.handler.removeCallbacks(controller.task);
        controller.running = false;

        // make sure view is visible
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the playlist against the cache once both are there; onStop cancels the check.
     */
    private void startCacheSync() {
        // One check per started period: a non-null task blocks new ones until onStop cancels it
        // and clears the field.
        if (cacheSyncTask == null && audioCacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from a background thread through this
            // reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True when the cache service is bound and the file it maps path to exists; null or empty
     * paths give false.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True from showTrackInfo until the dialog is closed; saved with the instance state and
     * checked by onPrepareDialog before filling the views.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    // used to save and restore scroll state
    int trackInfoScrollY;
    // track info members
    String trackInfoTitle;
    /**
     * Kept in fields and in the saved state so a recreated dialog can be refilled without loading
     * again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * applyThemeColors overwrites both colors; with argument -1 and no toolbar theme, activeColor
     * keeps this initial value.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
     * marks a bind request that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * One toast reused by showToast.
     */
    private Toast toast = null;
    private String statusText;
    private int toolbarColor;
    private boolean blinkState = false;
    /**
     * Created with the activity, so its posts run on the thread that created it, the main thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Updates the seek bar and elapsed time from the service and reposts itself after 1000 ms
     * while the service plays; a missing service or seek bar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // update the current time with the current position
            int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                String time = TimeFormatter.format(currentTime);
                setCurrentTimeText(time);
            } else {
                // A position of -1 goes to the seek bar, which clamps it to its minimum, and the
                // time shows 0:00.
                seekBar.setProgress(currentTime);
                String time = "0:00";
                setCurrentTimeText(time);
            }

            // repeat
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the SetRingtoneService actions registered in onStart and tells RINGTONE_SET from
     * ERROR by action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zendelio.music.smratdev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zendelio.music.smratdev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies player events to the player bar, but only while the service plays this screen's
     * playlist; broadcasts for another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zendelio.music.smratdev.broadcast.STATE_CHANGED".equals(action)) {
                // change state
                String stateString =
                        intent.getStringExtra(
                                "com.zendelio.music.smratdev.extra.STATE");

                intent.getIntExtra(
                        "com.zendelio.music.smratdev.extra.PLAYER_TYPE",
                        0);

                // The STATE extra must hold an exact PlaybackState name; valueOf throws on null or
                // unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped: position and time reset, play shown, blinking stopped, and a real
                    // title blanked; the no_track text is left as it is.
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(com.zendelio.music.smratdev.R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // clear blink timer
                        stopBlinking();

                        boolean doClear = statusText != null &&
                                !statusText.equals(
                                        getString(
                                                com.zendelio.music.smratdev.R.string.no_track));
                        if (doClear) {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    // Preparing: the title comes from the service and pause shows already, before
                    // sound starts.
                    case Preparing: {

                        // set track title
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitleText(title);
                        }

                        updatePlayPauseButtons(true);

                        // clear blink timer
                        stopBlinking();

                        // clear the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // clear time displays
                        setCurrentTimeText("0:00");

                        break;
                    }


                    // Playing: a full redraw, which also starts the one-second progress loop.
                    case Playing:
                        updateServiceState();

                        updatePlayPauseButtons(true);

                        // clear blink timer
                        stopBlinking();
                        break;

                    // Paused: play shows and the elapsed time blinks.
                    case Paused:

                        updatePlayPauseButtons(false);

                        // blink current time display
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zendelio.music.smratdev.broadcast.POSITION_CHANGED".equals(action)) {
                // Uses only the cached seek bar; until updateServiceState has found it, position
                // broadcasts are not shown.
                if (seekBar != null) {
                    // update seek bar with current position
                    int position =
                            intent.getIntExtra(
                                    "com.zendelio.music.smratdev.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);

                    // set current time display to position text
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.zendelio.music.smratdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra(
                                "com.zendelio.music.smratdev.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real title on screen is blanked
                // instead of replaced; if no_track is showing, the new text is shown.
                if (title == null || title.length() == 0) {
                    // no value was set
                    title = getString(com.zendelio.music.smratdev.R.string.no_track);
                } else {
                    // don't show the text while stopped
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(
                                    com.zendelio.music.smratdev.R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitleText(title);
            } else if ("com.zendelio.music.smratdev.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zendelio.music.smratdev.broadcast.ERROR".equals(action)) {
                // Errors appear in the title area; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.zendelio.music.smratdev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the shown one and is
     * merged into the service, a missing saved playlist triggers expansion, and expansion errors
     * end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // setPlaylist is decided before the field changes, against the old shown playlist: the
            // service takes the new list if it has none or its list matches the old one.
            if ("com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check for match before the playlist changes
                boolean setPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // restore track settings and adapter
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist =
                        Audio585468_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist replaces the shown one, with modes taken from
                    // preferences so they agree with the mode buttons.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge with audio service playlist, and sync index
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();

                    refreshModeIndicators();
                    // Saved back through the manager after merging.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws after the service has the playlist, so isPlayingThisPlaylist
                    // compares against the new object.
                    updateServiceState();

                    // if we're currently playing this playlist, and paused, then blink the elapsed time
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check for match before the playlist changes
                boolean setPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // restore track settings and adapter
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist =
                        Audio585468_PlaylistManager.getCurrentPlaylist();
                // Same steps as PLAYLIST_LOADED except savePlaylist; expandPlaylist already asked
                // the manager to save after expanding.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge with audio service playlist, and sync index
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();

                    refreshModeIndicators();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // a screen that connected before its playlist arrived shows the playing track now
                    updateServiceState();
                }
                // Ends the spinner even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zendelio.music.smratdev.Audio585468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusString = intent.getStringExtra(
                        "com.zendelio.music.smratdev.PlaylistManager.extra.STATUS");
                if (errorStatusString != null) {
                    // The status extra must hold an exact PlaylistManagerStatus name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistManagerStatus errorStatus =
                            PlaylistManagerStatus.valueOf(errorStatusString);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Retints both mode buttons from the stored modes.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reconciles cache entries for the shown playlist with the files on storage and with the
     * service's current playback, off the main thread, then redraws the list if anything changed;
     * doInBackground returns a Boolean that onPostExecute reads.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio585468 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // check the playlist items against the cache
            boolean itemUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // check media availability state
                String mediaState = Environment.getExternalStorageState();
                // Mounted read-write or read-only both count, since only file existence is
                // checked.
                boolean isMediaAvailable = (Environment.MEDIA_MOUNTED.equals(mediaState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState));

                // check wifi availability
                boolean isOnWifi = ConnectivityHelper.isOnWifi();

                // if service is active, synchronize with it
                if (activity.audioService != null) {

                    // check if current playlist is active
                    boolean isActivePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    // get active playing item, if available
                    AudioItem activeItemObj = null;
                    if (isActivePlaylist) {
                        activeItemObj = activity.audioService.getCurrentItem();
                    } else {
                        // Outside the active list no item counts as active, so entries left
                        // PLAYING or STREAMING are set to STOPPED below.
                        activeItemObj = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    for (int j = 0; j < itemCount && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        // check whether this is the active item
                        boolean isActiveItem = false;
                        if (activeItemObj != null &&
                                item.uri != null && activeItemObj.uri != null) {
                            // Compared after normalizeUri and ignoring case, so two forms of a uri
                            // that normalize alike still match.
                            isActiveItem = AudioItem
                                    .normalizeUri(item.uri)
                                    .equalsIgnoreCase(
                                            AudioItem.normalizeUri(activeItemObj.uri));
                        }

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Flagged entries whose file is gone, or whose storage is unavailable,
                            // lose the flag; unflagged DOWNLOADED entries get it when the file
                            // exists and fall back to NONE when it does not.
                            if (cacheItem.pinned) {
                                // if the file is missing, mark it as not pinned
                                if (!(isMediaAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    itemUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // validate local file before marking ready
                                if (isMediaAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                }
                                itemUpdated = true;
                            }

                            // requeue any queued items on wifi, if the file is cacheable
                            // if an inactive item is playing, set it to stopped
                            CacheItem.CacheState status = cacheItem.state;
                            // On Wi-Fi, queued cacheable non-live items are handed to download
                            // again; playing or streaming entries other than the active item are
                            // set to STOPPED.
                            if (isOnWifi && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.streamInfo.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!isActivePlaylist || !isActiveItem)) {
                                activity.audioCacheService.setItemStatus(
                                        uri,
                                        CacheItem.CacheState.STOPPED);
                                itemUpdated = true;
                            }
                        }

                        // update the active item to match the audio service state
                        if (isActivePlaylist && isActiveItem) {
                            // The active item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other service state its entry
                            // is left alone.
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(
                                    uri, newStatus);
                            itemUpdated = true;
                        }
                    }
                } else {
                    // validate cached file paths
                    int itemCount = activity.playlist.size();
                    // Without the service only the file checks run and playback states are not
                    // touched. Example: a DOWNLOADED entry whose file is missing becomes NONE.
                    for (int j = 0; j < itemCount && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                if (isMediaAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    continue;
                                }
                                // the file is missing, mark it as not pinned
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isMediaAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            // Entries that reach this line count as changed, whether or not the
                            // call altered them.
                            itemUpdated = true;
                        }
                    }
                }
            }
            // Boxed to a Boolean for onPostExecute.
            return itemUpdated;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean itemUpdated = (Boolean) o;

            // make sure we haven't been cancelled
            if (!isCancelled() && itemUpdated && activity.recyclerView != null) {
                // Redraws only when not cancelled, something changed and the list still exists.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
