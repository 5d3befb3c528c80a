package com.zendelio.music.smratdev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist on a {@link MediaPlayer}: a bundled asset, the downloaded copy
 * of a remote track in the screen's cache, or else the remote uri streamed. Bound by the screen, which hands it the playlist, and started with the action
 * intents PLAY, PAUSE, STOP, PREV and NEXT. Every change is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION = "com.zendelio.music.smratdev.audio.action.";
    private static final String EXTRA = "com.zendelio.music.smratdev.extra.";
    private static final String BROADCAST = "com.zendelio.music.smratdev.broadcast.";
    /** The cache file the screen makes current in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the playlist manager tells about the playlists it produces. */
    private static volatile AudioService instance;

    /** Track that {@link #setAutoPlay(boolean)} starts. */
    public int startIndex;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /** Id of the playlist a PLAY waits for ("download and play"), and the track it plays. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** The manager has loaded a playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /** The manager has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    /** Called on the manager's thread; the playlist is taken on the main thread. */
    private static void deliver(final Playlist ready) {
        final AudioService service = instance;
        if (service != null && ready != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(ready);
                }
            });
        }
    }

    /** Plays the track a PLAY was waiting for, once its playlist is there. */
    private void onPlaylistReady(Playlist ready) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(ready.playlistId)) {
            pendingPlaylistId = null;
            setPlaylist(ready);
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // not our playlist: have the manager load it, then play the track
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    sendNowPlaying(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError();
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index of the playlist (its current track when the index is out of
     * range). The track already loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (player != null && index == playlist.getCurrentIndex() && item.equals(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(item);
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.getItemFile(index));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            sendNowPlaying(item.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError();
        }
    }

    /** Path of the item's downloaded copy in the screen's cache, or null when it has none. */
    private static String getCachedPath(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        if (map != null && item.isCacheable() && map.isDownloaded(item.uri)) {
            String path = map.getPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** End of track: the next one as the repeat and shuffle modes give it, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError();
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void sendNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void sendError() {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_start_audio_service));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** true starts the playlist at {@link #startIndex}. */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay) {
            play(startIndex);
        }
    }

    /** The track loaded last, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a track is loaded (preparing, playing or paused). */
    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public String getTrackTitle() {
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    /** Duration of the track in milliseconds; -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Position in the track in milliseconds; -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Whether the track comes from the network rather than from a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }
}
